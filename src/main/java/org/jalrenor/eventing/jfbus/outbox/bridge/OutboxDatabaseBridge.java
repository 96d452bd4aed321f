package org.jalrenor.eventing.jfbus.outbox.bridge;

import javax.sql.DataSource;

/**
 * The database that holds a tenant's outbox table.
 */
public interface OutboxDatabaseBridge {

    DataSource getDataSource();
}
