/*
 * Runs the lifecycle callbacks marked OnInit, OnDocumentStart, OnDocumentComplete and OnDestroy on
 * pipeline components through reflection. It also reads class-level annotations that describe
 * dependencies, produced element types, a feature name and cache indexes. Every execute overload
 * funnels into invokeLifecycle. That method finds the single method carrying the requested
 * annotation through a per-class cache, matches the supplied arguments to its parameter types by
 * order and type, and invokes it. Task initialisation first binds JSON-valued parameters onto the
 * task's annotated fields and then passes the converted map on. One shared instance holds the
 * method cache, so each class is scanned at most once per lifecycle annotation.
 */
package com.dorsadex.vds.nlp.uima.model.lifecycle;

import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.nlp.uima.model.cache.IndexData;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.Task;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.annotation.Produces;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.Index;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;
import com.dorsadex.vds.sdk.api.nlp.statistics.StatisticsCalculator;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.validation.DataBinder;
import org.springframework.validation.ObjectError;

public class LifecycleEventExecutor {

    /**
     * Keyed by the runtime class of every component passed in, not only feature extractors; each
     * value caches the annotated methods found for each lifecycle annotation.
     */
    private Map<Class<?>, LifecycleMethods> featureExtractorMethodsCache = new ConcurrentHashMap<>();

    private static volatile LifecycleEventExecutor instance;

    /**
     * Lazily creates the shared instance with double-checked locking; the volatile field makes the
     * fully constructed object visible to threads that skip the lock.
     */
    public static LifecycleEventExecutor getInstance() {
        if (instance == null) {
            synchronized (LifecycleEventExecutor.class) {
                if (instance == null) {
                    instance = new LifecycleEventExecutor();
                }
            }
        }
        return instance;
    }

    private LifecycleEventExecutor() {
        //singletone
    }

    /**
     * Initialises each extractor in list order. The map, cache builder and element type are
     * offered as candidates, and each OnInit method receives only those its parameter types
     * accept; for example, a parameter of type Class receives the source element type.
     */
    public void executeInit(
            final List<? extends FeatureExtractor> featureExtractors,
            final Map<String, Object> componentVariables,
            final CacheBuilder cacheBuilder,
            final Class<? extends Element> featureExtractorSourceElementType) {

        featureExtractors.forEach(fe -> invokeLifecycle(
                fe,
                OnInit.class,
                componentVariables,
                cacheBuilder,
                featureExtractorSourceElementType));
    }

    public void executeInit(
            final FeatureExtractor featureExtractor,
            final Map<String, Object> componentVariables,
            final CacheBuilder cacheBuilder,
            final Class<? extends Element> featureExtractorSourceElementType) {

        invokeLifecycle(
                featureExtractor,
                OnInit.class,
                componentVariables,
                cacheBuilder,
                featureExtractorSourceElementType);
    }


    public void executeInit(final Annotator annotator, final Map<String, Object> componentVariables) {
        invokeLifecycle(annotator, OnInit.class, componentVariables);
    }

    public void executeInit(final Processor processor, final Map<String, Object> componentVariables) {
        invokeLifecycle(processor, OnInit.class, componentVariables);
    }

    public void executeInit(final StatisticsCalculator statisticsCalculator, final Map<String, Object> componentVariables) {
        invokeLifecycle(statisticsCalculator, OnInit.class, componentVariables);
    }


    /**
     * Binds the annotated task fields before OnInit runs, so the callback sees its fields already
     * set and receives the map with JSON-converted values instead of the raw one.
     */
    public void executeInit(final Task task, final Map<String, Object> componentVariables) {
        final Map<String, Object> boundParameters = bindTaskParameters(task, componentVariables);

        invokeLifecycle(
                task,
                OnInit.class,
                boundParameters);
    }

    public void executeOnDocumentStart(final List<FeatureExtractor> featureExtractors, final Object... arguments) {
        featureExtractors.forEach(
                fe -> invokeLifecycle(
                        fe,
                        OnDocumentStart.class,
                        arguments));
    }

