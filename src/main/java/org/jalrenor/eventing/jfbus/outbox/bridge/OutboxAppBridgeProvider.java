package org.jalrenor.eventing.jfbus.outbox.bridge;

import java.util.List;

/**
 * The application bridge of each tenant.
 */
public interface OutboxAppBridgeProvider {

    OutboxAppBridge getBridge(String tenantId);

    List<String> getAllTenants();
}
