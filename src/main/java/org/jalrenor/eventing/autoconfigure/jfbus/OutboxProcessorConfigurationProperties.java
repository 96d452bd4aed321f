package org.jalrenor.eventing.autoconfigure.jfbus;

import java.time.Duration;

import lombok.Data;

import org.jalrenor.eventing.jfbus.outbox.dao.OutboxSqlConstants;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperatorConfig;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Operational configuration for the outbox processor.
 * <p>
 * All properties have defaults — override only what you need.
 *
 * <pre>{@code
 * jfrog.eventing.outbox.processor.batch-size=200
 * jfrog.eventing.outbox.processor.max-retries=5
 * jfrog.eventing.outbox.processor.max-flush-duration=4s
 * jfrog.eventing.outbox.processor.max-concurrent-tenants=16
 * }</pre>
 *
 * @see OutboxConfigurationProperties
 */
@Data
@ConfigurationProperties(prefix = "jfrog.eventing.outbox.processor")
public class OutboxProcessorConfigurationProperties {

    /** Number of events to fetch per outbox scan cycle. */
    private int batchSize = 100;
    /** Outbox scan interval in seconds. */
    private int intervalSeconds = 5;
    /** Maximum retries for a single event publish attempt. */
    private int maxRetries = 3;
    /** Initial backoff between retries. */
    private Duration retryBackoff = Duration.ofSeconds(1);
    /** Maximum backoff between retries. */
    private Duration maxRetryBackoff = Duration.ofSeconds(30);
    /** Maximum time to spend inside a single flush. */
    private Duration maxFlushDuration = Duration.ofSeconds(4);
    /** Maximum number of per-tenant flush operations to run concurrently. */
    private int maxConcurrentTenants = 8;

    /**
     * Convert these settings into an {@link OutboxOperatorConfig} with the given table and partition
     * settings; a null table name falls back to the default table.
     */
    public OutboxOperatorConfig toOperatorConfig(String tableName, int partitionSizeHours, int partitionRetentionHours) {
        // A null table name falls back to jfbus_outbox_events. The empty-partition grace period
        // and drop timeout are not set here, so they stay at whatever the builder gives when
        // unset, unlike in the auto-configured bean.
        return OutboxOperatorConfig.builder()
                .batchSize(batchSize)
                .intervalSeconds(intervalSeconds)
                .maxRetries(maxRetries)
                .retryBackoff(retryBackoff)
                .maxRetryBackoff(maxRetryBackoff)
                .maxFlushDuration(maxFlushDuration)
                .maxConcurrentTenants(maxConcurrentTenants)
                .tableName(tableName != null ? tableName : OutboxSqlConstants.DEFAULT_TABLE_NAME)
                .partitionSizeHours(partitionSizeHours)
                .partitionRetentionHours(partitionRetentionHours)
                .build();
    }

    /**
     * Convert these settings into an {@link OutboxOperatorConfig} with default table/partition settings.
     */
    public OutboxOperatorConfig toOperatorConfig() {
        // 6 and 72 match the auto-configuration's partition defaults. The table name is fixed
        // here, whereas the auto-configured bean derives it from the application name.
        return toOperatorConfig(OutboxSqlConstants.DEFAULT_TABLE_NAME, 6, 72);
    }
}
