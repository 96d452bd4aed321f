/*
 * Builds the beans that move events from the outbox table to the event broker, when outbox mode is
 * on and OutboxOperator is on the classpath. A single OutboxAppBridge is turned into a bridge
 * provider and a database bridge. A REST-backed EventsApi, an operator config and a shared
 * ProducerRegistry are created next. All of these feed the OutboxOperator, and the job-annotation
 * validator in turn depends on that operator. Every bean except the validator backs off when the
 * application defines its own bean of the same type, and this class runs before
 * JfbusEventingClientAutoConfiguration so these beans are registered first.
 */
package org.jalrenor.eventing.autoconfigure.jfbus;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.client.EventCountHeaderInterceptor;
import org.jalrenor.eventing.jfbus.client.JfbusClientObjectMappers;
import org.jalrenor.eventing.jfbus.outbox.TenantAwareEventsApi;
import org.jalrenor.eventing.jfbus.outbox.annotation.OutboxJobValidationMode;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxDatabaseBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.SingleTenantAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.condition.OutboxEnabledCondition;
import org.jalrenor.eventing.jfbus.outbox.dao.OutboxSqlConstants;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperatorConfig;
import org.jalrenor.eventing.jfbus.producer.DefaultProducerRegistry;
import org.jalrenor.eventing.jfbus.producer.ProducerRegistry;
import org.jalrenor.jfbus.client.ApiClient;
import org.jalrenor.jfbus.client.api.EventsApi;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.restclient.RestTemplateBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClient;

@Slf4j
@AutoConfiguration(before = JfbusEventingClientAutoConfiguration.class)
@EnableConfigurationProperties({
        // Both property classes are bound here so that outboxOperatorConfig can combine them into
        // one OutboxOperatorConfig.
        OutboxConfigurationProperties.class,
        OutboxProcessorConfigurationProperties.class
})
@Conditional(OutboxEnabledCondition.class)
@ConditionalOnClass(OutboxOperator.class)
public class OutboxProcessorAutoConfiguration {

    // Adapts the one OutboxAppBridge into a single-tenant provider. An application that defines
    // its own OutboxAppBridgeProvider replaces it, and the operator and validator below then
    // receive that provider instead.
    @Bean
    @Conditional(OutboxBridgeAvailableCondition.class)
    @ConditionalOnMissingBean(OutboxAppBridgeProvider.class)
    public OutboxAppBridgeProvider outboxAppBridgeProvider(OutboxAppBridge outboxAppBridge) {
        log.info("Creating SingleTenantAppBridgeProvider from OutboxAppBridge");
        return new SingleTenantAppBridgeProvider(outboxAppBridge);
    }

    // The database bridge is not built here but taken from the app bridge, so both beans share
    // whatever getDatabaseBridge returns; nothing is created when the context has no
    // OutboxAppBridge bean.
    @Bean
    @ConditionalOnBean(OutboxAppBridge.class)
    @ConditionalOnMissingBean(OutboxDatabaseBridge.class)
    public OutboxDatabaseBridge outboxDatabaseBridge(OutboxAppBridge outboxAppBridge) {
        log.info("Creating OutboxDatabaseBridge from OutboxAppBridge");
        return outboxAppBridge.getDatabaseBridge();
    }

    @Bean
    @ConditionalOnMissingBean(EventsApi.class)
    public EventsApi outboxEventsApi(
            RestTemplateBuilder templateBuilder,
            @Value("${jfrog.eventing.jfbus.server-url:http://localhost:8057/}") String brokerUrl) {
        // One date format is passed to both the object mapper and the ApiClient, so that dates are
        // written and read the same way.
        var dateFormat = ApiClient.createDefaultDateFormat();
        var objectMapper = JfbusClientObjectMappers.createApiMapper(dateFormat);

        // The tenant and event-count interceptors sit on the RestTemplate that the RestClient
        // wraps, so they run on every broker request. addFirst puts the custom Jackson converter
        // ahead of the default converters, so request and response bodies go through this object
        // mapper.
        RestClient restClient = RestClient.builder(
                        templateBuilder.interceptors(
                                new TenantAwareEventsApi.TenantHeaderInterceptor(),
                                new EventCountHeaderInterceptor()
                        ).build())
                .baseUrl(brokerUrl)
                .messageConverters(converters ->
                        converters.addFirst(new MappingJackson2HttpMessageConverter(objectMapper)))
                .build();

        ApiClient apiClient = new ApiClient(restClient, objectMapper, dateFormat);
        // The broker address lives in the RestClient's baseUrl, taken from the server-url
        // property, while the ApiClient base path stays at "/".
        apiClient.setBasePath("/");

        log.info("Created TenantAwareEventsApi for outbox processor");

        // Callers receive the tenant-aware wrapper rather than a plain EventsApi, so the producer
        // registry and the operator both publish through it.
        return new TenantAwareEventsApi(apiClient);
    }

