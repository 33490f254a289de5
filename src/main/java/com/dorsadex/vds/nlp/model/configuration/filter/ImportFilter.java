package com.dorsadex.vds.nlp.model.configuration.filter;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Describe an inclusion/exclusion filter for imports.
 */
public class ImportFilter {

    private Class<?>[] componentTypes;

    public ImportFilter(Class<?>... componentTypes) {
        // The array is kept as given, not copied.
        this.componentTypes = componentTypes;
    }

    /**
     * Returns {@code true} if the given type is assignable from any of the filter types;
     * returns {@code valueIfFilterIsNotApplicable} if the filter has no types.
     */
    public boolean isPassed(Class componentType, boolean valueIfFilterIsNotApplicable) {
        if (ArrayUtils.isEmpty(componentTypes)) {
            return valueIfFilterIsNotApplicable;
        }

        for (Class<?> ct : componentTypes) {
            // Passes when a filter type is the given type or a subtype of it; for example, filter
            // type ArrayList passes for List.
            if (componentType.isAssignableFrom(ct)) {
                return true;
            }
        }
        return false;
    }

    public Class<?>[] getComponentTypes() {
        return componentTypes;
    }

    public ImportFilter setComponentTypes(Class<?>... componentTypes) {
        this.componentTypes = componentTypes;
        return this;
    }
}
