/*
 * Implements the broker transport over REST: every event is size-checked against a byte limit,
 * then the list is either stored through the outbox operator or posted grouped by tenant, one
 * request per tenant. Topic administration maps to PUT, DELETE and GET on topic paths. The outbox
 * field is the switch between the two publishing paths, so setting it changes every later publish
 * call.
 */
package org.jalrenor.eventing.jfbus.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Setter;

import org.jalrenor.eventing.jfbus.outbox.TenantAwareEventsApi;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.jalrenor.eventing.messagebus.EventMessage;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClient;

/**
 * {@link JfbusBrokerClient} over the broker's REST API. Once an {@link OutboxOperator} is set, events
 * are stored in the outbox instead, in the caller's transaction, and the broker is not called.
 */
public class JfbusBrokerRestClient implements JfbusBrokerClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final RestClient restClient;
    /**
     * The default 1,048,576 is 1 MiB; an event exactly at the limit passes, since only a larger
     * size is rejected.
     */
    @Setter
    private long maxMessageBytes = 1_048_576;
    @Setter
    private OutboxOperator outbox;

    public JfbusBrokerRestClient(RestClient restClient) {
        this.restClient = restClient;
    }

    @Override
    public void publish(String topic, List<EventMessage> events) {
        // All events are checked before anything is stored or sent, so one oversized event rejects
        // the whole list and none of it is published.
        for (EventMessage event : events) {
            long size = jsonSize(event);
            if (size > maxMessageBytes) {
                throw new IllegalArgumentException("Event of " + size + " bytes for topic " + topic
                        + " exceeds max-message-bytes " + maxMessageBytes);
            }
        }
        // Grouping is skipped here because the operator chooses each event's tenant database
        // itself.
        if (outbox != null) {
            outbox.store(events);
            return;
        }
        // One request per tenant, since the tenant travels in a header.
        events.stream()
                .collect(Collectors.groupingBy(event -> Objects.toString(event.getTenantId(), ""),
                        LinkedHashMap::new, Collectors.toList()))
                .forEach((tenant, batch) -> restClient.post()
                        .uri("/api/v1/topics/{topic}/events", topic)
                        .headers(headers -> {
                            // E.g. tenants A, A and null give two requests: one with count 2 and
                            // tenant A, one with count 1 and no tenant header.
                            headers.set(EventCountHeaderInterceptor.EVENT_COUNT_HEADER, String.valueOf(batch.size()));
                            // The empty key stands for a null tenant id, so those events go
                            // without a tenant header; an empty-string tenant id lands in the same
                            // group.
                            if (!tenant.isEmpty()) {
                                headers.set(TenantAwareEventsApi.TENANT_HEADER, tenant);
                            }
                        })
                        .contentType(MediaType.APPLICATION_JSON)
                        .body(batch)
                        .retrieve()
                        .toBodilessEntity());
    }

    @Override
    public void createTopic(String topic) {
        // retrieve() with toBodilessEntity() discards the response body and, by RestClient's
        // default status handling, throws on 4xx and 5xx replies.
        restClient.put().uri("/api/v1/topics/{topic}", topic).retrieve().toBodilessEntity();
    }

    @Override
    public void deleteTopic(String topic) {
        restClient.delete().uri("/api/v1/topics/{topic}", topic).retrieve().toBodilessEntity();
    }

    @Override
    public List<String> listTopics() {
        // The anonymous type reference keeps the List<String> element type for deserialization;
        // its type argument is inferred from the return type.
        return restClient.get().uri("/api/v1/topics").retrieve().body(new ParameterizedTypeReference<>() {
        });
    }

    /**
     * Size is the byte length of the whole JSON document from this class's mapper, so field names
     * and escaping count, not only the payload.
     */
    private static long jsonSize(EventMessage event) {
        try {
            return MAPPER.writeValueAsBytes(event).length;
        } catch (JsonProcessingException e) {
            // A serialization failure surfaces as IllegalArgumentException, the same type as the
            // oversize rejection.
            throw new IllegalArgumentException("Event cannot be written as JSON", e);
        }
    }
}
