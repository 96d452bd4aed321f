package org.jalrenor.eventing.autoconfigure;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * General configuration properties for the message bus.
 */
@Data
@ConfigurationProperties(prefix = "jfrog.eventing.messagebus")
public class MessageBusProperties {

    /**
     * Enable message bus auto-configuration.
     */
    private boolean enabled = true;

    /**
     * HTTP header name for tenant ID.
     */
    private String tenantHeader = "x-jfrog-tenant-id";

    /**
     * Whether to automatically create missing topics/queues.
     */
    private boolean autoCreateTopics = true;

    /**
     * Default topic prefix (e.g., "mb_").
     */
    private String topicPrefix = "mb_";
}
