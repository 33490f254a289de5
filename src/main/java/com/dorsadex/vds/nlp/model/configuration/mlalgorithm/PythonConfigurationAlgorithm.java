/*
 * Supplies the Python-specific steps of an ML algorithm configuration: a config object loaded by
 * class name, a fixed normalize-score default, and a training argument list built from the
 * classifier. To build the arguments, the code reads the classifier class's SerializableModel
 * annotation by reflection and creates the serializer class named in its value. It then calls
 * saveToMap on that serializer with the classifier and flattens the resulting map into strings.
 */
package com.dorsadex.vds.nlp.model.configuration.mlalgorithm;

import com.dorsadex.nlp.uima.api.wrapper.BaseMlConfig;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.sdk.api.ml.Classifier;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of ML Algorithm configuration for Python classifiers.
 */
public class PythonConfigurationAlgorithm extends MlConfigurationAlgorithm {
    /**
     * Both classes are resolved by name only when used, so they need to be on the classpath only
     * when createIMlConfig or initTrainingArguments runs.
     */
    private static final String SKLEARN_ML_CONFIG_CLASS_NAME = "com.dorsadex.nlp.uima.sklearn.config.SklearnMLConfig";
    private static final String SERIALIZABLE_MODEL_CLASS_NAME = "com.dorsadex.vds.sdk.api.ml.serialize.SerializableModel";
    private static final boolean DEFAULT_NORMALIZE_SCORE = false;

    private Classifier classifier;

    public PythonConfigurationAlgorithm(Classifier classifier, ConfigurationData configurationData) {
        super(configurationData);
        this.classifier = classifier;
    }

    @Override
    protected BaseMlConfig createIMlConfig() throws IllegalAccessException, ClassNotFoundException, InstantiationException {
        return (BaseMlConfig) Class.forName(SKLEARN_ML_CONFIG_CLASS_NAME).newInstance();
    }

    @Override
    protected boolean getDefaultNormalizeScore() {
        return DEFAULT_NORMALIZE_SCORE;
    }

    @Override
    protected List<String> initTrainingArguments() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException {
        Class<Annotation> annotationClass = getAnnotationClass();
        // If the classifier's class lacks the annotation, this is null and invoking value() on it
        // throws.
        Annotation annotation = classifier.getClass().getAnnotation(annotationClass);
        Method method = annotationClass.getMethod("value");
        Class<?> serializerClass = (Class<?>) method.invoke(annotation);
        Object serializer = serializerClass.newInstance();
        // getMethod needs an exact parameter-type match, so the serializer must declare saveToMap
        // for the classifier's runtime class itself, not for a supertype.
        Method saveToMapMethod = serializerClass.getMethod("saveToMap", classifier.getClass());
        Map<String, Object> parametersMap = (Map<String, Object>) saveToMapMethod.invoke(serializer, classifier);

        // Resulting order is the serializer class name, the model name, then name/value pairs,
        // e.g. {modelName=svm, C=1.0} gives [serializerName, svm, C, 1.0].
        List<String> parametersArgs = new ArrayList<>();
        parametersArgs.add(serializerClass.getName());
        // Removing modelName keeps it out of the pairs below. A missing entry becomes the string
        // "null".
        parametersArgs.add(String.valueOf(parametersMap.remove("modelName")));

        parametersMap.forEach((pname, pvalue) -> {
            parametersArgs.add(pname);
            parametersArgs.add(String.valueOf(pvalue));
        });

        return parametersArgs;
    }

    private Class<Annotation> getAnnotationClass() throws ClassNotFoundException {
        return (Class<Annotation>) Class.forName(SERIALIZABLE_MODEL_CLASS_NAME);
    }
}
