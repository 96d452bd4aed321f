/*
 * Immutable settings from the builder; fields left unset default to zero or null, except the two
 * with builder defaults.
 */
package org.jalrenor.eventing.jfbus.outbox.processor;

import java.time.Duration;

import lombok.Builder;
import lombok.Getter;

/**
 * Settings of the {@link OutboxOperator}.
 */
@Getter
@Builder
public class OutboxOperatorConfig {

    /** Rows read per batch of a flush. */
    private final int batchSize;
    /**
     * Retries after the first attempt; 0 means a single attempt.
     */
    private final int maxRetries;
    /**
     * First wait between attempts; it doubles after each retry, capped by maxRetryBackoff.
     */
    private final Duration retryBackoff;
    private final Duration maxRetryBackoff;
    private final Duration maxFlushDuration;
    private final int maxConcurrentTenants;
    private final int intervalSeconds;
    private final String tableName;
    private final int partitionSizeHours;
    private final int partitionRetentionHours;
    /**
     * Hours after a partition ends before it may be dropped if empty.
     */
    @Builder.Default
    private final int emptyPartitionGracePeriodHours = 2;
    /**
     * Lock wait allowed for one partition drop before giving up.
     */
    @Builder.Default
    private final int partitionDropTimeoutSeconds = 5;
}
