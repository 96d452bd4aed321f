package org.jalrenor.eventing.jfbus.outbox.scheduler.mt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;

/**
 * Polls every {@code processingIntervalMs} and flushes the outbox of each tenant that is due. With the
 * idle backoff on, a tenant that had nothing to send is polled again only after a wait that doubles,
 * from the interval up to {@code idleTenantMaxBackoffMs}.
 */
@Slf4j
public class OutboxJobScheduler {

    private final OutboxJobSchedulerConfig config;
    private final OutboxAppBridgeProvider bridgeProvider;
    private final OutboxOperator outboxOperator;
    /** Per idle tenant: the current backoff and when it is due again. Used by the polling thread only. */
    private final Map<String, long[]> idleTenants = new HashMap<>();
    private List<String> tenants;
    private ScheduledExecutorService executor;

    /** Events reach the broker through the operator; the broker client is not used here. */
    public OutboxJobScheduler(OutboxJobSchedulerConfig config, JfbusBrokerClient brokerClient,
                              OutboxAppBridgeProvider bridgeProvider, OutboxOperator outboxOperator) {
        this.config = config;
        this.bridgeProvider = bridgeProvider;
        this.outboxOperator = outboxOperator;
    }

    public synchronized void start() {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().name("outbox-scheduler").factory());
            executor.scheduleWithFixedDelay(this::poll, 0, config.getProcessingIntervalMs(), TimeUnit.MILLISECONDS);
            log.info("Outbox scheduler started, polling every {} ms", config.getProcessingIntervalMs());
        }
    }

    /** Ends the polling and waits for a poll under way. */
    public synchronized void stop() {
        if (executor != null) {
            executor.close();
            executor = null;
            log.info("Outbox scheduler stopped");
        }
    }

    public synchronized boolean isRunning() {
        return executor != null;
    }

    void poll() {
        try {
            if (tenants == null || config.isMultiTenantEnabled()) {
                tenants = bridgeProvider.getAllTenants();
            }
            long now = System.currentTimeMillis();
            List<String> due = tenants.stream()
                    .filter(tenant -> !idleTenants.containsKey(tenant) || idleTenants.get(tenant)[1] <= now)
                    .toList();
            Map<String, Integer> found = outboxOperator.flushTenants(due, config.getBatchSize());
            for (String tenant : due) {
                if (config.isIdleTenantBackoffEnabled() && Integer.valueOf(0).equals(found.get(tenant))) {
                    long[] idle = idleTenants.get(tenant);
                    long backoff = idle == null ? config.getProcessingIntervalMs()
                            : Math.min(idle[0] * 2, config.getIdleTenantMaxBackoffMs());
                    idleTenants.put(tenant, new long[]{backoff, now + backoff});
                } else {
                    idleTenants.remove(tenant);
                }
            }
        } catch (RuntimeException e) {
            log.warn("Outbox poll failed", e);
        }
    }
}
