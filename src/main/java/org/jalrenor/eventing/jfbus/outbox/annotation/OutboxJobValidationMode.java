package org.jalrenor.eventing.jfbus.outbox.annotation;

/**
 * What the start-up check does about a missing outbox job.
 */
public enum OutboxJobValidationMode {
    WARN,
    FAIL,
    DISABLED
}
