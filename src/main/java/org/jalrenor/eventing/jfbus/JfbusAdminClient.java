/*
 * Thin delegate: each topic operation passes straight to the broker client, with no checks,
 * caching or error handling of its own.
 */
package org.jalrenor.eventing.jfbus;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;

/**
 * Topic administration on the JFBus broker.
 */
@RequiredArgsConstructor
public class JfbusAdminClient {

    private final JfbusBrokerClient brokerClient;

    public void createTopic(String topic) {
        brokerClient.createTopic(topic);
    }

    public void deleteTopic(String topic) {
        brokerClient.deleteTopic(topic);
    }

    public List<String> listTopics() {
        return brokerClient.listTopics();
    }
}
