/*
 * Builds a Spring context once and hands out its ISaveStatisticsService bean. initService calls
 * createContext, which first registers the three connection strings and two false flags as named
 * beans through registerBean. It then adds MlStatisticsConfiguration and refreshes the context.
 * The service bean is cached in a static field, so every later call returns that same object.
 */
package com.dorsadex.ml.statistics.accessor;

import com.dorsadex.ml.statistics.accessor.config.MlStatisticsConfiguration;
import com.dorsadex.ml.statistics.service.ISaveStatisticsService;

import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Singleton-style builder
 */
public class StatisticsAccessorBuilder {
    private static final String NLP_UIMA_TABLEAU_DATA_SOURCE_URL = "nlpUimaTableauDataSourceUrl";
    private static final String NLP_UIMA_TABLEAU_DATA_SOURCE_USERNAME = "nlpUimaTableauDataSourceUsername";
    private static final String NLP_UIMA_TABLEAU_DATA_SOURCE_PASSWORD = "nlpUimaTableauDataSourcePassword";
    private static final String ADVANCED_CALIBRATION_REQUIRED = "advancedCalibrationRequired";
    private static final String LEGACY_STATISTICS_REQUIRED = "legacyStatisticsRequired";

    /**
     * Stays null until the first successful initService call, then holds the service taken from
     * the context.
     */
    private static ISaveStatisticsService instance;

    /**
     * Synchronized so that two first calls cannot both build a context. Once instance is set, the
     * URL, username and password passed to later calls are ignored.
     */
    public static synchronized ISaveStatisticsService initService(String nlpUimaTableauDataSourceUrl, String nlpUimaTableauDataSourceUsername, String nlpUimaTableauDataSourcePassword) {
        AnnotationConfigApplicationContext context = null;
        if (instance == null) {
            context = createContext(nlpUimaTableauDataSourceUrl,
                    nlpUimaTableauDataSourceUsername,
                    nlpUimaTableauDataSourcePassword
            );
            // The bean is looked up by type, so the refreshed context must hold exactly one
            // ISaveStatisticsService.
            instance = context.getBean(ISaveStatisticsService.class);
        }
        return instance;
    }

    private static AnnotationConfigApplicationContext createContext(String nlpUimaTableauDataSourceUrl, String nlpUimaTableauDataSourceUsername, String nlpUimaTableauDataSourcePassword) {
        AnnotationConfigApplicationContext context = null;

        context = new AnnotationConfigApplicationContext();
        // The bean names match the @Qualifier values in MlStatisticsConfiguration, which lets its
        // autowired fields find these strings.
        registerStringBean(context, nlpUimaTableauDataSourceUrl, NLP_UIMA_TABLEAU_DATA_SOURCE_URL);
        registerStringBean(context, nlpUimaTableauDataSourceUsername, NLP_UIMA_TABLEAU_DATA_SOURCE_USERNAME);
        registerStringBean(context, nlpUimaTableauDataSourcePassword, NLP_UIMA_TABLEAU_DATA_SOURCE_PASSWORD);
        registerBooleanBean(context, false, ADVANCED_CALIBRATION_REQUIRED);
        registerBooleanBean(context, false, LEGACY_STATISTICS_REQUIRED);
        // Registration comes after the value beans and before refresh, so the configuration is
        // processed with them already defined.
        context.register(MlStatisticsConfiguration.class);
        context.refresh();
        return context;
    }

    private static void registerStringBean(AnnotationConfigApplicationContext context, String value, String postfix) {
        registerBean(context, value, postfix, String.class);
    }

    private static void registerBooleanBean(AnnotationConfigApplicationContext context, Boolean value, String postfix) {
        registerBean(context, value, postfix, Boolean.class);
    }

    /**
     * The bean is named by postfix, and Spring creates it by calling a constructor of beanClazz
     * with value as its one argument.
     */
    private static void registerBean(AnnotationConfigApplicationContext context, Object value, String postfix, Class<?> beanClazz) {
        // A null value leaves that name undefined. A required autowired field asking for it then
        // has nothing to inject at refresh.
        if (value == null) {
            return;
        }
        GenericBeanDefinition beanDefinition;
        beanDefinition = new GenericBeanDefinition();
        beanDefinition.setBeanClass(beanClazz);
        ConstructorArgumentValues constructorArgumentValues = new ConstructorArgumentValues();
        constructorArgumentValues.addGenericArgumentValue(value);
        beanDefinition.setConstructorArgumentValues(constructorArgumentValues);
        context.registerBeanDefinition(postfix, beanDefinition);
    }

}
