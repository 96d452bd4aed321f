/*
 * Builds one JFBus broker client over a pooled Apache HttpClient, then builds the eventing client,
 * admin client and, unless the application supplies its own, the eventing facade on that same
 * instance, so they all share one connection pool. Optional collaborators (tenant context
 * provider, producer registry, outbox operator) come through ObjectProvider and are passed as null
 * when no such bean exists. The outbox operator is attached only after all singletons are
 * instantiated, so the broker client can be created without it.
 */
package org.jalrenor.eventing.autoconfigure.jfbus;

import java.time.Duration;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.util.Timeout;
import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.facade.impl.jfbus.JfbusEventingFacade;
import org.jalrenor.eventing.jfbus.JfbusAdminClient;
import org.jalrenor.eventing.jfbus.JfbusEventingClient;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerRestClient;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.jalrenor.eventing.jfbus.producer.ProducerRegistry;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.restclient.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestClient;

/**
 * The whole configuration is skipped when JfbusEventingClient is not on the classpath.
 */
@AutoConfiguration
@ConditionalOnClass(JfbusEventingClient.class)
public class JfbusEventingClientAutoConfiguration {

    /**
     * Pooled {@code RestClient} for the JFrog Eventing broker, with
     * {@code maxTotal}/{@code maxPerRoute} connection limits and eviction of
     * expired and idle connections.
     */
    @Bean
    public JfbusBrokerClient JfbusBrokerClient(RestTemplateBuilder templateBuilder,
                                               @Value("${jfrog.eventing.jfbus.server-url:http://localhost:8057/}") String brokerUrl,
                                               @Value("${jfrog.eventing.jfbus.http.max-connections:100}") int maxHttpConnections,
                                               @Value("${jfrog.eventing.jfbus.http.max-per-route:20}") int maxPerRoute,
                                               @Value("${jfrog.eventing.jfbus.http.evict-idle-after:10s}") Duration evictIdleAfter,
                                               @Value("${jfrog.eventing.jfbus.max-message-bytes:1048576}") long maxMessageBytes) {
        // Requests resolved against the single broker base URL share one route, so the per-route
        // limit (default 20) caps concurrency before the total limit (default 100) is reached.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(maxHttpConnections);
        connectionManager.setDefaultMaxPerRoute(maxPerRoute);

        // Evicting expired connections, and idle ones after evictIdleAfter (default 10s), runs on
        // a background thread owned by this HttpClient.
        CloseableHttpClient httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .evictExpiredConnections()
                .evictIdleConnections(Timeout.of(evictIdleAfter))
                .build();

        // Starting from the RestTemplate built by Spring's builder carries over its settings, such
        // as message converters.
        RestClient.Builder builder = RestClient.builder(templateBuilder.build());
        builder.baseUrl(brokerUrl);
        // Set after the template's settings are copied, so the pooled HttpClient replaces the
        // template's request factory.
        builder.requestFactory(new HttpComponentsClientHttpRequestFactory(httpClient));

        JfbusBrokerRestClient brokerClient = new JfbusBrokerRestClient(builder.build());
        // Default 1048576 bytes is 1 MiB.
        brokerClient.setMaxMessageBytes(maxMessageBytes);
        return brokerClient;
    }

    /**
     * Wires the {@link OutboxOperator} into the broker client when one is
     * available, resolved after all singletons are instantiated.
     */
    @Bean
    public SmartInitializingSingleton outboxBrokerClientConfigurer(
            JfbusBrokerClient brokerClient,
            ObjectProvider<OutboxOperator> outboxOperator) {
        // Runs once after every singleton exists, so an OutboxOperator that itself depends on the
        // broker client can still be resolved.
        return () -> {
            OutboxOperator operator = outboxOperator.getIfAvailable();
            // Nothing is attached when no operator bean exists or when the broker client bean is
            // some other JfbusBrokerClient implementation.
            if (operator != null && brokerClient instanceof JfbusBrokerRestClient restClient) {
                restClient.setOutbox(operator);
            }
        };
    }

    @Bean
    @Primary
    public JfbusEventingClient jfbusEventingClient(JfbusBrokerClient brokerClient,
                                                   ObjectProvider<TenantContextProvider> tenantContextProvider,
                                                   ObjectProvider<ProducerRegistry> producerRegistry) {
        // getIfAvailable returns null when no matching bean exists, so the client must accept a
        // missing tenant provider or producer registry.
        return new JfbusEventingClient(brokerClient,
                tenantContextProvider.getIfAvailable(),
                producerRegistry.getIfAvailable());
    }

    /**
     * Admin client built on the same broker client so its transport is shared.
     */
    @Bean
    public JfbusAdminClient jfbusAdminClient(JfbusBrokerClient brokerClient) {
        return new JfbusAdminClient(brokerClient);
    }

    /**
     * {@link EventingFacade} backed by the JFBus broker, stamped with the
     * configured {@code serviceName}. Defers to an app-defined facade.
     */
    @Bean
    @ConditionalOnMissingBean(EventingFacade.class)
    public EventingFacade jfbusEventingFacade(JfbusBrokerClient brokerClient,
                                              ObjectProvider<TenantContextProvider> tenantContextProvider,
                                              @Value("${jfrog.eventing.jfbus.service-name:}") String serviceName) {
        // serviceName is the empty string when jfrog.eventing.jfbus.service-name is unset, because
        // the placeholder default after the colon is empty.
        return JfbusEventingFacade.builder()
                .brokerClient(brokerClient)
                .tenantContextProvider(tenantContextProvider.getIfAvailable())
                .serviceName(serviceName)
                .build();
    }

}