    @Bean
    @ConditionalOnMissingBean(OutboxOperatorConfig.class)
    public OutboxOperatorConfig outboxOperatorConfig(OutboxProcessorConfigurationProperties processorProps,
                                                     OutboxConfigurationProperties outboxProps,
                                                     @Value("${jfrog.eventing.outbox.partition.size.hours:6}") int partitionSizeHours,
                                                     @Value("${jfrog.eventing.outbox.partition.drop.threshold.hours:72}") int partitionRetentionHours,
                                                     @Value("${jfrog.eventing.outbox.partition.empty.grace-period-hours:2}") int emptyPartitionGracePeriodHours,
                                                     @Value("${jfrog.eventing.outbox.partition.empty.drop-timeout-seconds:5}") int partitionDropTimeoutSeconds) {
        // The table name comes from the outbox application name through buildTableName, unlike the
        // no-argument toOperatorConfig, which uses the default table.
        String tableName = OutboxSqlConstants.buildTableName(outboxProps.getApplicationName());
        log.info("Creating OutboxOperatorConfig with tableName: {}, batchSize: {}, partitionSize: {}h, " +
                        "emptyPartitionGracePeriod: {}h, partitionDropTimeout: {}s",
                tableName, processorProps.getBatchSize(), partitionSizeHours, emptyPartitionGracePeriodHours,
                partitionDropTimeoutSeconds);
        // Retry, batch and concurrency values come from the processor properties. The four
        // partition values come from separate keys whose defaults are 6h partitions, 72h
        // retention, a 2h empty-partition grace period and a 5s drop timeout.
        return OutboxOperatorConfig.builder()
                .batchSize(processorProps.getBatchSize())
                .maxRetries(processorProps.getMaxRetries())
                .retryBackoff(processorProps.getRetryBackoff())
                .maxRetryBackoff(processorProps.getMaxRetryBackoff())
                .maxFlushDuration(processorProps.getMaxFlushDuration())
                .maxConcurrentTenants(processorProps.getMaxConcurrentTenants())
                .intervalSeconds(processorProps.getIntervalSeconds())
                .tableName(tableName)
                .partitionSizeHours(partitionSizeHours)
                .partitionRetentionHours(partitionRetentionHours)
                .emptyPartitionGracePeriodHours(emptyPartitionGracePeriodHours)
                .partitionDropTimeoutSeconds(partitionDropTimeoutSeconds)
                .build();
    }

    @Bean
    @ConditionalOnMissingBean(ProducerRegistry.class)
    public ProducerRegistry producerRegistry(
            EventsApi eventsApi,
            @Value("${spring.application.name:#{null}}") String applicationName) {
        // When spring.application.name is unset, the #{null} default passes null as the client
        // name rather than an empty string.
        log.info("Creating shared ProducerRegistry with client name: {}", applicationName);
        return new DefaultProducerRegistry(eventsApi, applicationName);
    }

    /**
     * Outbox operator for outbox processing.
     * Only created when an outbox bridge is available (see {@link OutboxBridgeAvailableCondition}).
     * In single-tenant mode the outbox schema is initialized here.
     */
    @Bean
    @Conditional(OutboxBridgeAvailableCondition.class)
    @ConditionalOnMissingBean(OutboxOperator.class)
    public OutboxOperator outboxOperator(EventsApi eventsApi,
                                         OutboxOperatorConfig config,
                                         ProducerRegistry producerRegistry,
                                         OutboxAppBridgeProvider bridgeProvider,
                                         @Value("${jfrog.eventing.outbox.multi-tenant.enabled:false}") boolean mtEnabled,
                                         @Value("${jfrog.eventing.outbox.processor.min-compress-size:524288}") long minCompressSize) {
        log.info("Creating OutboxOperator batchSize={} minCompressSize={}", config.getBatchSize(), minCompressSize);
        // The minimum compression size is set on the operator after it is constructed, and before
        // it is returned or its schema is initialized.
        OutboxOperator operator = new OutboxOperator(eventsApi, config, producerRegistry, bridgeProvider);
        operator.setMinCompressSize(minCompressSize);
        // The multi-tenant flag defaults to false, so schema setup runs here unless that property
        // is set to true; in multi-tenant mode the bean is returned without any schema call.
        if (!mtEnabled) {
            operator.initializeSchema(null);
        } else {
            log.info("Multi-tenant mode enabled — skipping single-tenant schema initialization. " +
                    "The hosting application must initialize the outbox schema per tenant at onboarding time.");
        }
        return operator;
    }

    // This bean has no ConditionalOnMissingBean, so it is always registered when a bridge is
    // available. Because it needs the OutboxOperator, that operator is created first.
    @Bean
    @Conditional(OutboxBridgeAvailableCondition.class)
    public OutboxJobAnnotationValidator outboxJobAnnotationValidator(
            ApplicationContext applicationContext,
            OutboxConfigurationProperties outboxProps,
            OutboxOperator outboxOperator,
            OutboxAppBridgeProvider bridgeProvider) {
        // DISABLED only changes the log message here; the validator still receives the mode and
        // decides on its own what to check.
        var mode = outboxProps.getJobValidationMode();
        if (mode == OutboxJobValidationMode.DISABLED) {
            log.info("Outbox job annotation validation is disabled");
        } else {
            log.info("Outbox job annotation validation enabled in {} mode", mode);
        }
        return new OutboxJobAnnotationValidator(
                applicationContext, mode, outboxOperator, bridgeProvider);
    }

}
