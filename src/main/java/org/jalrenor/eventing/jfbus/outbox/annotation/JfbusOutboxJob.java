package org.jalrenor.eventing.jfbus.outbox.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean, or a {@code @Bean} method, as the host's scheduler job of an outbox job type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface JfbusOutboxJob {

    OutboxJobType value();
}
