package org.jalrenor.eventing.jfbus.client;

import java.text.DateFormat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Object mappers for the broker's API client.
 */
public final class JfbusClientObjectMappers {

    private JfbusClientObjectMappers() {
    }

    /** Writes and reads dates with the given format, ignores unknown properties and leaves nulls out. */
    public static ObjectMapper createApiMapper(DateFormat dateFormat) {
        return new ObjectMapper()
                .setDateFormat(dateFormat)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }
}
