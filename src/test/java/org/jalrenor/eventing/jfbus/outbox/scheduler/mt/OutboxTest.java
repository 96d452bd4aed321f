/*
 * Tests the outbox path. A publish is stored as a table row; the scheduler sends it to the broker
 * with its tenant and then deletes the row. The tests also cover retries, compression, tenants
 * that share one database, idle-tenant backoff, partition management and the start-up check for
 * the partition job. Context tests go through the auto-configurations on BrokerSupport.RUNNER. The
 * other tests build an OutboxOperator directly on H2, with FlakyEventsApi in place of the broker.
 * Each test drops its table first, so row counts come from that run alone.
 */
package org.jalrenor.eventing.jfbus.outbox.scheduler.mt;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.autoconfigure.BrokerSupport;
import org.jalrenor.eventing.jfbus.JfbusEventingClient;
import org.jalrenor.eventing.jfbus.outbox.TenantAwareEventsApi;
import org.jalrenor.eventing.jfbus.outbox.annotation.JfbusOutboxJob;
import org.jalrenor.eventing.jfbus.outbox.annotation.OutboxJobType;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxDatabaseBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.SingleTenantAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.dao.OutboxDataAccessor;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperatorConfig;
import org.jalrenor.eventing.jfbus.producer.DefaultProducerRegistry;
import org.jalrenor.eventing.jfbus.producer.ProducerRegistry;
import org.jalrenor.eventing.messagebus.EventMessage;
import org.jalrenor.jfbus.client.api.EventsApi;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.eventing.autoconfigure.BrokerSupport.events;

/**
 * Supplies the CapturedOutput parameter through which the start-up check test reads what was
 * logged.
 */
