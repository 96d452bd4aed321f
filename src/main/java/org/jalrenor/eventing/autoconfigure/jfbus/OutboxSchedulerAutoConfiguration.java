/*
 * Runs the outbox flush jobs on a scheduler that Spring starts and stops with the context.
 * Scheduler settings are built from the scheduler properties, the application name and a
 * multi-tenant flag. The OutboxJobScheduler combines them with the broker client, the bridge
 * provider and the OutboxOperator, which is why this configuration is ordered after
 * OutboxProcessorAutoConfiguration. The scheduler is then wrapped in a SmartLifecycle. Everything
 * here is skipped when outbox mode is off or the scheduler.enabled property is false; the
 * scheduler is on by default.
 */
package org.jalrenor.eventing.autoconfigure.jfbus;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;
import org.jalrenor.eventing.jfbus.outbox.annotation.JfbusOutboxJob;
import org.jalrenor.eventing.jfbus.outbox.annotation.OutboxJobType;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.condition.OutboxEnabledCondition;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.jalrenor.eventing.jfbus.outbox.scheduler.mt.OutboxJobScheduler;
import org.jalrenor.eventing.jfbus.outbox.scheduler.mt.OutboxJobSchedulerConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;

/**
 * Auto-configuration for custom outbox job scheduler.
 *
 * Configures:
 * <ul>
 *   <li>{@link OutboxJobSchedulerConfig} - Parsed from outbox scheduler properties</li>
 *   <li>{@link OutboxJobScheduler} - Service for outbox event processing</li>
 * </ul>
 *
 * Only activates when outbox mode is enabled (via {@link OutboxEnabledCondition}).
 */
@Slf4j
@AutoConfiguration(after = OutboxProcessorAutoConfiguration.class)
@EnableConfigurationProperties(OutboxSchedulerConfigurationProperties.class)
@Conditional(OutboxEnabledCondition.class)
@ConditionalOnProperty(name = "jfrog.eventing.outbox.scheduler.enabled", matchIfMissing = true)
public class OutboxSchedulerAutoConfiguration {

    /**
     * The multi-tenant flag is read from a different key than the multi-tenant flag in
     * OutboxProcessorAutoConfiguration, so the two can be set independently. The application name
     * falls back to "default" here, where the producer registry gets null instead.
     */
    @Bean
    public OutboxJobSchedulerConfig outboxJobSchedulerConfig(
            OutboxSchedulerConfigurationProperties schedulerProps,
            @Value("${spring.application.name:default}") String applicationName,
            @Value("${jf.shared.multitenant.enabled:false}") boolean multiTenantEnabled) {

        // Use application name as namespace if not explicitly configured
        String namespace = schedulerProps.getNamespace() != null
                ? schedulerProps.getNamespace()
                : applicationName;

        // For example, with no namespace property and spring.application.name=orders the namespace
        // is "orders", and with neither set it is "default".
        log.info("Creating OutboxJobSchedulerConfig: namespace={}, multiTenantEnabled={}, metaTenantId={}, " +
                "partitions={}, processingInterval={}ms, pollTimeout={}ms, ackTimeout={}ms, batchSize={}, " +
                "idleTenantBackoff={}, idleTenantMaxBackoff={}ms",
                namespace, multiTenantEnabled, schedulerProps.getMetaTenantId(),
                schedulerProps.getPartitions(), schedulerProps.getProcessingIntervalMs(),
                schedulerProps.getPollTimeoutMs(), schedulerProps.getAckTimeoutMs(), schedulerProps.getBatchSize(),
                schedulerProps.isIdleTenantBackoffEnabled(), schedulerProps.getIdleTenantMaxBackoffMs());

        // Every remaining scheduler setting is copied unchanged from the properties; only the
        // namespace and the multi-tenant flag come from elsewhere.
        return OutboxJobSchedulerConfig.builder()
                .namespace(namespace)
                .multiTenantEnabled(multiTenantEnabled)
                .metaTenantId(schedulerProps.getMetaTenantId())
                .partitions(schedulerProps.getPartitions())
                .processingIntervalMs(schedulerProps.getProcessingIntervalMs())
                .pollTimeoutMs(schedulerProps.getPollTimeoutMs())
                .ackTimeoutMs(schedulerProps.getAckTimeoutMs())
                .batchSize(schedulerProps.getBatchSize())
                .idleTenantBackoffEnabled(schedulerProps.isIdleTenantBackoffEnabled())
                .idleTenantMaxBackoffMs(schedulerProps.getIdleTenantMaxBackoffMs())
                .build();
    }

    /**
     * A JfbusBrokerClient bean must be present in the context along with the operator and bridge
     * provider; the scheduler is created stopped and only runs once the lifecycle bean starts it.
     */
    @Bean
    public OutboxJobScheduler outboxJobScheduler(
            OutboxJobSchedulerConfig config,
            JfbusBrokerClient brokerClient,
            OutboxAppBridgeProvider bridgeProvider,
            OutboxOperator outboxOperator) {

        log.info("Creating OutboxJobScheduler for outbox processing");
        return new OutboxJobScheduler(config, brokerClient, bridgeProvider, outboxOperator);
    }

    /**
     * Registers the scheduler as a Spring {@link SmartLifecycle} component.
     * This ensures the scheduler starts automatically after the Spring context is refreshed
     * and stops during shutdown.
     */
    @JfbusOutboxJob(OutboxJobType.FLUSH)
    @Bean
    public SmartLifecycle outboxJobSchedulerLifecycle(OutboxJobScheduler scheduler) {
        // The returned wrapper holds the scheduler and forwards start, stop and isRunning to it
        // unchanged.
        return new OutboxJobSchedulerLifecycle(scheduler);
    }

    /**
     * SmartLifecycle wrapper for {@link OutboxJobScheduler}.
     */
    private static class OutboxJobSchedulerLifecycle implements SmartLifecycle {

        private final OutboxJobScheduler scheduler;

        OutboxJobSchedulerLifecycle(OutboxJobScheduler scheduler) {
            this.scheduler = scheduler;
        }

        @Override
        public void start() {
            // Spring calls this after the context refresh only when isRunning reports false, so an
            // already running scheduler is not started twice.
            scheduler.start();
        }

        @Override
        public void stop() {
            // The default stop(Runnable) of SmartLifecycle calls this method and then its
            // callback, so shutdown waits until scheduler.stop returns.
            scheduler.stop();
        }

        @Override
        public boolean isRunning() {
            // Spring relies on this value to decide whether start or stop is still needed, so it
            // must match the scheduler's real state.
            return scheduler.isRunning();
        }

        /**
         * This is one below SmartLifecycle.DEFAULT_PHASE. The scheduler therefore starts after
         * beans in lower phases and before beans left on the default phase, and at shutdown that
         * order is reversed.
         */
        @Override
        public int getPhase() {
            // Higher phase = starts later, stops earlier.
            return Integer.MAX_VALUE - 1;
        }
    }
}