    public void executeOnDocumentStart(final FeatureExtractor featureExtractor, final Object... arguments) {
        invokeLifecycle(
                featureExtractor,
                OnDocumentStart.class,
                arguments);
    }


    public void executeOnDocumentComplete(final List<? extends FeatureExtractor> featureExtractors, final Object... arguments) {
        featureExtractors.forEach(
                fe -> invokeLifecycle(
                        fe,
                        OnDocumentComplete.class,
                        arguments));
    }

    public void executeOnDocumentComplete(final FeatureExtractor featureExtractor, final Object... arguments) {
        invokeLifecycle(
                featureExtractor,
                OnDocumentComplete.class,
                arguments);
    }

    /**
     * An exception thrown by one extractor's OnDestroy propagates out of forEach, so later
     * extractors in the list are not destroyed.
     */
    public void executeDestroy(final List<? extends FeatureExtractor> featureExtractors, final Object... arguments) {
        featureExtractors.forEach(
                fe -> invokeLifecycle(
                        fe,
                        OnDestroy.class,
                        arguments));
    }

    public void executeDestroy(final FeatureExtractor featureExtractor, final Object... arguments) {
        invokeLifecycle(
                featureExtractor,
                OnDestroy.class,
                arguments);
    }

    public void executeDestroy(final StatisticsCalculator statisticsCalculator, final Object... arguments) {
        invokeLifecycle(
                statisticsCalculator,
                OnDestroy.class,
                arguments);
    }

    public void executeDestroy(final Annotator annotator, final Object... arguments) {
        invokeLifecycle(annotator, OnDestroy.class, arguments);
    }

    public void executeDestroy(final Processor processor, final Object... arguments) {
        invokeLifecycle(processor, OnDestroy.class, arguments);
    }

    /**
     * Returns a new mutable set, empty when the class has no DependsOn annotation; duplicate
     * classes in the annotation collapse into one entry.
     */
    public <T> Set<Class<? extends Element>> getDependsOnElementTypes(final Class<T> extractorClass) {
        final Set<Class<? extends Element>> elementTypes = new HashSet<>();
        final DependsOn dependsOn = extractorClass.getAnnotation(DependsOn.class);
        if (dependsOn != null) {
            Collections.addAll(elementTypes, dependsOn.value());
        }
        return elementTypes;
    }

    public <T> Set<Class<? extends Element>> getProducesElementTypes(final Class<T> extractorClass) {
        final Set<Class<? extends Element>> elementTypes = new HashSet<>();
        final Produces produces = extractorClass.getAnnotation(Produces.class);
        if (produces != null) {
            Collections.addAll(elementTypes, produces.value());
        }
        return elementTypes;
    }

    /**
     * Empty when the class carries no FeatureName annotation.
     */
    public <T extends FeatureExtractor<? extends Element>> Optional<String> findQualifiedName(final Class<T> extractorClass) {
        String fqn = null;
        final FeatureName featureName = extractorClass.getAnnotation(FeatureName.class);
        if (featureName != null) {
            fqn = featureName.value();
        }
        return Optional.ofNullable(fqn);
    }

    /**
     * Reads each Index, given alone or repeated inside the Indexes annotation; returns an empty
     * list when none is present.
     */
    public <T extends FeatureExtractor<? extends Element>> List<IndexData> findIndexes(final Class<T> extractorClass) {
        List<IndexData> indexDataList = new ArrayList<>();
        for (Index index : extractorClass.getAnnotationsByType(Index.class)) {
            indexDataList.add(new IndexData(index));
        }
        return indexDataList;
    }

