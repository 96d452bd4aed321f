package org.jalrenor.eventing.jfbus.outbox.bridge;

import java.util.Collections;
import java.util.List;

/**
 * One tenant, whose id is null, and the same bridge for every tenant id.
 */
public class SingleTenantAppBridgeProvider implements OutboxAppBridgeProvider {

    private final OutboxAppBridge bridge;

    public SingleTenantAppBridgeProvider(OutboxAppBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public OutboxAppBridge getBridge(String tenantId) {
        return bridge;
    }

    @Override
    public List<String> getAllTenants() {
        return Collections.singletonList(null);
    }
}
