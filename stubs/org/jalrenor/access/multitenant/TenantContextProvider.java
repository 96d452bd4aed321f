// Stand-in for the multi-tenancy library's TenantContextProvider, which is not available here.
// The host application implements it.
package org.jalrenor.access.multitenant;

public interface TenantContextProvider {

    /** The id of the tenant the current call runs for. */
    String getTenantId();
}
