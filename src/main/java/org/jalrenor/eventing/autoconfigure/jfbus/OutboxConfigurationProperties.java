package org.jalrenor.eventing.autoconfigure.jfbus;

import lombok.Data;

import org.jalrenor.eventing.jfbus.outbox.annotation.OutboxJobValidationMode;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties for the outbox processor.
 *
 * <p>These properties control whether the outbox processor is enabled and its behavior.
 */
@Data
@ConfigurationProperties(prefix = "jfrog.eventing.outbox")
public class OutboxConfigurationProperties {

    /**
     * Whether outbox processing is enabled.
     */
    private boolean enabled = false;

    /**
     * Application name for routing outbox messages.
     */
    private String applicationName;

    /**
     * Policy for validating that the host application declares required outbox scheduler jobs.
     *
     * <p>Controls how the starter reacts when it detects that
     * a required scheduler job is missing at startup.
     */
    private OutboxJobValidationMode jobValidationMode = OutboxJobValidationMode.WARN;
}
