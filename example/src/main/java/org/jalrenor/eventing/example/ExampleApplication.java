/*
 * Wires a Spring Boot host for the eventing library: a fixed tenant id from configuration, an
 * outbox bridge that hands out the application's DataSource, a partition job created only when the
 * outbox property is on, and a runner that publishes the command-line arguments once the context
 * has started.
 */
package org.jalrenor.eventing.example;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.jfbus.JfbusEventingClient;
import org.jalrenor.eventing.jfbus.outbox.annotation.JfbusOutboxJob;
import org.jalrenor.eventing.jfbus.outbox.annotation.OutboxJobType;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

/**
 * A host application: publishes each argument after the first (the topic) through the
 * JfbusEventingClient, then one event through the EventingFacade. With the outbox on, it keeps running
 * so that the scheduler sends the stored events; stop it with Ctrl-C.
 */
@SpringBootApplication
public class ExampleApplication {

    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public TenantContextProvider tenantContextProvider(@Value("${example.tenant-id}") String tenantId) {
        // Every call returns the same configured id, so events stamped through this provider all
        // carry one tenant.
        return () -> tenantId;
    }

    @Bean
    public OutboxAppBridge outboxAppBridge(DataSource dataSource) {
        // The outer lambda is the OutboxAppBridge and the inner one its OutboxDatabaseBridge, so
        // the outbox table lives in the application's own database.
        return () -> () -> dataSource;
    }

    /**
     * The bean exists only when the property is set to a value other than false.
     */
    @JfbusOutboxJob(OutboxJobType.MANAGE_PARTITIONS)
    @Bean
    @ConditionalOnProperty("jfrog.eventing.outbox.enabled")
    public ScheduledExecutorService outboxManagePartitionsJob(OutboxOperator operator,
                                                              OutboxAppBridgeProvider bridgeProvider) {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // Fixed delay: the first run comes one minute after start, then 60 minutes after each run
        // ends, so runs never overlap.
        executor.scheduleWithFixedDelay(() -> {
            // A task that throws suppresses all later runs of a scheduled executor, so without
            // this catch one failing pass would end partition management.
            try {
                bridgeProvider.getAllTenants().forEach(operator::managePartitions);
            } catch (RuntimeException e) {
                log.warn("Managing outbox partitions failed", e);
            }
        }, 1, 60, TimeUnit.MINUTES);
        return executor;
    }

    @Bean
    public ApplicationRunner publishArguments(JfbusEventingClient client, EventingFacade facade) {
        return arguments -> {
            // Option arguments such as --name=value are left out; e.g. 'orders a b' gives two
            // client events plus the facade's, three in all, which matches words.size() in the
            // final log.
            List<String> words = arguments.getNonOptionArgs();
            if (words.isEmpty()) {
                log.info("Nothing to publish: give a topic, then the payloads");
                return;
            }
            String topic = words.getFirst();
            words.subList(1, words.size()).forEach(payload -> client.publish(topic, payload));
            facade.publish(topic, "published through the EventingFacade");
            log.info("Published {} events to topic {}", words.size(), topic);
        };
    }
}
