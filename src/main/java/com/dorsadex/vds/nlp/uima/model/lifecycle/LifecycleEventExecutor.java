/*
 * Runs the lifecycle methods that pipeline components mark with OnInit, OnDocumentStart,
 * OnDocumentComplete or OnDestroy, and reads class-level annotations for dependencies, produced
 * element types, feature names and indexes. Every execute overload ends in invokeLifecycleMethod,
 * which finds the annotated method through a per-class cache, matches the supplied values to its
 * parameters by type and invokes it, wrapping failures in SdkException. Feature extractor
 * overloads go through invokeLifecycle so that a composite's children run before it. Task
 * initialization first copies Parameter values onto the task's fields with Spring's DataBinder. A
 * single shared instance comes from getInstance.
 */
package com.dorsadex.vds.nlp.uima.model.lifecycle;

import com.dorsadex.nlp.uima.fe.context.operation.Operation;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.nlp.fe.CompositeFeatureExtractor;
import com.dorsadex.vds.nlp.processor.AutoMLDocumentProcessor;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;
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
import java.util.Collection;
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
     * Per-class record of lifecycle methods, filled lazily on first use and never cleared.
     */
    private Map<Class<?>, LifecycleMethods> lifecycleMethodsCache;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile LifecycleEventExecutor instance;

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
        this.lifecycleMethodsCache = new ConcurrentHashMap<>();
    }

    /**
     * The three values become positional arguments, so an OnInit method receives each one only if
     * it declares a parameter of matching type; see buildArguments.
     */
    public void executeInit(List<? extends FeatureExtractor> featureExtractors, Map<String, Object> parameters, CacheBuilder cacheBuilder, Class<? extends Element> elementType) {
        featureExtractors.forEach(fe ->
                invokeLifecycle(fe, OnInit.class, parameters, cacheBuilder, elementType)
        );
    }

    public void executeInit(FeatureExtractor featureExtractor, Map<String, Object> parameters, CacheBuilder cacheBuilder, Class<? extends Element> elementType) {
        invokeLifecycle(featureExtractor, OnInit.class, parameters, cacheBuilder, elementType);
    }

    public void executeInit(Annotator annotator, Map<String, Object> parameters) {
        invokeLifecycleMethod(annotator, OnInit.class, parameters);
    }

    public void executeInit(Processor processor, Map<String, Object> parameters) {
        invokeLifecycleMethod(processor, OnInit.class, parameters);
    }

    public void executeInit(AutoMLProcessor processor, Map<String, Object> parameters) {
        invokeLifecycleMethod(processor, OnInit.class, parameters);
    }

    public void executeInit(AutoMLDocumentProcessor processor, Map<String, Object> parameters) {
        invokeLifecycleMethod(processor, OnInit.class, parameters);
    }

    public void executeInit(ExtractionDocumentProcessor processor, Map<String, Object> parameters) {
        invokeLifecycleMethod(processor, OnInit.class, parameters);
    }

    public void executeInit(StatisticsCalculator statisticsCalculator, Map<String, Object> parameters) {
        invokeLifecycleMethod(statisticsCalculator, OnInit.class, parameters);
    }

    /**
     * Fields are bound first. The OnInit method then gets the returned map, in which non-String
     * parameters are already parsed from JSON.
     */
    public void executeInit(final Task task, final Map<String, Object> componentVariables) {
        final Map<String, Object> boundParameters = bindTaskParameters(task, componentVariables);

        invokeLifecycleMethod(task, OnInit.class, boundParameters);
    }

    public void executeInit(Operation<? extends Element, ? extends Element> operation, CacheBuilder cacheBuilder, Class<? extends Element> formClass) {
        invokeLifecycleMethod(operation, OnInit.class, cacheBuilder, formClass);
    }

    public void executeOnDocumentStart(List<FeatureExtractor> featureExtractors, Object... parameters) {
        featureExtractors.forEach(fe ->
                invokeLifecycle(fe, OnDocumentStart.class, parameters)
        );
    }

    public void executeOnDocumentStart(FeatureExtractor featureExtractor, Object... parameters) {
        invokeLifecycle(featureExtractor, OnDocumentStart.class, parameters);
    }

    public void executeOnDocumentComplete(List<? extends FeatureExtractor> featureExtractors, Object... parameters) {
        featureExtractors.forEach(fe ->
                invokeLifecycle(fe, OnDocumentComplete.class, parameters)
        );
    }

    public void executeOnDocumentComplete(FeatureExtractor featureExtractor, Object... parameters) {
        invokeLifecycle(featureExtractor, OnDocumentComplete.class, parameters);
    }

    public void executeDestroy(List<? extends FeatureExtractor> featureExtractors, Object... parameters) {
        featureExtractors.forEach(fe ->
                invokeLifecycle(fe, OnDestroy.class, parameters)
        );
    }

    public void executeDestroy(FeatureExtractor featureExtractor, Object... parameters) {
        invokeLifecycle(featureExtractor, OnDestroy.class, parameters);
    }

    /**
     * Overloads for non-extractor components call invokeLifecycleMethod directly, so no child
     * components are visited.
     */
    public void executeDestroy(StatisticsCalculator statisticsCalculator, Object... parameters) {
        invokeLifecycleMethod(statisticsCalculator, OnDestroy.class, parameters);
    }

    public void executeDestroy(Annotator annotator, Object... parameters) {
        invokeLifecycleMethod(annotator, OnDestroy.class, parameters);
    }

    public void executeDestroy(AutoMLProcessor processor, Object... parameters) {
        invokeLifecycleMethod(processor, OnDestroy.class, parameters);
    }

    public void executeDestroy(Processor processor, Object... parameters) {
        invokeLifecycleMethod(processor, OnDestroy.class, parameters);
    }

    public void executeDestroy(AutoMLDocumentProcessor processor, Object... parameters) {
        invokeLifecycleMethod(processor, OnDestroy.class, parameters);
    }

    public void executeDestroy(ExtractionDocumentProcessor processor, Object... parameters) {
        invokeLifecycleMethod(processor, OnDestroy.class, parameters);
    }

    /**
     * Returns a new mutable set on each call; the set is empty when the class lacks DependsOn.
     */
    public <T> Set<Class<? extends Element>> getDependsOnElementTypes(Class<T> clazz) {
        Set<Class<? extends Element>> dependsOnTypes = new HashSet<>();
        DependsOn declaredAnnotation = clazz.getAnnotation(DependsOn.class);
        if (declaredAnnotation != null) {
            Collections.addAll(dependsOnTypes, declaredAnnotation.value());
        }
        return dependsOnTypes;
    }

    public <T> Set<Class<? extends Element>> getProducesElementTypes(Class<T> clazz) {
        Set<Class<? extends Element>> producesElementTypes = new HashSet<>();
        Produces declaredAnnotation = clazz.getAnnotation(Produces.class);
        if (declaredAnnotation != null) {
            Collections.addAll(producesElementTypes, declaredAnnotation.value());
        }
        return producesElementTypes;
    }

    public <T extends FeatureExtractor<? extends Element>> Optional<String> findQualifiedName(Class<T> clazz) {
        String qualifiedName = null;
        FeatureName declaredAnnotation = clazz.getAnnotation(FeatureName.class);
        if (declaredAnnotation != null) {
            qualifiedName = declaredAnnotation.value();
        }
        return Optional.ofNullable(qualifiedName);
    }

    public <T extends FeatureExtractor<? extends Element>> Set<IndexData> findIndexes(Class<T> featureExtractorClass) {
        return indexesOf(featureExtractorClass);
    }

    /**
     * Reads the annotations of the operation's runtime class, not of its declared type.
     */
    public Set<IndexData> findIndexes(Operation<? extends Element, ? extends Element> operation) {
        return indexesOf(operation.getClass());
    }

    /**
     * Each Index, given alone or repeated inside the Indexes container annotation, becomes one
     * IndexData. Returns an empty set when none is present.
     */
    private static <T> Set<IndexData> indexesOf(Class<T> clazz) {
        Set<IndexData> indexes = new HashSet<>();
        for (Index index : clazz.getAnnotationsByType(Index.class)) {
            indexes.add(new IndexData(index));
        }
        return indexes;
    }

    /**
     * A composite's children run before the composite itself, each with the same arguments.
     * Grandchildren are not reached, because children go straight to invokeLifecycleMethod rather
     * than back through this method.
     */
    private void invokeLifecycle(FeatureExtractor extractor, Class<? extends Annotation> annotationClass, Object... params) {
        if (extractor instanceof CompositeFeatureExtractor) {
            Collection<FeatureExtractor> childExtractors = ((CompositeFeatureExtractor) extractor).getChildrenFeatureExtractors();
            childExtractors.forEach(fe ->
                    invokeLifecycleMethod(fe, annotationClass, params)
            );
        }
        invokeLifecycleMethod(extractor, annotationClass, params);
    }


    /**
     * Zero annotated methods is a silent no-op. More than one raises an SdkException before
     * anything is invoked.
     */
    private void invokeLifecycleMethod(Object object, Class<? extends Annotation> annotationClass, Object... arguments) {
        List<Method> lifecycleMethods = findLifecycleMethods(object.getClass(), annotationClass);
        if (lifecycleMethods.size() > 1) {
            throw new SdkException(String.format("Class %s contains more that one lifecycle method %s", object.getClass().getSimpleName(), annotationClass.getSimpleName()));
        }
        Optional<Method> foundMethod = lifecycleMethods.stream().findFirst();
        if (foundMethod.isPresent()) {
            Method method = foundMethod.get();
            try {
                method.invoke(object, buildArguments(method, arguments));
            } catch (InvocationTargetException e) {
                // The target's own exception becomes the cause, so callers see the component's
                // failure rather than the reflection wrapper.
                throw new SdkException(String.format("Cannot execute lifecycle method: %s, for annotation: %s, with parameters: %s", method, annotationClass, arguments), e.getCause());
            } catch (IllegalAccessException e) {
                throw new SdkException(String.format("Cannot execute lifecycle method: %s, for annotation: %s, with parameters: %s", method, annotationClass, arguments), e);
            }
        }
    }

    /**
     * Builds the parameter map for a task and sets its Parameter-annotated fields, including
     * inherited ones found by FieldUtils. Each field is looked up by the annotation value, not the
     * field name, and a field with no entry keeps its current value. For a non-String field the
     * entry must be a JSON string; it is parsed and the result replaces the entry in the returned
     * copy, while the original map stays unchanged.
     */
    private static Map<String, Object> bindTaskParameters(final Task task, final Map<String, Object> componentParameters) {
        Map<String, Object> newParameters = new HashMap<>(componentParameters);
        MutablePropertyValues properties = new MutablePropertyValues();

        try {
            final List<Field> taskFields = FieldUtils.getFieldsListWithAnnotation(task.getClass(), Parameter.class);
            for (Field taskField : taskFields) {
                final Parameter paramDescriptor = taskField.getAnnotation(Parameter.class);

                final Object objectExtractedFromJson = componentParameters.get(paramDescriptor.value());
                // If the task doesn't contain a certain parameter in the map, keep the parameter value as is.
                if (objectExtractedFromJson != null) {
                    Object convertedObjectFromJson = objectExtractedFromJson;

                    if (taskField.getType() != String.class) {
                        // A non-String value here fails the cast; like a JSON parse failure, it is
                        // wrapped in the SdkException below.
                        convertedObjectFromJson = JsonSerializationUtil.readObjectFromString((String) objectExtractedFromJson);
                        newParameters.put(paramDescriptor.value(), convertedObjectFromJson);
                    }

                    // Properties are named by field. For example, a field threshold annotated
                    // Parameter("thr") takes the value stored under thr.
                    properties.addPropertyValue(taskField.getName(), convertedObjectFromJson);
                }
            }
        } catch (Exception e) {
            throw new SdkException("Errors when initializing " + task.getClass(), e);
        }

        DataBinder binder = new DataBinder(task);
        // Direct field access lets Spring set fields that have no setters, which matches the
        // field-name properties built above.
        binder.initDirectFieldAccess();
        binder.bind(properties);

        // Each binding error message is appended on its own line under the header. Since the
        // header is already in the builder, the separator is always a newline.
        if (binder.getBindingResult().hasErrors()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Errors when initializing " + task.getClass());
            for (ObjectError e : binder.getBindingResult().getAllErrors())
                sb.append((sb.length() > 0 ? "\n" : "") + e.getDefaultMessage());
            throw new IllegalArgumentException(sb.toString());
        }
        return newParameters;
    }

    // Assigns arguments to parameters in order by type; parameters without a match stay null.
    private static Object[] buildArguments(Method method, Object... arguments) {
        // A single greedy left-to-right pass: arguments skipped while searching for one parameter
        // cannot be used by a later one. For example, given (map, cacheBuilder, elementType), an
        // OnInit(Map, Class) method gets map and elementType. An OnInit(Class, Map) method instead
        // scans past map to reach elementType, which leaves its Map parameter null.
        Class<?>[] parameterTypes = method.getParameterTypes();
        Object[] params = new Object[parameterTypes.length];

        int j = 0;
        for (int i = 0; i < parameterTypes.length; i++) {
            // isInstance is false for null arguments and for primitive parameter types, so neither
            // is ever matched.
            while (j < arguments.length && !parameterTypes[i].isInstance(arguments[j])) {
                j++;
            }
            if (j == arguments.length) {
                break;
            } else {
                params[i] = arguments[j++];
            }
        }

        return params;
    }

    /**
     * Two-level lookup: the ConcurrentHashMap gives one LifecycleMethods per class, and the search
     * for one lifecycle type runs under that holder's lock with a re-check. Concurrent first calls
     * therefore scan a class at most once per type.
     */
    private List<Method> findLifecycleMethods(Class<?> clazz, Class<? extends Annotation> annotationClass) {
        LifecycleMethods lifecycleMethods = lifecycleMethodsCache.get(clazz);
        if (lifecycleMethods == null) {
            lifecycleMethods = lifecycleMethodsCache.computeIfAbsent(clazz,
                key -> new LifecycleMethods()
            );
        }

        List<Method> methods = lifecycleMethods.methodsFor(annotationClass);
        if (methods == null) {
            synchronized (lifecycleMethods) {
                methods = lifecycleMethods.methodsFor(annotationClass);
                if (methods == null) {
                    // An empty list is stored too, so classes without the method are not
                    // rescanned.
                    methods = findMethodsWithAnnotation(clazz, annotationClass);
                    lifecycleMethods.setMethods(methods, annotationClass);
                }
            }
        }
        return methods;
    }

    /**
     * Walks up from the given class and stops at the nearest class where MethodUtils reports any
     * method with the annotation. Annotated methods further up are not added once one is found.
     */
    private static List<Method> findMethodsWithAnnotation(Class<?> clazz, Class<? extends Annotation> annotationClass) {
        List<Method> methods = null;
        Class<?> currentClass = clazz;
        while (currentClass != Object.class && methods == null) {
            List<Method> methodsListWithAnnotation = MethodUtils.getMethodsListWithAnnotation(currentClass, annotationClass);
            if (!CollectionUtils.isEmpty(methodsListWithAnnotation)) {
                methods = MethodUtils.getMethodsListWithAnnotation(currentClass, annotationClass);
            }
            currentClass = currentClass.getSuperclass();
        }
        if (methods == null) {
            // Callers get an empty list rather than null, which findLifecycleMethods relies on to
            // cache the result.
            methods = Collections.emptyList();
        }

        return methods;
    }

    /**
     * Per-class holder. A missing EnumMap key means the type has not been looked up yet; an empty
     * list means it was looked up and nothing matched.
     */
    private static class LifecycleMethods {

        private EnumMap<LifecycleType, List<Method>> methodsMap;

        private LifecycleMethods() {
            this.methodsMap = new EnumMap<>(LifecycleType.class);
        }

        private List<Method> methodsFor(Class<? extends Annotation> lifecycleAnnotation) {
            return methodsMap.get(LifecycleType.fromAnnotation(lifecycleAnnotation));
        }

        private void setMethods(List<Method> methods, Class<? extends Annotation> lifecycleAnnotation) {
            this.methodsMap.put(LifecycleType.fromAnnotation(lifecycleAnnotation), methods);
        }

    }

    /**
     * Maps each of the four lifecycle annotations to a constant, so LifecycleMethods can key an
     * EnumMap on it.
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

        /**
         * Linear search over the four constants; any other annotation class raises SdkException.
         */
        private static LifecycleType fromAnnotation(Class<? extends Annotation> annotationType) {
            for (LifecycleType type : values()) {
                if (type.annotationType.equals(annotationType)) {
                    return type;
                }
            }

            throw new SdkException(String.format("Cannot specify FeatureExtraction workflow for type: %s", annotationType));
        }
    }
}
