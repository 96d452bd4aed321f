package org.jalrenor.eventing.autoconfigure.jfbus;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties for the outbox scheduler.
 */
@Data
@ConfigurationProperties(prefix = "jfrog.eventing.outbox.scheduler")
public class OutboxSchedulerConfigurationProperties {
  /**
   * Logical namespace for data routing.
   */
  private String namespace;

  /**
   * Meta-tenant id used for lease/coordination rows.
   */
  private String metaTenantId;

  /**
   * Number of lease partitions to maintain.
   */
  private int partitions = 5;

  /**
   * Interval between polling cycles in milliseconds.
   */
  private long processingIntervalMs = 5000L;

  /**
   * Poll timeout in milliseconds for each partition.
   */
  private long pollTimeoutMs = 1000L;

  /**
   * An outbox message is considered timed out if a successfully pushed entry was not deleted within this timeout.
   */
  private long ackTimeoutMs = 300_000L;

  /**
   * Maximum number of messages the scheduler will fetch per tenant per poll.
   */
  private int batchSize = 100;

  /**
   * <p>Exponential backoff for empty tenant outbox polls. When true (default), a tenant that yields no pushable outbox entries in a poll is
   * skipped for an increasing cool-down before it is polled again, up to {@link #idleTenantMaxBackoffMs}.
   */
  private boolean idleTenantBackoffEnabled = true;

  /**
   * Upper bound, in milliseconds, on the exponential backoff between polls of an idle tenant.
   * The default of {@code 120_000} ms is 2 minutes.
   */
  private long idleTenantMaxBackoffMs = 120_000L;
}