    /**
     * Zero annotated methods makes this a no-op, two or more is an SdkException, and exactly one
     * is invoked. A failure inside the callback is rethrown as SdkException with the callback's
     * own exception as cause, not the reflective wrapper.
     */
    private void invokeLifecycle(final Object obj,
                                 final Class<? extends Annotation> lifecycleType,
                                 final Object... arguments) {

        List<Method> methods = cachedLifecycleMethods(obj.getClass(), lifecycleType);

        if (methods.size() > 1) {
            throw new SdkException(String.format("Class %s contains more that one lifecycle method %s",
                    obj.getClass().getSimpleName(), lifecycleType.getSimpleName()));
        }

        Optional<Method> method = methods.stream().findFirst();
        if (method.isPresent()) {
            Method lifecycleMethod = method.get();
            try {
                lifecycleMethod.invoke(obj, buildArguments(lifecycleMethod, arguments));
            } catch (InvocationTargetException | IllegalAccessException e) {
                String message = String.format(
                        "Cannot execute lifecycle method: %s, for annotation: %s, with parameters: %s",
                        lifecycleMethod, lifecycleType, arguments);

                throw new SdkException(message, e instanceof InvocationTargetException ? e.getCause() : e);
            }
        }
    }

    /**
     * Initializes the parameters of the provided {@code task}.
     *
     * @param task                the task whose {@link Parameter} fields are bound
     * @param componentParameters parameters provided for the task
     * @return a copy of the parameters with non-String field values read from JSON
     */
    private static Map<String, Object> bindTaskParameters(final Task task, final Map<String, Object> componentParameters) {
        // The returned map is a copy, so the caller's map keeps its raw values.
        Map<String, Object> newParameters = new HashMap<>(componentParameters);
        MutablePropertyValues properties = new MutablePropertyValues();

        try {
            // FieldUtils collects annotated fields declared on the task's class and its
            // superclasses, whatever their visibility.
            final List<Field> taskFields = FieldUtils.getFieldsListWithAnnotation(task.getClass(), Parameter.class);
            for (Field taskField : taskFields) {
                final Parameter paramDescriptor = taskField.getAnnotation(Parameter.class);

                // Looked up by the annotation's value, while the binder below targets the Java
                // field name, so the two names may differ.
                final Object objectExtractedFromJson = componentParameters.get(paramDescriptor.value());
                // If the task doesn't contain a certain parameter in the map, keep the parameter value as is.
                if (objectExtractedFromJson != null) {
                    Object convertedObjectFromJson = objectExtractedFromJson;

                    // Non-String fields expect the map value to be a JSON string. Any other value
                    // type fails the cast and, like a parse failure, surfaces as SdkException from
                    // the catch below. Only these converted values replace entries in the returned
                    // map.
                    if (taskField.getType() != String.class) {
                        convertedObjectFromJson = JsonSerializationUtil.readObjectFromString((String) objectExtractedFromJson);
                        newParameters.put(paramDescriptor.value(), convertedObjectFromJson);
                    }

                    properties.addPropertyValue(taskField.getName(), convertedObjectFromJson);
                }
            }
        } catch (Exception e) {
            throw new SdkException("Errors when initializing " + task.getClass(), e);
        }

        // Direct field access writes the fields without needing setters, and type mismatches are
        // recorded as binding errors instead of being thrown.
        DataBinder binder = new DataBinder(task);
        binder.initDirectFieldAccess();
        binder.bind(properties);

        // All binding error messages are joined by newlines after the task's class name into one
        // IllegalArgumentException.
        if (binder.getBindingResult().hasErrors()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Errors when initializing " + task.getClass());
            for (ObjectError e : binder.getBindingResult().getAllErrors())
                sb.append((sb.length() > 0 ? "\n" : "") + e.getDefaultMessage());
            throw new IllegalArgumentException(sb.toString());
        }
        return newParameters;
    }

