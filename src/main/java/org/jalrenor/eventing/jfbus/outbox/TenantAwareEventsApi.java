package org.jalrenor.eventing.jfbus.outbox;

import java.io.IOException;
import java.util.List;

import org.jalrenor.eventing.messagebus.EventMessage;
import org.jalrenor.jfbus.client.ApiClient;
import org.jalrenor.jfbus.client.api.EventsApi;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * {@link EventsApi} that publishes with the tenant of the events it is given: the tenant is held for
 * the calling thread while {@link TenantHeaderInterceptor} puts it into {@value #TENANT_HEADER}.
 */
public class TenantAwareEventsApi extends EventsApi {

    public static final String TENANT_HEADER = "x-jfrog-tenant-id";

    private static final ThreadLocal<String> CURRENT_TENANT = new ThreadLocal<>();

    public TenantAwareEventsApi(ApiClient apiClient) {
        super(apiClient);
    }

    /** The events are expected to share one tenant, that of the first. */
    @Override
    public void publishEvents(String topic, List<EventMessage> events) {
        CURRENT_TENANT.set(events.isEmpty() ? null : events.getFirst().getTenantId());
        try {
            super.publishEvents(topic, events);
        } finally {
            CURRENT_TENANT.remove();
        }
    }

    public static class TenantHeaderInterceptor implements ClientHttpRequestInterceptor {

        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
                throws IOException {
            String tenant = CURRENT_TENANT.get();
            if (tenant != null) {
                request.getHeaders().set(TENANT_HEADER, tenant);
            }
            return execution.execute(request, body);
        }
    }
}
