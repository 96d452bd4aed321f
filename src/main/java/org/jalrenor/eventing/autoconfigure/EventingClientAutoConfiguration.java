/*
 * Registers a metrics interceptor, fed by the application's Micrometer MeterRegistry, when
 * Micrometer is on the classpath and metrics are left enabled.
 */
package org.jalrenor.eventing.autoconfigure;

import io.micrometer.core.instrument.MeterRegistry;

import org.jalrenor.eventing.observability.EventMetricsInterceptor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Generic auto-configuration for the JFrog Eventing Client.
 *
 * <p>Registers observability interceptors.
 */
@Configuration
public class EventingClientAutoConfiguration {

    /**
     * Its conditions apply to this nested class alone; matchIfMissing means an unset property
     * counts as enabled, so only a value other than true switches metrics off.
     */
    @Configuration
    @ConditionalOnClass(MeterRegistry.class)
    @ConditionalOnProperty(prefix = "jfrog.eventing.metrics", name = "enabled", havingValue = "true", matchIfMissing = true)
    static class MetricsConfiguration {

        @Bean
        EventMetricsInterceptor eventMetricsInterceptor(MeterRegistry metrics) {
            return new EventMetricsInterceptor(metrics);
        }
    }
}