    /**
     * Matches supplied arguments to parameters greedily in order: for each parameter it skips
     * arguments that are not instances of its type, takes the first one that is, and moves past
     * it. Skipped arguments are never reconsidered, and null arguments never match. For example,
     * parameters (CacheBuilder, Map) with arguments (map, builder, elementType) take builder for
     * the first, then find nothing after it for the Map, which is left null.
     */
    private static Object[] buildArguments(Method method, Object... parameters) {

        Class<?>[] parameterTypes = method.getParameterTypes();
        Object[] convertedParams = new Object[parameterTypes.length];

        int position = 0;
        for(int methodParameterIdx = 0; methodParameterIdx < parameterTypes.length; ++methodParameterIdx) {
            while(position < parameters.length && !parameterTypes[methodParameterIdx]
                    .isInstance(parameters[position])) {
                ++position;
            }

            // When no remaining argument fits, this parameter and every later one stay null.
            if(position == parameters.length) {
                break;
            }

            convertedParams[methodParameterIdx] = parameters[position];
            ++position;
        }

        return convertedParams;
    }

    /**
     * Two-level lookup: computeIfAbsent creates one holder per class, and the holder's own monitor
     * serialises scanning. Concurrent callers for the same class and annotation therefore scan
     * once and then share the stored list.
     */
    private List<Method> cachedLifecycleMethods(Class<?> clazz, Class<? extends Annotation> lifecycleType) {
        LifecycleMethods lifecycleMethods = featureExtractorMethodsCache.get(clazz);
        if (lifecycleMethods == null) {
            lifecycleMethods = featureExtractorMethodsCache.computeIfAbsent(clazz, k -> new LifecycleMethods());
        }

        List<Method> methodList = lifecycleMethods.get(lifecycleType);
        if (methodList == null) {
            synchronized (lifecycleMethods) {
                methodList = lifecycleMethods.get(lifecycleType);
                if (methodList == null) {
                    methodList = scanLifecycleMethods(clazz, lifecycleType);
                    lifecycleMethods.put(methodList, lifecycleType);
                }
            }
        }
        return methodList;
    }

    /**
     * Walks up from the given class and stops at the first class for which MethodUtils reports any
     * method with the annotation; classes above that one are not consulted. An empty list, never
     * null, is returned when no class below Object has one.
     */
    private static List<Method> scanLifecycleMethods(final Class<?> clazz, final Class<? extends Annotation> lifecycleType) {
        List<Method> methodList = null;
        Class<?> searchType = clazz;
        while (searchType != Object.class && methodList == null) {
            List<Method> methods = MethodUtils.getMethodsListWithAnnotation(searchType, lifecycleType);
            if (!CollectionUtils.isEmpty(methods)) {
                methodList = MethodUtils.getMethodsListWithAnnotation(searchType, lifecycleType);
            }
            searchType = searchType.getSuperclass();
        }
        if (methodList == null) {
            methodList = Collections.emptyList();
        }
        return methodList;
    }


    /**
     * Gives each of the four supported lifecycle annotations an enum key for the EnumMap. Any
     * other annotation passed to of throws SdkException, so only these four can be executed.
     */
    private enum LifecycleType {
        INIT(OnInit.class),
        START(OnDocumentStart.class),
        COMPLETE(OnDocumentComplete.class),
        DESTROY(OnDestroy.class);

        private Class<? extends Annotation> annotationType;

        LifecycleType(Class<? extends Annotation> annotationType) {
            this.annotationType = annotationType;
        }

        private static LifecycleType of(Class<? extends Annotation> annotationType) {
            for (LifecycleType type : values()) {
                if (type.annotationType.equals(annotationType)) {
                    return type;
                }
            }
            throw new SdkException(
                    String.format("Cannot specify FeatureExtraction workflow for type: %s",
                            annotationType));
        }
    }

    /**
     * Per-class holder of scanned method lists; null from get means not scanned yet, while an
     * empty list means scanned and none found.
     */
    private static class LifecycleMethods {

        private EnumMap<LifecycleType, List<Method>> methodsMap = new EnumMap<>(LifecycleType.class);

        private List<Method> get(Class<? extends Annotation> lifecycleType) {
            return methodsMap.get(LifecycleType.of(lifecycleType));
        }

        private void put(List<Method> methodList, Class<? extends Annotation> lifecycleType) {
            methodsMap.put(LifecycleType.of(lifecycleType), methodList);
        }
    }

}