@ExtendWith(OutputCaptureExtension.class)
class OutboxTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive until the JVM exits. Without it, the
     * tables would vanish whenever the last connection closed, and each DriverManagerDataSource
     * call opens and closes its own connection.
     */
    static final DataSource H2 = new DriverManagerDataSource("jdbc:h2:mem:outbox;DB_CLOSE_DELAY=-1");
    /**
     * Tests on this source need a Postgres server on localhost:5432 with a database named test.
     * Partitioning is reported as supported only here: H2 gives false, Postgres true.
     */
    static final DataSource POSTGRES = new DriverManagerDataSource("jdbc:postgresql://localhost:5432/test", "postgres", "");

    @Test
    void outboxIsSetUpWithItsTableInSingleTenantModeOnly() {
        // The application name "Shop App" gives the table jfbus_outbox_events_shop_app. The
        // batch-size and partition-hours properties reach the OutboxOperatorConfig bean.
        runner(H2).withPropertyValues("jfrog.eventing.outbox.application-name=Shop App",
                "jfrog.eventing.outbox.processor.batch-size=5", "jfrog.eventing.outbox.partition.size.hours=3").run(context -> {
            assertThat(context).hasSingleBean(OutboxOperator.class).hasSingleBean(ProducerRegistry.class)
                    .hasSingleBean(OutboxDatabaseBridge.class).getBean(EventsApi.class).isInstanceOf(TenantAwareEventsApi.class);
            OutboxOperatorConfig config = context.getBean(OutboxOperatorConfig.class);
            assertThat(config.getBatchSize()).isEqualTo(5);
            assertThat(config.getPartitionSizeHours()).isEqualTo(3);
            // A zero count shows the table exists; counting a missing table throws instead.
            assertThat(rows(H2, "jfbus_outbox_events_shop_app")).isZero();
            assertThat(context.getBean(OutboxOperator.class).getDataAccessor(null).isPartitioningSupported()).isFalse();
        });
        // In multi-tenant mode no table is created at start-up, so counting the rows of the "mt"
        // table fails with BadSqlGrammarException.
        runner(H2).withPropertyValues("jfrog.eventing.outbox.application-name=mt",
                "jfrog.eventing.outbox.multi-tenant.enabled=true").run(context ->
                assertThatThrownBy(() -> rows(H2, "jfbus_outbox_events_mt")).isInstanceOf(BadSqlGrammarException.class));
    }

    @Test
    void publishWritesRowsThatTheSchedulerSendsOnceWithTheirTenant() throws Exception {
        // Dropping the table first means the counts below see only this test's rows.
        new JdbcTemplate(POSTGRES).execute("DROP TABLE IF EXISTS jfbus_outbox_events_delivery");
        ApplicationContextRunner runner = runner(POSTGRES).withBean(TenantContextProvider.class, () -> () -> "t-8")
                .withPropertyValues("jfrog.eventing.outbox.application-name=delivery",
                        "jfrog.eventing.outbox.scheduler.processing-interval-ms=100");
        // With the scheduler off, publish only writes the row and the broker has nothing for job8.
        // The row stays in the table for the next context to send.
        runner.withPropertyValues("jfrog.eventing.outbox.scheduler.enabled=false").run(context -> {
            assertThat(context).doesNotHaveBean(OutboxJobScheduler.class);
            context.getBean(JfbusEventingClient.class).publish("job8", "stored");
            assertThat(rows(POSTGRES, "jfbus_outbox_events_delivery")).isOne();
            assertThat(events("job8")).isEqualTo("[]");
        });
        // The scheduler now polls every 100 ms. It sends the row left by the first context as well
        // as the new one, and the loop waits up to 100 × 100 ms = 10 s for the table to empty.
        runner.run(context -> {
            context.getBean(JfbusEventingClient.class).publish("job8", "sent");
            for (int i = 0; i < 100 && rows(POSTGRES, "jfbus_outbox_events_delivery") > 0; i++) {
                Thread.sleep(100);
            }
            assertThat(rows(POSTGRES, "jfbus_outbox_events_delivery")).isZero();
        });
        // Both events carry the t-8 tenant header, and the stored one arrives before the sent one.
        assertThat(events("job8")).containsSubsequence("\"tenant\":\"t-8\"", "\"payload\":\"stored\"",
                "\"tenant\":\"t-8\"", "\"payload\":\"sent\"");
        // Every received event is wrapped as {"tenant":…,"event":…}, so n events split into n + 1
        // parts. Three parts means exactly two events, neither of them sent twice.
        assertThat(events("job8").split("\"event\"")).as("each event once").hasSize(3);
    }

    @Test
    void failedSendsAreRetriedAndRowsDeletedOnlyOnceSent() {
        // The helper configures two retries, so a send gets three tries in all. With two failures
        // the third try succeeds, one batch goes out and the row is deleted.
        FlakyEventsApi api = new FlakyEventsApi(2);
        OutboxOperator operator = operator("retried", api, 0);
        operator.store(List.of(event("a")));
        operator.flush(null, 10);
        assertThat(api.sent).hasSize(1);
        assertThat(rows(H2, "retried")).isZero();

        // Three failures use up all three tries: nothing more is sent and the row stays.
        api.failures = 3;
        operator.store(List.of(event("b")));
        operator.flush(null, 10);
        assertThat(api.sent).hasSize(1);
        assertThat(rows(H2, "retried")).isOne();
    }

    @Test
    void tenantsSharingADatabaseSendItsRowsOnce() {
        FlakyEventsApi api = new FlakyEventsApi(0);
        // The single-tenant provider puts every tenant on the same H2 database. Flushing t, u and
        // v therefore reads one table three times, and the row must still be sent only once.
        OutboxOperator operator = operator("shared", api, 1000);
        operator.store(List.of(event("once")));
        operator.flushTenants(List.of("t", "u", "v"), 10);
        assertThat(api.sent).hasSize(1);
    }

    @Test
    void payloadsFromTheThresholdOnGoCompressed() throws Exception {
        FlakyEventsApi api = new FlakyEventsApi(0);
        OutboxOperator operator = operator("compressed", api, 10);
        operator.store(List.of(event("0123456789")));
        operator.flush(null, 10);
        operator.store(List.of(event("012345678")));
        operator.flush(null, 10);
        EventMessage large = api.sent.get(0).getFirst();
        assertThat(large.isCompressed()).isTrue();
        assertThat(new String(new GZIPInputStream(new ByteArrayInputStream(
                Base64.getDecoder().decode(large.getPayload()))).readAllBytes())).isEqualTo("0123456789");
        assertThat(api.sent.get(1).getFirst()).extracting(EventMessage::isCompressed, EventMessage::getPayload)
                .containsExactly(false, "012345678");
    }

    @Test
    void idleTenantIsSkippedUntilItsBackoffEnds() throws Exception {
        FlakyEventsApi api = new FlakyEventsApi(0);
        OutboxOperator operator = operator("idle", api, 1000);
        OutboxJobScheduler scheduler = new OutboxJobScheduler(OutboxJobSchedulerConfig.builder()
                .processingIntervalMs(300).batchSize(10).idleTenantBackoffEnabled(true).idleTenantMaxBackoffMs(10_000)
                .build(), null, new SingleTenantAppBridgeProvider(bridge(H2)), operator);
        // poll() is called directly, with no executor started, so the idle map is used from this
        // one thread.
        scheduler.poll();
        operator.store(List.of(event("late")));
        scheduler.poll();
        assertThat(api.sent).isEmpty();
        Thread.sleep(350);
        scheduler.poll();
        assertThat(api.sent).hasSize(1);
    }

    @Test
    void managePartitionsKeepsTheCurrentOnesAndDropsExpiredOrEmptyOnes() {
        new JdbcTemplate(POSTGRES).execute("DROP TABLE IF EXISTS partitioned");
        OutboxOperator operator = new OutboxOperator(new FlakyEventsApi(0), config("partitioned", 0),
                new DefaultProducerRegistry(null, null), new SingleTenantAppBridgeProvider(bridge(POSTGRES)));
        operator.initializeSchema(null);
        OutboxDataAccessor partitions = operator.getDataAccessor(null);
        assertThat(partitions.isPartitioningSupported()).isTrue();
        // The partitions made with the schema; the final assertion expects the first two of them
        // to remain.
        List<String> current = List.copyOf(partitions.partitionStarts().keySet());
        Instant now = Instant.now();
        for (Duration age : List.of(Duration.ofHours(100), Duration.ofHours(30))) {
            partitions.createPartitions(now.minus(age), 6);
            new JdbcTemplate(POSTGRES).update("INSERT INTO partitioned (topic, event, created_at) VALUES ('t', '{}', ?)",
                    Timestamp.from(now.minus(age)));
        }
        // Picks the added partition that holds the 30-hour-old row. The 40-hour cut-off separates
        // it from the 100-hour-old ones, and the partitions made with the schema are left out.
        String keptWithRows = partitions.partitionStarts().entrySet().stream()
                .filter(partition -> partition.getValue().isAfter(now.minus(Duration.ofHours(40))))
                .map(Map.Entry::getKey).filter(name -> !current.contains(name) && partitions.hasRows(name))
                .findFirst().orElseThrow();

        operator.managePartitions(null);

        assertThat(partitions.partitionStarts().keySet()).containsExactlyInAnyOrder(current.get(0), current.get(1), keptWithRows);
        // Only the 30-hour-old row survives the dropped partitions.
        assertThat(rows(POSTGRES, "partitioned")).isOne();
    }

    @Test
    void startUpCheckWantsThePartitionJobOnPostgres(CapturedOutput output) {
        ApplicationContextRunner runner = runner(POSTGRES).withPropertyValues("jfrog.eventing.outbox.application-name=checked");
        runner.run(context -> assertThat(output).contains("@JfbusOutboxJob(OutboxJobType.MANAGE_PARTITIONS)"));
        runner.withPropertyValues("jfrog.eventing.outbox.job-validation-mode=fail").run(context ->
                assertThat(context).getFailure().isInstanceOf(IllegalStateException.class)
                        .hasMessageContaining("MANAGE_PARTITIONS"));
        runner.withPropertyValues("jfrog.eventing.outbox.job-validation-mode=fail").withUserConfiguration(PartitionJob.class)
                .run(context -> assertThat(context).hasNotFailed());
        runner.withPropertyValues("jfrog.eventing.outbox.job-validation-mode=fail").withUserConfiguration(PartitionJobClass.class)
                .run(context -> assertThat(context).hasNotFailed());
        runner.withPropertyValues("jfrog.eventing.outbox.job-validation-mode=disabled")
                .run(context -> assertThat(context).hasNotFailed());
    }

    /** Proxied by Spring, as a host's configuration is, with a non-public @Bean method. */
    @Configuration
    static class PartitionJob {

        /**
         * The check must find the annotation on this package-private factory method even though
         * the configuration class is proxied.
         */
        @JfbusOutboxJob(OutboxJobType.MANAGE_PARTITIONS)
        @Bean
        Runnable outboxManagePartitionsJob() {
            // An empty job is enough; the context starts on the annotation alone.
            return () -> { };
        }
    }

    /** A proxied bean whose class is the job. */
    @Configuration
    @JfbusOutboxJob(OutboxJobType.MANAGE_PARTITIONS)
    static class PartitionJobClass {

        /**
         * This method carries no annotation; the annotation on the class satisfies the check.
         */
        @Bean
        Runnable unannotated() {
            return () -> { };
        }
    }

    /** Fails the given number of sends, then keeps what it is sent. */
    static class FlakyEventsApi extends EventsApi {

        /**
         * Sends still to fail. It is decremented on every call, including successful ones, so once
         * it is below zero every later send succeeds until a test sets it again.
         */
        int failures;
        /**
         * One element per publishEvents call, in the order of the calls.
         */
        final List<List<EventMessage>> sent = new ArrayList<>();

        FlakyEventsApi(int failures) {
            // Both overridden methods return without calling the parent.
            super(null);
            this.failures = failures;
        }

        @Override
        public void publishEvents(String topic, List<EventMessage> events) {
            // The thrown exception stands in for a broker outage, which the operator retries.
            if (failures-- > 0) {
                throw new IllegalStateException("broker down");
            }
            sent.add(events);
        }

        /**
         * Doing nothing here lets DefaultProducerRegistry.ensureRegistered succeed without a
         * broker.
         */
        @Override
        public void registerProducer(String producerId, String topic) {
        }
    }

    private static ApplicationContextRunner runner(DataSource dataSource) {
        // Adds the host's bridge over the given data source and turns the outbox on. The broker
        // URL and the meter registry come from BrokerSupport.RUNNER.
        return BrokerSupport.RUNNER.withBean(OutboxAppBridge.class, () -> bridge(dataSource))
                .withPropertyValues("jfrog.eventing.outbox.enabled=true");
    }

    private static OutboxAppBridge bridge(DataSource dataSource) {
        // Two nested lambdas: the bridge yields an object that yields this same data source.
        return () -> () -> dataSource;
    }

    private static OutboxOperatorConfig config(String table, int maxRetries) {
        // Backoffs of 1 to 2 ms keep the retry test fast.
        return OutboxOperatorConfig.builder().tableName(table).batchSize(10).maxConcurrentTenants(2)
                .maxRetries(maxRetries).retryBackoff(Duration.ofMillis(1)).maxRetryBackoff(Duration.ofMillis(2))
                .maxFlushDuration(Duration.ofSeconds(5)).partitionSizeHours(6).partitionRetentionHours(72).build();
    }

    private static OutboxOperator operator(String table, EventsApi api, long minCompressSize) {
        // Dropping the table clears rows left by an earlier run. initializeSchema then creates it
        // again empty.
        new JdbcTemplate(H2).execute("DROP TABLE IF EXISTS " + table);
        // The client name "test" gives the producer id "test.topic" for the topic used by event().
        OutboxOperator operator = new OutboxOperator(api, config(table, 2), new DefaultProducerRegistry(api, "test"),
                new SingleTenantAppBridgeProvider(bridge(H2)));
        // Payloads at least this long are compressed, as the compression test shows.
        operator.setMinCompressSize(minCompressSize);
        operator.initializeSchema(null);
        return operator;
    }

    private static EventMessage event(String payload) {
        // Every test event has topic "topic" and tenant "t".
        return EventMessage.builder().topic("topic").tenantId("t").payload(payload).build();
    }

    private static int rows(DataSource dataSource, String table) {
        // A missing table makes this query throw BadSqlGrammarException, which the multi-tenant
        // check expects.
        return new JdbcTemplate(dataSource).queryForObject("SELECT COUNT(*) FROM " + table, Integer.class);
    }
}
