package org.jalrenor.eventing.jfbus.outbox.dao;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.messagebus.EventMessage;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import static org.jalrenor.eventing.jfbus.outbox.dao.OutboxSqlConstants.*;

/**
 * The outbox table in one tenant's database, through Spring's JDBC, so writes join the caller's
 * transaction. On PostgreSQL the table is range-partitioned on {@code created_at}; each partition is
 * named after the table and the UTC hour it starts at.
 */
@Slf4j
public class OutboxDataAccessor {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final DateTimeFormatter PARTITION_HOUR = DateTimeFormatter.ofPattern("yyyyMMddHH");

    /** A stored event and its row id. */
    public record Entry(long id, EventMessage event) {
    }

    private final JdbcTemplate jdbc;
    private final TransactionTemplate transactions;
    private final String table;
    private final boolean partitioningSupported;

    public OutboxDataAccessor(DataSource dataSource, String table) {
        this.jdbc = new JdbcTemplate(dataSource);
        this.transactions = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
        this.table = table;
        this.partitioningSupported = "PostgreSQL".equals(
                jdbc.execute((ConnectionCallback<String>) connection -> connection.getMetaData().getDatabaseProductName()));
    }

    public boolean isPartitioningSupported() {
        return partitioningSupported;
    }

    /** Creates the table if missing; partitioned, with the current and next partitions, where supported. */
    public void createTable(int partitionSizeHours) {
        if (partitioningSupported) {
            jdbc.execute(CREATE_PARTITIONED_TABLE.formatted(table));
            createPartitions(Instant.now(), partitionSizeHours);
        } else {
            jdbc.execute(CREATE_TABLE.formatted(table));
        }
    }

    public void insert(EventMessage event) {
        try {
            jdbc.update(INSERT.formatted(table), event.getTopic(), MAPPER.writeValueAsString(event));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Event cannot be written as JSON", e);
        }
    }

    /** The oldest stored events, at most {@code limit}. */
    public List<Entry> readOldest(int limit) {
        return jdbc.query(SELECT_OLDEST.formatted(table),
                (row, n) -> new Entry(row.getLong("id"), read(row.getString("event"))), limit);
    }

    public void delete(List<Entry> entries) {
        jdbc.batchUpdate(DELETE.formatted(table), entries.stream().map(entry -> new Object[]{entry.id()}).toList());
    }

    /** Creates, if missing, the partition holding {@code time} and the one after it. */
    public void createPartitions(Instant time, int partitionSizeHours) {
        long hours = time.getEpochSecond() / 3600;
        Instant start = Instant.ofEpochSecond((hours - hours % partitionSizeHours) * 3600);
        for (int i = 0; i < 2; i++) {
            Instant end = start.plus(Duration.ofHours(partitionSizeHours));
            String name = table + "_p" + PARTITION_HOUR.format(start.atOffset(ZoneOffset.UTC));
            jdbc.execute(CREATE_PARTITION.formatted(name, table, start, end));
            start = end;
        }
    }

    /** The table's partitions by name, with the instant each starts at. */
    public Map<String, Instant> partitionStarts() {
        Map<String, Instant> starts = new LinkedHashMap<>();
        for (String name : jdbc.queryForList(SELECT_PARTITIONS, String.class, table)) {
            String hour = name.substring(table.length() + 2);
            starts.put(name, LocalDateTime.parse(hour, PARTITION_HOUR).toInstant(ZoneOffset.UTC));
        }
        return starts;
    }

    public boolean hasRows(String partition) {
        return Boolean.TRUE.equals(jdbc.queryForObject(HAS_ROWS.formatted(partition), Boolean.class));
    }

    /** Drops the partition, giving up when it waits on locks longer than the timeout. */
    public boolean dropPartition(String partition, int lockTimeoutSeconds) {
        try {
            transactions.executeWithoutResult(status -> {
                jdbc.queryForObject(SET_LOCAL_LOCK_TIMEOUT, String.class, lockTimeoutSeconds + "s");
                jdbc.execute(DROP_TABLE.formatted(partition));
            });
            log.info("Dropped outbox partition {}", partition);
            return true;
        } catch (DataAccessException e) {
            log.warn("Gave up dropping outbox partition {}: {}", partition, e.getMessage());
            return false;
        }
    }

    private static EventMessage read(String json) {
        try {
            return MAPPER.readValue(json, EventMessage.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Outbox row is not an event", e);
        }
    }
}
