/*
 * Counts the events in a JSON array request body and records the count in a header before passing
 * the request on.
 */
package org.jalrenor.eventing.jfbus.client;

import java.io.IOException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Sets {@value #EVENT_COUNT_HEADER} to the number of elements of a JSON array body.
 */
public class EventCountHeaderInterceptor implements ClientHttpRequestInterceptor {

    public static final String EVENT_COUNT_HEADER = "X-Event-Count";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        // Only bodies whose first byte is '[' are parsed, so empty bodies, JSON objects and arrays
        // after leading whitespace pass through without the header.
        if (body.length > 0 && body[0] == '[') {
            // Malformed JSON makes readTree throw, and that exception fails the request.
            JsonNode events = MAPPER.readTree(body);
            // An array node's size is its element count, e.g. two objects give "2"; set replaces
            // any value already in the header.
            request.getHeaders().set(EVENT_COUNT_HEADER, String.valueOf(events.size()));
        }
        return execution.execute(request, body);
    }
}
