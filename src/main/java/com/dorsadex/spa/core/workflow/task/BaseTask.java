/*
 * Base for tasks whose fields marked with Parameter are filled from a name-to-value map.
 * initParams looks up each annotated field's key and turns non-String values from JSON text into
 * objects. It binds them with Spring's DataBinder through direct field access, and only then
 * merges the map, with converted values, into params.
 */
package com.dorsadex.spa.core.workflow.task;

import com.dorsadex.spa.core.workflow.exception.WorkflowException;
import com.dorsadex.spa.core.workflow.util.JsonSerializationUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.validation.DataBinder;
import org.springframework.validation.ObjectError;

public abstract class BaseTask implements Task {

    /**
     * Holds every received parameter, keys no field claims included; converted objects replace
     * their JSON text here.
     */
    protected Map<String, Object> params = new HashMap<>();

    public void init(Map<String, Object> params) throws Exception {
        initParams(params);
    }

    public Map<String, Object> getParameters() {
        return params;
    }

    private void initParams(Map<String, Object> params) {
        Map<String, Object> resultParams = new HashMap<>(params);
        MutablePropertyValues values = new MutablePropertyValues();
        try {
            // Searches the class and its superclasses, so inherited annotated fields are filled
            // too.
            List<Field> parameterFields = FieldUtils.getFieldsListWithAnnotation(getClass(), Parameter.class);
            for (Field parameterField : parameterFields) {
                Parameter parameter = parameterField.getAnnotation(Parameter.class);
                final Object parameterValue = params.get(parameter.value());
                // A missing key or null value leaves the field at its default.
                if (parameterValue != null) {
                    Object resultValue = parameterValue;
                    // non-String fields receive their value as a JSON string
                    if (parameterField.getType() != String.class) {
                        // Any failure here, including a value that is not a String, becomes a
                        // WorkflowException.
                        resultValue = JsonSerializationUtil.readObjectFromString((String) parameterValue);
                        resultParams.put(parameter.value(), resultValue);
                    }
                    values.addPropertyValue(parameterField.getName(), resultValue);
                }
            }
        } catch (Exception e) {
            throw new WorkflowException("Errors when initializing " + getClass(), e);
        }

        DataBinder binder = new DataBinder(this);
        binder.initDirectFieldAccess();
        binder.bind(values);

        if (binder.getBindingResult().hasErrors()) {
            StringBuilder errors = new StringBuilder();
            errors.append("Errors when initializing " + getClass());
            final Iterator<ObjectError> errorIterator = binder.getBindingResult().getAllErrors().iterator();
            while (errorIterator.hasNext()) {
                final ObjectError error = errorIterator.next();
                // Always true once the header is in, so each message starts on its own line.
                if (errors.length() > 0) {
                    errors.append("\n");
                }
                errors.append(error.getDefaultMessage());
            }
            throw new IllegalArgumentException(errors.toString());
        }

        // Reached only when binding had no errors, so a failed init leaves params unchanged.
        this.params.putAll(resultParams);
    }
}
