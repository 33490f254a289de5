/*
 * Looks up a registry component by name and returns its single data object as the requested type.
 * An unknown name gives an empty Optional. A type mismatch, or component data that is not exactly
 * one item, throws IllegalConfigurationException.
 */
package com.dorsadex.vds.nlp.model.configuration;

import com.google.common.collect.Iterables;
import com.dorsadex.vds.nlp.model.configuration.component.DefaultComponent;
import com.dorsadex.vds.sdk.api.hypermodel.ComponentRegistry;
import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;

import java.util.Collection;
import java.util.Optional;

public class ComponentLookup {
    private ComponentRegistry registry;

    /**
     * Package-private, so only code in this package can create a lookup.
     */
    ComponentLookup(ComponentRegistry registry) {
        this.registry = registry;
    }

    public <T> Optional<T> find(String name, Class<T> type) {
        // The registry's components are cast to DefaultComponent; any other implementation throws
        // ClassCastException.
        DefaultComponent component = (DefaultComponent) registry.getComponent(name);
        if (component == null) {
            return Optional.empty();
        }

        // isAssignableFrom accepts subtypes, so asking for a supertype of the component's declared
        // type succeeds.
        if (!type.isAssignableFrom(component.getType())) {
            throw new IllegalConfigurationException(String.format(
                    "Component's type mismatch. Component name: %s. Expected type: %s. Actual type: %s",
                    name, type, component.getType()));
        }

        Collection<Object> componentData = component.getComponentDataAsCollection();
        // Thrown for any size other than one, including an empty collection.
        if (componentData.size() != 1) {
            throw new IllegalConfigurationException(String.format("Found more than one component of type %s.", type));
        }

        // The check above is against the component's declared type; the element itself is cast
        // unchecked.
        return Optional.of((T) Iterables.getOnlyElement(componentData));
    }
}
