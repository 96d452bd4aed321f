package org.jalrenor.eventing.jfbus.outbox.scheduler.mt;

import lombok.Builder;
import lombok.Getter;

/**
 * Settings of the {@link OutboxJobScheduler}.
 */
@Getter
@Builder
public class OutboxJobSchedulerConfig {

    private final String namespace;
    /** Re-read the tenants on every poll. */
    private final boolean multiTenantEnabled;
    private final String metaTenantId;
    private final int partitions;
    private final long processingIntervalMs;
    private final long pollTimeoutMs;
    private final long ackTimeoutMs;
    /** Entries flushed per tenant per poll, at the most. */
    private final int batchSize;
    private final boolean idleTenantBackoffEnabled;
    private final long idleTenantMaxBackoffMs;
}
