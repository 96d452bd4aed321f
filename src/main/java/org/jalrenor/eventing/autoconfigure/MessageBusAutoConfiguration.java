package org.jalrenor.eventing.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * General message bus auto-configuration.
 * <p>
 * Triggers when {@link MessageBusProperties#isEnabled() jfrog.eventing.messagebus.enabled}
 * is {@code true} (the default).
 */
@Configuration
@ConditionalOnClass(name = "org.jalrenor.eventing.messagebus.EventMessage")
@ConditionalOnProperty(prefix = "jfrog.eventing.messagebus", name = "enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(MessageBusProperties.class)
public class MessageBusAutoConfiguration {
}
