/*
 * Runs the auto-configurations against the shared broker from BrokerSupport and checks what
 * reaches it: a tenant-stamped publish, the facade's service name and how it steps aside for a
 * host's own facade, topic administration, refusal of an oversize event, event counts by outcome,
 * and how properties bind. The broker is started once and keeps every event it receives for the
 * whole run, so each test publishes to its own topic, job1 to job5. Only then can an assertion
 * such as isEqualTo("[]") see just that test's events.
 */
package org.jalrenor.eventing.autoconfigure;

import java.net.ServerSocket;

import io.micrometer.core.instrument.MeterRegistry;
import org.junit.jupiter.api.Test;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.autoconfigure.jfbus.OutboxProcessorConfigurationProperties;
import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.jfbus.JfbusAdminClient;
import org.jalrenor.eventing.jfbus.JfbusEventingClient;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperatorConfig;
import org.jalrenor.eventing.observability.EventMetricsInterceptor;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.web.client.ResourceAccessException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.eventing.autoconfigure.BrokerSupport.events;

class EventingClientTest {

    private final ApplicationContextRunner runner = BrokerSupport.RUNNER;

    @Test
    void publishReachesTheBrokerWithTheTenant() {
        // The provider always answers tenant-1. The broker stores the tenant header as "tenant"
        // next to the event, whose own "tenantId" field also carries it, so both strings must
        // appear.
        runner.withBean(TenantContextProvider.class, () -> () -> "tenant-1").run(context -> {
            context.getBean(JfbusEventingClient.class).publish("job1", "hello");
            assertThat(events("job1")).contains("\"tenant\":\"tenant-1\"", "\"tenantId\":\"tenant-1\"",
                    "\"payload\":\"hello\"");
        });
    }

    @Test
    void facadeStampsTheServiceNameAndYieldsToTheHostsFacade() {
        // The service-name property becomes the event's "source".
        runner.withPropertyValues("jfrog.eventing.jfbus.service-name=billing").run(context -> {
            context.getBean(EventingFacade.class).publish("job2", "paid");
            assertThat(events("job2")).contains("\"source\":\"billing\"", "\"payload\":\"paid\"");
        });
        // A facade the host defines is the one the context returns, the very same instance.
        EventingFacade own = (topic, payload) -> { };
        runner.withBean(EventingFacade.class, () -> own)
                .run(context -> assertThat(context.getBean(EventingFacade.class)).isSameAs(own));
    }

    @Test
    void adminCreatesListsAndDeletesTopics() {
        runner.run(context -> {
            JfbusAdminClient admin = context.getBean(JfbusAdminClient.class);
            admin.createTopic("job3");
            assertThat(admin.listTopics()).contains("job3");
            admin.deleteTopic("job3");
            assertThat(admin.listTopics()).doesNotContain("job3");
        });
    }

    @Test
    void oversizeEventIsRefusedBeforeAnyRequest() {
        // With a 100-byte limit, a payload of 100 one-byte characters is refused. The broker
        // answers an unknown topic with "[]", so the empty result shows that no request was sent.
        runner.withPropertyValues("jfrog.eventing.jfbus.max-message-bytes=100").run(context -> {
            assertThatThrownBy(() -> context.getBean(JfbusEventingClient.class).publish("job4", "x".repeat(100)))
                    .isInstanceOf(IllegalArgumentException.class);
            assertThat(events("job4")).isEqualTo("[]");
        });
    }

    @Test
    void publishedEventsAreCountedByOutcome() throws Exception {
        // Each run builds a fresh SimpleMeterRegistry, so the first successful publish leaves the
        // success count at exactly 1.
        runner.run(context -> {
            context.getBean(JfbusEventingClient.class).publish("job5", "counted");
            assertThat(context.getBean(MeterRegistry.class).counter(EventMetricsInterceptor.EVENTS_PUBLISHED,
                    "outcome", "success").count()).isEqualTo(1);
        });
        // Binding port 0 and closing the socket leaves a port with nothing listening. The
        // connection is then refused and RestTemplate throws ResourceAccessException. The
        // interceptor's finally block still counts the events, as a failure.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        runner.withPropertyValues("jfrog.eventing.jfbus.server-url=http://localhost:" + closedPort + "/").run(context -> {
            assertThatThrownBy(() -> context.getBean(JfbusEventingClient.class).publish("job5", "lost"))
                    .isInstanceOf(ResourceAccessException.class);
            assertThat(context.getBean(MeterRegistry.class).counter(EventMetricsInterceptor.EVENTS_PUBLISHED,
                    "outcome", "failure").count()).isEqualTo(1);
        });
        // Turning metrics off removes the interceptor bean, so no template gets it.
        runner.withPropertyValues("jfrog.eventing.metrics.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean(EventMetricsInterceptor.class));
    }

    @Test
    void messageBusSettingsAreBoundUnlessDisabled() {
        runner.withPropertyValues("jfrog.eventing.messagebus.topic-prefix=orders_").run(context ->
                assertThat(context.getBean(MessageBusProperties.class).getTopicPrefix()).isEqualTo("orders_"));
        // Disabling the message bus removes its properties bean as well.
        runner.withPropertyValues("jfrog.eventing.messagebus.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean(MessageBusProperties.class));
    }

    @Test
    void processorSettingsBecomeTheOperatorConfig() {
        OutboxProcessorConfigurationProperties properties = new OutboxProcessorConfigurationProperties();
        properties.setBatchSize(7);
        properties.setMaxConcurrentTenants(3);
        // The last two arguments become the partition size and retention hours; with a null first
        // argument the table name is jfbus_outbox_events.
        OutboxOperatorConfig config = properties.toOperatorConfig(null, 4, 48);
        assertThat(config.getBatchSize()).isEqualTo(7);
        assertThat(config.getMaxConcurrentTenants()).isEqualTo(3);
        assertThat(config.getTableName()).isEqualTo("jfbus_outbox_events");
        assertThat(config.getPartitionSizeHours()).isEqualTo(4);
        assertThat(config.getPartitionRetentionHours()).isEqualTo(48);
    }
}
