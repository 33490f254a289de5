/*
 * Selects the default configuration for a model through a lazily created process-wide singleton.
 * The context's hyperModelClass parameter is loaded by reflection and instantiated, and the model
 * type it reports picks one of the prebuilt configurations held in an immutable map.
 */
package com.dorsadex.vds.nlp.model.configuration;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConfigurationFactory {
    private static final Logger logger = LoggerFactory.getLogger(DefaultConfigurationFactory.class);
    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly constructed
     * factory.
     */
    private static volatile DefaultConfigurationFactory instance;

    /**
     * Built once per factory, so every caller of a given model type shares the same configuration
     * object.
     */
    private final Map<ModelType, DefaultConfiguration> defaultConfigurationMap = new ImmutableMap.Builder<ModelType, DefaultConfiguration>()
            .put(ModelType.IE, new IeDefaultConfiguration())
            .put(ModelType.CLASSIFICATION, new ClassificationDefaultConfiguration())
            .put(ModelType.UNKNOWN, new UnknownDefaultConfiguration())
            .put(ModelType.IMAGE_PROCESSING, new ImageProcessingDefaultConfiguration())
            .put(ModelType.CLUSTERING, new UnknownDefaultConfiguration())
            .build();

    private DefaultConfigurationFactory() {

    }

    public static DefaultConfigurationFactory getInstance() {
        if (instance == null) {
            synchronized (DefaultConfigurationFactory.class) {
                if (instance == null) {
                    instance = new DefaultConfigurationFactory();
                }
            }
        }

        return instance;
    }

    public DefaultConfiguration getDefaultConfiguration(ConfigurationContext context) {
        ModelType modelType = ModelType.UNKNOWN;
        String hyperModelClass = null;
        try {
            hyperModelClass = (String) context.getParameter("hyperModelClass");
            if (hyperModelClass != null) {
                // Needs a public no-argument constructor; any failure here, such as an unknown
                // class name, a non-String parameter or a class that is not a Hypermodel, is
                // caught and leaves the type as UNKNOWN.
                modelType = ((Hypermodel) Class.forName(hyperModelClass).newInstance()).getType();
            }
        } catch (Exception e) {
            logger.info("Can't initiate type of model '{}'.", hyperModelClass);
        }

        // A model type with no entry in the map yields null.
        return defaultConfigurationMap.get(modelType);
    }
}
