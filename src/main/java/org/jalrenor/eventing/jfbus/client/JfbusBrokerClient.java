package org.jalrenor.eventing.jfbus.client;

import java.util.List;

import org.jalrenor.eventing.messagebus.EventMessage;

/**
 * Transport to the JFBus broker: publishing events and administering topics.
 */
public interface JfbusBrokerClient {

    void publish(String topic, List<EventMessage> events);

    void createTopic(String topic);

    void deleteTopic(String topic);

    List<String> listTopics();
}
