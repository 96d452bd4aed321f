package org.jalrenor.eventing.jfbus.producer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.jfbus.client.api.EventsApi;

/**
 * Producer ids made of the client name and the topic; registered through the events API.
 */
public class DefaultProducerRegistry implements ProducerRegistry {

    private final EventsApi eventsApi;
    private final String clientName;
    private final Set<String> registeredTopics = ConcurrentHashMap.newKeySet();

    /** A null client name gives producer ids of the topic alone. */
    public DefaultProducerRegistry(EventsApi eventsApi, String clientName) {
        this.eventsApi = eventsApi;
        this.clientName = clientName;
    }

    @Override
    public String getProducerId(String topic) {
        return clientName == null ? topic : clientName + "." + topic;
    }

    @Override
    public void ensureRegistered(String topic) {
        if (!registeredTopics.contains(topic)) {
            eventsApi.registerProducer(getProducerId(topic), topic);
            registeredTopics.add(topic);
        }
    }
}
