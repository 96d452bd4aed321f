package org.jalrenor.eventing.autoconfigure.jfbus;

import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.springframework.boot.autoconfigure.condition.ConditionMessage;
import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.condition.SpringBootCondition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Condition that matches only when the application has declared a tenant
 * routing — i.e. at least one {@link OutboxAppBridge} bean
 * or one {@link OutboxAppBridgeProvider} bean.
 *
 * <p>If neither is declared, the match fails and beans
 * guarded by this condition are not created.
 */
public class OutboxBridgeAvailableCondition extends SpringBootCondition implements ConfigurationCondition {

    /**
     * Evaluated at bean registration rather than while configuration classes are parsed. Bridge
     * beans declared by the application are then already registered and can be found by type.
     */
    @Override
    public ConfigurationPhase getConfigurationPhase() {
        return ConfigurationPhase.REGISTER_BEAN;
    }

    @Override
    public ConditionOutcome getMatchOutcome(ConditionContext context, AnnotatedTypeMetadata metadata) {
        var message = ConditionMessage.forCondition("OutboxBridgeAvailable");

        String[] bridgeBeans = context.getBeanFactory().getBeanNamesForType(OutboxAppBridge.class);
        String[] providerBeans = context.getBeanFactory().getBeanNamesForType(OutboxAppBridgeProvider.class);

        boolean hasBridge = bridgeBeans.length > 0;
        boolean hasProvider = providerBeans.length > 0;

        if (!hasBridge && !hasProvider) {
            return ConditionOutcome.noMatch(
                    message.didNotFind("OutboxAppBridge or OutboxAppBridgeProvider").atAll());
        }

        // Names which kinds were found, for the condition evaluation report.
        String kind = hasBridge && hasProvider
                ? "OutboxAppBridge and OutboxAppBridgeProvider"
                : (hasBridge ? "OutboxAppBridge" : "OutboxAppBridgeProvider");
        return ConditionOutcome.match(message.found(kind).atAll());
    }
}
