/*
 * Spring condition that reads the property as a Boolean, treating a missing property as false.
 */
package org.jalrenor.eventing.jfbus.outbox.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches when {@code jfrog.eventing.outbox.enabled} is true.
 */
public class OutboxEnabledCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // Because a default is given, getProperty never returns null here, so the unboxing to
        // boolean cannot fail.
        return context.getEnvironment().getProperty("jfrog.eventing.outbox.enabled", Boolean.class, false);
    }
}
