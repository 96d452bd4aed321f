package org.jalrenor.eventing.autoconfigure;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.jalrenor.eventing.autoconfigure.jfbus.JfbusEventingClientAutoConfiguration;
import org.jalrenor.eventing.autoconfigure.jfbus.OutboxProcessorAutoConfiguration;
import org.jalrenor.eventing.autoconfigure.jfbus.OutboxSchedulerAutoConfiguration;
import org.jalrenor.jfbus.broker.Broker;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.boot.restclient.autoconfigure.RestTemplateAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * The broker stand-in, started once on a free port for all tests, and what it received; the
 * auto-configurations as a host application gets them, pointed at it.
 */
public final class BrokerSupport {

    public static final Broker BROKER = start();
    public static final String URL = "jfrog.eventing.jfbus.server-url=http://localhost:" + BROKER.getPort() + "/";

    public static final ApplicationContextRunner RUNNER = new ApplicationContextRunner()
            // As SpringApplication does, so that @Value durations such as "10s" convert.
            .withInitializer(context -> context.getBeanFactory()
                    .setConversionService(ApplicationConversionService.getSharedInstance()))
            .withConfiguration(AutoConfigurations.of(RestTemplateAutoConfiguration.class,
                    EventingClientAutoConfiguration.class, MessageBusAutoConfiguration.class,
                    OutboxProcessorAutoConfiguration.class, JfbusEventingClientAutoConfiguration.class,
                    OutboxSchedulerAutoConfiguration.class))
            .withBean(MeterRegistry.class, SimpleMeterRegistry::new)
            .withPropertyValues(URL);

    private BrokerSupport() {
    }

    /** GET api/v1/topics/{topic}/events: the events the topic received, each with its tenant header. */
    public static String events(String topic) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + BROKER.getPort() + "/api/v1/topics/" + topic + "/events")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private static Broker start() {
        try {
            return new Broker(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
