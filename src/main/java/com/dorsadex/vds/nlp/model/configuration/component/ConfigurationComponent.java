/*
 * Wraps a reflective configuration method as a component. Its type is fixed from the method's
 * return type at construction, while its data comes from running the method through the
 * ExecutionContext the first time it is asked for. Once data exists, either from that run or from
 * setComponentData, the method is not invoked again.
 */
package com.dorsadex.vds.nlp.model.configuration.component;

import com.dorsadex.vds.nlp.model.configuration.ExecutionContext;
import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

public class ConfigurationComponent extends DefaultComponent {

    private Method method;

    private ExecutionContext context;

    private Object configuration;

    /**
     * Set once the data is settled. A null result from the method also counts, so a method
     * returning null is not re-run on every call.
     */
    private boolean methodExecuted = false;

    public ConfigurationComponent(String name, Method method, ExecutionContext context, Object configuration) {
        super(name);

        this.method = method;
        this.configuration = configuration;
        this.context = context;
        // Must follow the assignment of method because detectType reads it. A raw or
        // multi-argument collection return type fails here, at construction.
        detectType();
    }

    @Override
    public Object getComponentData() {
        if (!methodExecuted) {
            componentData = context.executeConfigurationMethod(configuration, method);
            methodExecuted = true;
        }
        return componentData;
    }

    @Override
    public void setComponentData(Object componentData) {
        super.setComponentData(componentData);
        // Marks the data as settled so a later getComponentData keeps this value instead of
        // invoking the method.
        methodExecuted = true;
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    public <T extends Annotation> T getAnnotation(Class<T> annotationType) {
        return method.getAnnotation(annotationType);
    }

    private void detectType() {
        // Collection returns are typed by their element, so List<String> gives String and
        // List<List<Integer>> gives the raw List. Any other return type, arrays included, is used
        // as is.
        if (Collection.class.isAssignableFrom(method.getReturnType())) {
            Type methodType = getGenericType(method.getGenericReturnType());
            if (methodType instanceof Class) {
                type = (Class) methodType;
            } else {
                type = (Class) ((ParameterizedType) methodType).getRawType();
            }
        } else {
            type = method.getReturnType();
        }
    }

    private Type getGenericType(Type type) {
        if (type instanceof ParameterizedType) {
            Type[] typeArguments = ((ParameterizedType) type).getActualTypeArguments();
            if (typeArguments.length != 1) {
                throw new IllegalConfigurationException(String.format("Cannot specify return type for method %s", method));
            }
            return typeArguments[0];
        }
        throw new IllegalConfigurationException(String.format("Named method %s returns raw type collection, cannot specify return type.", method));
    }

}
