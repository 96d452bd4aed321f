package org.jalrenor.eventing.facade;

/**
 * Broker-neutral way for an application to publish events.
 */
public interface EventingFacade {

    void publish(String topic, String payload);
}
