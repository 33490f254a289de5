/*
 * Lazily builds one shared ISaveStatisticsService for the whole process. The first call creates a
 * Spring annotation context, registers the three connection strings and two boolean flags as named
 * beans, adds MlStatisticsConfiguration and refreshes the context. It then fetches the service
 * bean by type. Later calls skip all of this and return the cached service.
 */
package com.dorsadex.ml.statistics.accessor;

import com.dorsadex.ml.statistics.accessor.config.MlStatisticsConfiguration;
import com.dorsadex.ml.statistics.service.ISaveStatisticsService;

import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Provides means to create an instance of {@link ISaveStatisticsService} to save ML data.
 */
public class StatisticsAccessorBuilder {

    /**
     * Each string is the name of the bean that holds the matching value in the Spring context, so
     * renaming a constant renames that bean.
     */
    private static final String NLP_UIMA_TABLEAU_DATA_SOURCE_URL = "nlpUimaTableauDataSourceUrl";
    private static final String NLP_UIMA_TABLEAU_DATA_SOURCE_USERNAME = "nlpUimaTableauDataSourceUsername";
    private static final String NLP_UIMA_TABLEAU_DATA_SOURCE_PASSWORD = "nlpUimaTableauDataSourcePassword";
    private static final String ADVANCED_CALIBRATION_REQUIRED = "advancedCalibrationRequired";
    private static final String LEGACY_STATISTICS_REQUIRED = "legacyStatisticsRequired";
    /**
     * Set once by the first initService call and returned as-is afterwards, even when later calls
     * pass different connection values.
     */
    private static ISaveStatisticsService instance;

    /**
     * Creates the instance of the service in case if it has not been specified yet.
     * @param nlpUimaTableauDataSourceUrl url to the database
     * @param nlpUimaTableauDataSourceUsername username that allows to use the database
     * @param nlpUimaTableauDataSourcePassword password that allows to use the database
     * @return returns the service to save ML statistics.
     */
    public static synchronized ISaveStatisticsService initService(String nlpUimaTableauDataSourceUrl, String nlpUimaTableauDataSourceUsername,
                                                                  String nlpUimaTableauDataSourcePassword) {
        // The method is synchronized on the class, so concurrent first calls still build only one
        // context and one service.
        if (instance == null) {
            AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
            // A null argument leaves that bean unregistered rather than registering a null value
            // (see registerDefinition).
            registerStringDefinition(context, nlpUimaTableauDataSourceUrl, NLP_UIMA_TABLEAU_DATA_SOURCE_URL);
            registerStringDefinition(context, nlpUimaTableauDataSourceUsername, NLP_UIMA_TABLEAU_DATA_SOURCE_USERNAME);
            registerStringDefinition(context, nlpUimaTableauDataSourcePassword, NLP_UIMA_TABLEAU_DATA_SOURCE_PASSWORD);

            // Both flags are always false on this path; callers have no way to set them.
            registerBooleanDefinition(context, false, ADVANCED_CALIBRATION_REQUIRED);
            registerBooleanDefinition(context, false, LEGACY_STATISTICS_REQUIRED);

            // All value beans and the configuration class are registered before refresh, which is
            // when the singletons get created.
            context.register(MlStatisticsConfiguration.class);

            context.refresh();
            // Lookup by type needs exactly one ISaveStatisticsService bean, otherwise Spring
            // throws. The context itself is not kept or closed here.
            instance = context.getBean(ISaveStatisticsService.class);
        }
        return instance;
    }

    private static AnnotationConfigApplicationContext createContext(String nlpUimaTableauDataSourceUrl, String nlpUimaTableauDataSourceUsername,
                                                                    String nlpUimaTableauDataSourcePassword) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        registerStringDefinition(context, nlpUimaTableauDataSourceUrl, NLP_UIMA_TABLEAU_DATA_SOURCE_URL);
        registerStringDefinition(context, nlpUimaTableauDataSourceUsername, NLP_UIMA_TABLEAU_DATA_SOURCE_USERNAME);
        registerStringDefinition(context, nlpUimaTableauDataSourcePassword, NLP_UIMA_TABLEAU_DATA_SOURCE_PASSWORD);

        registerBooleanDefinition(context, false, ADVANCED_CALIBRATION_REQUIRED);
        registerBooleanDefinition(context, false, LEGACY_STATISTICS_REQUIRED);

        context.register(MlStatisticsConfiguration.class);

        context.refresh();
        return context;
    }

    private static void registerStringDefinition(AnnotationConfigApplicationContext context, String value, String beanName) {
        registerDefinition(context, value, beanName, String.class);
    }

    private static void registerBooleanDefinition(AnnotationConfigApplicationContext context, Boolean value, String beanName) {
        registerDefinition(context, value, beanName, Boolean.class);
    }

    /**
     * Describes a bean of type clazz built by passing value to its constructor, e.g. new
     * String(url) or new Boolean(false). A null value returns early, so no bean of that name
     * exists.
     */
    private static void registerDefinition(AnnotationConfigApplicationContext context, Object value, String beanName, Class<?> clazz) {
        if (value == null) {
            return;
        }
        GenericBeanDefinition definition = new GenericBeanDefinition();
        definition.setBeanClass(clazz);
        ConstructorArgumentValues constructorArgumentValues = new ConstructorArgumentValues();
        // A generic argument has no index or declared type, so Spring picks whichever constructor
        // of clazz accepts the value's type.
        constructorArgumentValues.addGenericArgumentValue(value);
        definition.setConstructorArgumentValues(constructorArgumentValues);

        context.registerBeanDefinition(beanName, definition);
    }
}
