package org.jalrenor.eventing.jfbus.producer;

/**
 * The producer ids this client publishes under, one per topic.
 */
public interface ProducerRegistry {

    /** The producer id for the topic, known without asking the broker. */
    String getProducerId(String topic);

    /** Registers the topic's producer with the broker, once per topic. */
    void ensureRegistered(String topic);
}
