package org.jalrenor.eventing.autoconfigure.jfbus;

import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.outbox.annotation.JfbusOutboxJob;
import org.jalrenor.eventing.jfbus.outbox.annotation.OutboxJobType;
import org.jalrenor.eventing.jfbus.outbox.annotation.OutboxJobValidationMode;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Validates at application startup that the host application has declared
 * scheduler beans for all outbox job types that its tenancy requires:
 *
 * <ul>
 *   <li>{@code FLUSH} — always required</li>
 *   <li>{@code MANAGE_PARTITIONS} — required when a tenant's DB backend supports partitioning</li>
 * </ul>
 *
 * <p>Scans all beans and {@code @Bean} factory methods for the declared
 * {@link JfbusOutboxJob} annotations and logs/fails accordingly.
 */
@Slf4j
class OutboxJobAnnotationValidator implements SmartInitializingSingleton {

    private final ApplicationContext applicationContext;
    private final OutboxJobValidationMode mode;
    private final OutboxOperator outboxOperator;
    private final OutboxAppBridgeProvider bridgeProvider;

    OutboxJobAnnotationValidator(ApplicationContext applicationContext,
                                 OutboxJobValidationMode mode,
                                 OutboxOperator outboxOperator,
                                 OutboxAppBridgeProvider bridgeProvider) {
        this.applicationContext = applicationContext;
        this.mode = mode;
        this.outboxOperator = outboxOperator;
        this.bridgeProvider = bridgeProvider;
    }

    /**
     * DISABLED skips the check. FAIL throws on the first missing job type and aborts startup. Any
     * other mode logs one warning per missing type.
     */
    @Override
    public void afterSingletonsInstantiated() {
        if (mode == OutboxJobValidationMode.DISABLED) {
            return;
        }

        Set<OutboxJobType> declared = scanDeclaredJobTypes();
        Set<OutboxJobType> required = determineRequiredJobTypes();

        for (OutboxJobType jobType : required) {
            if (!declared.contains(jobType)) {
                String message = buildMissingJobMessage(jobType);
                if (mode == OutboxJobValidationMode.FAIL) {
                    throw new IllegalStateException(message);
                }
                log.warn(message);
            }
        }

        // The success line appears only when no required type was missing.
        if (declared.containsAll(required)) {
            log.info("Outbox job validation passed — all required job annotations are present: {}", required);
        }
    }

    /**
     * Scans all beans (class-level and @Bean factory methods) for
     * {@link JfbusOutboxJob} annotations and collects the declared job types.
     */
    private Set<OutboxJobType> scanDeclaredJobTypes() {
        Set<OutboxJobType> found = EnumSet.noneOf(OutboxJobType.class);
        ConfigurableListableBeanFactory beanFactory =
                (ConfigurableListableBeanFactory) applicationContext.getAutowireCapableBeanFactory();

        // getBean on every definition name also instantiates lazy beans and creates prototype
        // instances. Beans that fail to be created are skipped instead of failing validation.
        for (String beanName : applicationContext.getBeanDefinitionNames()) {
            Object bean;
            try {
                bean = applicationContext.getBean(beanName);
            } catch (Exception e) {
                continue;
            }

            // Check class-level annotation, on the user class rather than a CGLIB subclass
            JfbusOutboxJob classAnnotation = ClassUtils.getUserClass(bean).getAnnotation(JfbusOutboxJob.class);
            if (classAnnotation != null) {
                found.add(classAnnotation.value());
            }

            // Check @Bean factory methods
            BeanDefinition beanDef = beanFactory.getBeanDefinition(beanName);
            String factoryMethodName = beanDef.getFactoryMethodName();
            String factoryBeanName = beanDef.getFactoryBeanName();

            // Only instance factory methods are covered. Static @Bean methods have no factory bean
            // name, so only a class-level annotation on their result counts.
            if (factoryMethodName != null && factoryBeanName != null) {
                try {
                    Object factoryBean = applicationContext.getBean(factoryBeanName);
                    // Matches by name, so every overload with that name is checked. The user class,
                    // not a CGLIB subclass whose overrides carry no annotations, and its declared
                    // methods of any visibility, as @Bean methods need not be public.
                    for (Method method : ReflectionUtils.getAllDeclaredMethods(ClassUtils.getUserClass(factoryBean))) {
                        if (method.getName().equals(factoryMethodName)) {
                            JfbusOutboxJob methodAnnotation = method.getAnnotation(JfbusOutboxJob.class);
                            if (methodAnnotation != null) {
                                found.add(methodAnnotation.value());
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Factory bean not available
                }
            }
        }

        return found;
    }

    /**
     * Determines the set of outbox job types this application's tenancy requires.
     *
     * <ul>
     *   <li>{@code FLUSH} is always required.</li>
     *   <li>{@code MANAGE_PARTITIONS} is required if any tenant's DB backend supports partitioning.</li>
     * </ul>
     */
    private Set<OutboxJobType> determineRequiredJobTypes() {
        // EnumSet.of returns a mutable set, so MANAGE_PARTITIONS can be added below.
        Set<OutboxJobType> required = EnumSet.of(OutboxJobType.FLUSH);

        if (isPartitioningRequired()) {
            required.add(OutboxJobType.MANAGE_PARTITIONS);
        }

        return required;
    }

    /**
     * Stops at the first tenant whose data accessor supports partitioning. Any exception is
     * treated as "not required", including a null provider or operator. In that case only FLUSH is
     * checked.
     */
    private boolean isPartitioningRequired() {
        try {
            for (String tenantId : bridgeProvider.getAllTenants()) {
                if (outboxOperator.getDataAccessor(tenantId).isPartitioningSupported()) {
                    return true;
                }
            }
        } catch (Exception e) {
            // If we can't determine, assume not required
            log.debug("Could not determine partitioning support, assuming not required: {}", e.getMessage());
        }
        return false;
    }

    /**
     * For MANAGE_PARTITIONS the example method is named outboxManagePartitionsLifecycle.
     */
    private String buildMissingJobMessage(OutboxJobType jobType) {
        String annotation = "@JfbusOutboxJob(OutboxJobType." + jobType.name() + ")";
        return "Outbox job validation: no bean or @Bean method annotated with " + annotation + " found. "
                + "The host application must declare a scheduler job for " + jobType.name() + ". "
                + "Example:\n\n"
                + "  " + annotation + "\n"
                + "  @Bean\n"
                + "  public SmartLifecycle outbox" + capitalize(jobType) + "Lifecycle(...) { ... }\n\n"
                + "Set jfrog.eventing.outbox.job-validation-mode=disabled to suppress this check.";
    }

    /**
     * Example: MANAGE_PARTITIONS gives "ManagePartitions" and FLUSH gives "Flush".
     */
    private String capitalize(OutboxJobType jobType) {
        String name = jobType.name().toLowerCase();
        // Convert SNAKE_CASE to PascalCase: manage_partitions -> ManagePartitions
        String[] parts = name.split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }
}
