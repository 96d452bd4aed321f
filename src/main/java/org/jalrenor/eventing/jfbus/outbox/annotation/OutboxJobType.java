package org.jalrenor.eventing.jfbus.outbox.annotation;

/**
 * The scheduler jobs an outbox needs.
 */
public enum OutboxJobType {
    /** Sends stored events to the broker. */
    FLUSH,
    /** Creates and drops the outbox table's partitions. */
    MANAGE_PARTITIONS
}
