/*
 * Holds named configuration components in insertion order and resolves them by name, by type or by
 * annotation. Besides plain registration, it derives new entries: groupComponent registers a
 * combined component under a bracketed list of names, and componentToArray splits a collection
 * component into indexed children that are registered too. fixedComponents swaps the tunable
 * components for fixed ones and records that it did so. Looking up an unknown name fails with
 * IllegalConfigurationException instead of returning null.
 */
package com.dorsadex.vds.nlp.model.configuration;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.vds.nlp.model.configuration.component.ConfigurationComponent;
import com.dorsadex.vds.nlp.model.configuration.component.DefaultComponent;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoParameters;
import com.dorsadex.vds.sdk.api.hpo.ParameterSpace;
import com.dorsadex.vds.sdk.api.hypermodel.Component;
import com.dorsadex.vds.sdk.api.hypermodel.ComponentRegistry;
import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultComponentRegistry implements ComponentRegistry {

    private final static Logger logger = LoggerFactory.getLogger(DefaultComponentRegistry.class);
    /**
     * Builds child names from the parent name and an index; for example, tokenizers and 0 give
     * tokenizers[0].
     */
    private static final String INTERNAL_COMPONENT_PATTERN_NAME = "%s[%s]";

    /**
     * LinkedHashMap keeps declaration order, so type lookups return components in the order they
     * were added; adding under an existing name replaces the old entry in its original position.
     */
    private Map<String, DefaultComponent> components;
    private boolean fixedConfigApplied;

    public DefaultComponentRegistry() {
        this.components = new LinkedHashMap<>();
        this.fixedConfigApplied = false;
    }

    @Override
    public DefaultComponent getComponent(String componentName) {
        DefaultComponent configurationComponent = components.get(componentName);
        if (configurationComponent == null) {
            throw new IllegalConfigurationException(String.format("Undefined named entity %s.", componentName));
        }
        return configurationComponent;
    }

    /**
     * Matches on assignability, so asking for a supertype such as Object returns every component.
     */
    public Collection<Component> getComponents(Class<?> type) {
        return components.values().stream()
                .filter(c -> type.isAssignableFrom(c.getType()))
                .collect(Collectors.toList());
    }

    public void addComponents(Map<String, DefaultComponent> declaredComponents) {
        components.putAll(declaredComponents);
    }

    public void addComponent(String componentName, DefaultComponent component) {
        components.put(componentName, component);
    }

    public void removeComponent(String componentName) {
        components.remove(componentName);
    }

    /**
     * isAssignableFrom is called on the component's type, so a component is dropped when its type
     * is ParameterSpace, HpoParameters, AutoMLDocumentParser or any supertype of them, Object
     * included; the fixed components are then added and may overwrite same-named survivors.
     */
    public void fixedComponents(Map<String, ? extends DefaultComponent> fixedComponents) {
        // remove tunable entities from the declared ones
        components.values().removeIf(e -> e.getType().isAssignableFrom(ParameterSpace.class) ||
                e.getType().isAssignableFrom(HpoParameters.class) ||
                e.getType().isAssignableFrom(AutoMLDocumentParser.class));
        components.putAll(fixedComponents);

        // Set here only and never cleared by this class.
        fixedConfigApplied = true;
    }

    public Component groupComponent(String... names) {
        List<Object> groupComponents = new ArrayList<>();
        Class<?> type = null;
        // Types are compared by identity, so a subclass counts as a mismatch; on the first
        // mismatch the group type becomes Object and the loop stops, leaving that child's data and
        // all later ones out of the group.
        for (String name : names) {
            DefaultComponent component = getComponent(name);
            if (type == null) {
                type = component.getType();
            } else if (type != component.getType()) {
                logger.warn("Group component {} contains a child components with different types : {} and {}",
                        name, type.getSimpleName(), component.getType().getSimpleName());
                type = Object.class;
                break;
            }
            groupComponents.add(component.getComponentData());
        }

        // For names a and b the group is registered as [a,b], replacing any earlier group built
        // from the same names; with no names it is registered as [] with a null type and an empty
        // list.
        String name = Stream.of(names).collect(Collectors.joining(",", "[", "]"));
        DefaultComponent component = new DefaultComponent(name, groupComponents, type);
        components.put(name, component);
        return component;
    }

    public Component[] componentToArray(String componentName) {
        DefaultComponent configurationComponent = getComponent(componentName);
        Object componentDataResult = configurationComponent.getComponentData();

        Component[] internalComponents;

        // check is it collection or not
        if (componentDataResult instanceof Collection) {

            // A collection is split into one child per element, each carrying the parent's type
            // and registered under its indexed name, so a later lookup of tokenizers[1] succeeds;
            // an empty collection yields an empty array.
            Collection<Object> internalComponentResults = (Collection<Object>) componentDataResult;
            internalComponents = new DefaultComponent[internalComponentResults.size()];

            // transform objects to components
            int i = 0;
            for (Object internalComponentResult : internalComponentResults) {
                // named internal components
                String internalComponentName = String.format(INTERNAL_COMPONENT_PATTERN_NAME, componentName, i);
                DefaultComponent internalComponent = new DefaultComponent(internalComponentName,
                        internalComponentResult, configurationComponent.getType());
                internalComponents[i++] = internalComponent;
                components.put(internalComponentName, internalComponent);
            }
        } else {
            // return configurationComponent if there is no collection
            internalComponents = new DefaultComponent[1];
            // Any other data, null included, is returned as the original component itself, and
            // nothing new is registered.
            internalComponents[0] = configurationComponent;
        }

        return internalComponents;
    }

    public <T extends Annotation> Map<String, T> findAllComponentsWithAnnotation(Class<T> annotationType) {
        Map<String, T> resultComponents = new HashMap<>();

        // Only ConfigurationComponent entries can carry annotations; the HashMap result does not
        // keep the registry's order.
        components.forEach((key, value) -> {
            if (value instanceof ConfigurationComponent) {
                T annotation = ((ConfigurationComponent) value).getAnnotation(annotationType);
                if (annotation != null) {
                    resultComponents.put(key, annotation);
                }
            }
        });

        return resultComponents;
    }

    /**
     * As findAllComponentsWithAnnotation, keeping only the components whose type (the element type
     * of a collection component) is the given type or a subtype of it.
     */
    public <T extends Annotation> Map<String, T> findAllComponentsWithAnnotationAndType(Class<T> annotationType, Class<?> type) {
        Map<String, T> resultComponents = findAllComponentsWithAnnotation(annotationType);
        // Filters the newly built result map, so the registry itself is not changed.
        resultComponents.keySet().removeIf(key -> !type.isAssignableFrom(components.get(key).getType()));
        return resultComponents;
    }

    /**
     * Indexes whether a configuration instance was previously built
     * with a fixed-mode configuration json
     */
    public boolean isFixedConfigApplied() {
        return fixedConfigApplied;
    }

    /**
     * Create a ComponentLookup instance to provide delegated access to those named components.
     */
    public ComponentLookup getLookup() {
        // A new ComponentLookup wrapping this registry is created on each call.
        return new ComponentLookup(this);
    }

}
