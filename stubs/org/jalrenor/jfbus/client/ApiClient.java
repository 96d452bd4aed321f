// Stand-in for the broker's generated REST client (ApiClient): only the members this library calls.
package org.jalrenor.jfbus.client;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.web.client.RestClient;

public class ApiClient {

    private final RestClient restClient;
    private String basePath = "/";

    /** The mapper and the date format are already those of the RestClient's JSON converter. */
    public ApiClient(RestClient restClient, ObjectMapper objectMapper, DateFormat dateFormat) {
        this.restClient = restClient;
    }

    public static DateFormat createDefaultDateFormat() {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getBasePath() {
        return basePath;
    }

    public RestClient getRestClient() {
        return restClient;
    }
}
