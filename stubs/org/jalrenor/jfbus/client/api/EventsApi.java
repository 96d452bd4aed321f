// Stand-in for the broker's generated events API: only the operations this library calls.
package org.jalrenor.jfbus.client.api;

import java.util.List;
import java.util.Map;

import org.jalrenor.eventing.messagebus.EventMessage;
import org.jalrenor.jfbus.client.ApiClient;
import org.springframework.http.MediaType;

public class EventsApi {

    private final ApiClient apiClient;

    public EventsApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /** POST {basePath}api/v1/topics/{topic}/events with the events as a JSON array. */
    public void publishEvents(String topic, List<EventMessage> events) {
        post("api/v1/topics/{topic}/events", events, topic);
    }

    /** POST {basePath}api/v1/producers with the producer's id and topic. */
    public void registerProducer(String producerId, String topic) {
        post("api/v1/producers", Map.of("id", producerId, "topic", topic));
    }

    private void post(String path, Object body, Object... uriVariables) {
        apiClient.getRestClient().post()
                .uri(apiClient.getBasePath() + path, uriVariables)
                .contentType(MediaType.APPLICATION_JSON)
                .body(body)
                .retrieve()
                .toBodilessEntity();
    }
}
