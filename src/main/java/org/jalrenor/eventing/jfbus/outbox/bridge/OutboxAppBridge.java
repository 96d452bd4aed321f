package org.jalrenor.eventing.jfbus.outbox.bridge;

/**
 * Supplied by the host application: what the outbox needs of it.
 */
public interface OutboxAppBridge {

    OutboxDatabaseBridge getDatabaseBridge();
}
