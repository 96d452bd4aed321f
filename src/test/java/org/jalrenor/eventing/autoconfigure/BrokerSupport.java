package org.jalrenor.eventing.autoconfigure;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.jalrenor.jfbus.broker.Broker;

/** The broker stand-in, started once on a free port for all tests, and what it received. */
public final class BrokerSupport {

    public static final Broker BROKER = start();
    public static final String URL = "jfrog.eventing.jfbus.server-url=http://localhost:" + BROKER.getPort() + "/";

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
