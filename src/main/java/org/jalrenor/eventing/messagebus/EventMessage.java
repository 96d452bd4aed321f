package org.jalrenor.eventing.messagebus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An event as it is sent to the broker and kept in the outbox.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventMessage {

    private String topic;
    private String tenantId;
    /** The publishing service, when it names itself. */
    private String source;
    private String producerId;
    /** The event itself; gzip + base64 when {@link #compressed}. */
    private String payload;
    private boolean compressed;
}
