/*
 * Wraps one payload as a single event stamped with the topic, the current tenant and the topic's
 * producer id, and hands it to the broker client.
 */
package org.jalrenor.eventing.jfbus;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;
import org.jalrenor.eventing.jfbus.producer.ProducerRegistry;
import org.jalrenor.eventing.messagebus.EventMessage;

/**
 * Publishes events for the current tenant. The tenant context provider and the producer registry may
 * be null.
 */
@RequiredArgsConstructor
public class JfbusEventingClient {

    private final JfbusBrokerClient brokerClient;
    private final TenantContextProvider tenantContextProvider;
    private final ProducerRegistry producerRegistry;

    public void publish(String topic, String payload) {
        // Each call builds a one-element list; a null provider or registry leaves the tenant or
        // producer id null rather than failing.
        brokerClient.publish(topic, List.of(EventMessage.builder()
                .topic(topic)
                .tenantId(tenantContextProvider != null ? tenantContextProvider.getTenantId() : null)
                .producerId(producerRegistry != null ? producerRegistry.getProducerId(topic) : null)
                .payload(payload)
                .build()));
    }
}
