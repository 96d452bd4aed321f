package org.jalrenor.eventing.facade.impl.jfbus;

import java.util.List;

import lombok.Builder;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;
import org.jalrenor.eventing.messagebus.EventMessage;

/**
 * {@link EventingFacade} over the JFBus broker client. Events carry the current tenant, when there is
 * a tenant context provider, and the service name as their source, when it is not blank.
 */
@Builder
public class JfbusEventingFacade implements EventingFacade {

    private final JfbusBrokerClient brokerClient;
    private final TenantContextProvider tenantContextProvider;
    private final String serviceName;

    @Override
    public void publish(String topic, String payload) {
        brokerClient.publish(topic, List.of(EventMessage.builder()
                .topic(topic)
                .tenantId(tenantContextProvider != null ? tenantContextProvider.getTenantId() : null)
                .source(serviceName == null || serviceName.isBlank() ? null : serviceName)
                .payload(payload)
                .build()));
    }
}
