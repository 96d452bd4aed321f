package org.jalrenor.eventing.jfbus.outbox.processor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPOutputStream;

import javax.sql.DataSource;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.dao.OutboxDataAccessor;
import org.jalrenor.eventing.jfbus.outbox.dao.OutboxDataAccessor.Entry;
import org.jalrenor.eventing.jfbus.producer.ProducerRegistry;
import org.jalrenor.eventing.messagebus.EventMessage;
import org.jalrenor.jfbus.client.api.EventsApi;

/**
 * Stores events in the outbox table of their tenant's database and sends them to the broker later.
 */
@Slf4j
public class OutboxOperator {

    private final EventsApi eventsApi;
    private final OutboxOperatorConfig config;
    private final ProducerRegistry producerRegistry;
    private final OutboxAppBridgeProvider bridgeProvider;
    private final Map<DataSource, OutboxDataAccessor> dataAccessors = new ConcurrentHashMap<>();
    /** Payloads of at least this many bytes are sent gzip + base64. */
    @Setter
    private long minCompressSize = 524_288;

    public OutboxOperator(EventsApi eventsApi, OutboxOperatorConfig config, ProducerRegistry producerRegistry,
                          OutboxAppBridgeProvider bridgeProvider) {
        this.eventsApi = eventsApi;
        this.config = config;
        this.producerRegistry = producerRegistry;
        this.bridgeProvider = bridgeProvider;
    }

    /** Creates the tenant's outbox table if missing. */
    public void initializeSchema(String tenantId) {
        getDataAccessor(tenantId).createTable(config.getPartitionSizeHours());
    }

    /** The accessor of the tenant's database; tenants that share a DataSource share it. */
    public OutboxDataAccessor getDataAccessor(String tenantId) {
        DataSource dataSource = bridgeProvider.getBridge(tenantId).getDatabaseBridge().getDataSource();
        return dataAccessors.computeIfAbsent(dataSource, ds -> new OutboxDataAccessor(ds, config.getTableName()));
    }

    /** Stores each event in its tenant's outbox, in the caller's transaction. */
    public void store(List<EventMessage> events) {
        events.forEach(event -> getDataAccessor(event.getTenantId()).insert(event));
    }

    /**
     * Flushes the tenants, at most {@code maxConcurrentTenants} at once.
     *
     * @return the entries each tenant found; a tenant whose flush failed is left out
     */
    public Map<String, Integer> flushTenants(List<String> tenantIds, int maxEntriesPerTenant) {
        Map<String, Future<Integer>> flushes = new LinkedHashMap<>();
        if (!tenantIds.isEmpty()) {
            try (ExecutorService executor = Executors.newFixedThreadPool(
                    Math.min(tenantIds.size(), config.getMaxConcurrentTenants()))) {
                tenantIds.forEach(tenantId -> flushes.put(tenantId,
                        executor.submit(() -> flush(tenantId, maxEntriesPerTenant))));
            }
        }
        Map<String, Integer> found = new HashMap<>();
        flushes.forEach((tenantId, flush) -> {
            switch (flush.state()) {
                case SUCCESS -> found.put(tenantId, flush.resultNow());
                case FAILED -> log.warn("Outbox flush failed for tenant {}", tenantId, flush.exceptionNow());
                default -> {
                }
            }
        });
        return found;
    }

    /**
     * Sends the tenant's oldest entries, at most {@code maxEntries} and for no longer than
     * {@code maxFlushDuration}, and deletes each run of one topic and tenant once it is sent. A run that
     * still fails after the retries ends the flush; it stays for the next one. Tenants that share an
     * accessor flush it in turn, so its rows are read and sent once.
     *
     * @return the entries found
     */
    public int flush(String tenantId, int maxEntries) {
        OutboxDataAccessor dataAccessor = getDataAccessor(tenantId);
        synchronized (dataAccessor) {
            Instant deadline = Instant.now().plus(config.getMaxFlushDuration());
            int found = 0;
            while (found < maxEntries && Instant.now().isBefore(deadline)) {
                List<Entry> entries = dataAccessor.readOldest(Math.min(config.getBatchSize(), maxEntries - found));
                found += entries.size();
                int start = 0;
                for (int end = 1; end <= entries.size(); end++) {
                    if (end == entries.size() || !sameRun(entries.get(start), entries.get(end))) {
                        List<Entry> run = entries.subList(start, end);
                        if (!send(run.stream().map(Entry::event).map(this::prepare).toList())) {
                            return found;
                        }
                        dataAccessor.delete(run);
                        start = end;
                    }
                }
                if (entries.size() < config.getBatchSize()) {
                    break;
                }
            }
            return found;
        }
    }

    /**
     * Keeps the current and next partitions of the tenant's table, and drops those that ended more than
     * the retention ago, or, when empty, more than the grace period ago. Does nothing where the database
     * has no partitioning.
     */
    public void managePartitions(String tenantId) {
        OutboxDataAccessor dataAccessor = getDataAccessor(tenantId);
        if (!dataAccessor.isPartitioningSupported()) {
            return;
        }
        Instant now = Instant.now();
        dataAccessor.createPartitions(now, config.getPartitionSizeHours());
        dataAccessor.partitionStarts().forEach((partition, start) -> {
            Instant end = start.plus(Duration.ofHours(config.getPartitionSizeHours()));
            boolean expired = end.plus(Duration.ofHours(config.getPartitionRetentionHours())).isBefore(now);
            boolean emptyExpired = end.plus(Duration.ofHours(config.getEmptyPartitionGracePeriodHours())).isBefore(now)
                    && !dataAccessor.hasRows(partition);
            if (expired || emptyExpired) {
                dataAccessor.dropPartition(partition, config.getPartitionDropTimeoutSeconds());
            }
        });
    }

    private static boolean sameRun(Entry first, Entry other) {
        return Objects.equals(first.event().getTopic(), other.event().getTopic())
                && Objects.equals(first.event().getTenantId(), other.event().getTenantId());
    }

    private EventMessage prepare(EventMessage event) {
        if (event.getProducerId() == null) {
            event.setProducerId(producerRegistry.getProducerId(event.getTopic()));
        }
        if (!event.isCompressed() && event.getPayload() != null
                && event.getPayload().getBytes(StandardCharsets.UTF_8).length >= minCompressSize) {
            event.setPayload(gzipBase64(event.getPayload()));
            event.setCompressed(true);
        }
        return event;
    }

    /** Sends one run, retrying with a backoff that doubles up to maxRetryBackoff. */
    private boolean send(List<EventMessage> events) {
        String topic = events.getFirst().getTopic();
        Duration backoff = config.getRetryBackoff();
        for (int attempt = 0; ; attempt++) {
            try {
                producerRegistry.ensureRegistered(topic);
                eventsApi.publishEvents(topic, events);
                return true;
            } catch (RuntimeException e) {
                if (attempt >= config.getMaxRetries()) {
                    log.warn("Sending {} outbox events to topic {} failed; they stay for the next flush: {}",
                            events.size(), topic, e.getMessage());
                    return false;
                }
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return false;
                }
                Duration doubled = backoff.multipliedBy(2);
                backoff = doubled.compareTo(config.getMaxRetryBackoff()) > 0 ? config.getMaxRetryBackoff() : doubled;
            }
        }
    }

    private static String gzipBase64(String payload) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(payload.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
