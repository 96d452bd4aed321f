package org.jalrenor.eventing.observability;

import java.io.IOException;

import io.micrometer.core.instrument.MeterRegistry;

import org.jalrenor.eventing.jfbus.client.EventCountHeaderInterceptor;
import org.springframework.boot.restclient.RestTemplateCustomizer;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RestTemplate;

/**
 * Counts the events of every request that carries an event count, by outcome. As a
 * {@link RestTemplateCustomizer} it adds itself to every template the Boot {@code RestTemplateBuilder}
 * builds, and so to the broker clients built on them.
 */
public class EventMetricsInterceptor implements ClientHttpRequestInterceptor, RestTemplateCustomizer {

    public static final String EVENTS_PUBLISHED = "eventing.events.published";

    private final MeterRegistry metrics;

    public EventMetricsInterceptor(MeterRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public void customize(RestTemplate restTemplate) {
        restTemplate.getInterceptors().add(this);
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        String count = request.getHeaders().getFirst(EventCountHeaderInterceptor.EVENT_COUNT_HEADER);
        if (count == null) {
            return execution.execute(request, body);
        }
        boolean success = false;
        try {
            ClientHttpResponse response = execution.execute(request, body);
            success = response.getStatusCode().is2xxSuccessful();
            return response;
        } finally {
            metrics.counter(EVENTS_PUBLISHED, "outcome", success ? "success" : "failure")
                    .increment(Integer.parseInt(count));
        }
    }
}
