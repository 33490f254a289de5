/*
 * Resolves a named DataProvider through the component registry and hands out its data. The
 * provider is called on the first get() only, and later calls return the same cached object.
 */
package com.dorsadex.vds.nlp.model.configuration;

import com.google.common.base.Suppliers;
import com.dorsadex.vds.sdk.api.hypermodel.ComponentRegistry;
import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;

import java.util.Optional;
import java.util.function.Supplier;

public class DataLookup<T> {
    private String dataProviderName;
    private ComponentRegistry registry;
    private Supplier<T> memoizedDataSupplier = Suppliers.memoize(this::lookupData); // lazy

    public DataLookup(String dataProviderName, ComponentRegistry registry) {
        this.dataProviderName = dataProviderName;
        this.registry = registry;
    }

    public T get() {
        return memoizedDataSupplier.get();
    }

    private T lookupData() {
        // The registry must be a DefaultComponentRegistry or this cast throws ClassCastException;
        // the (T) cast below is unchecked, so a wrong element type only shows up where the caller
        // uses the value.
        ComponentLookup componentLookup = ((DefaultComponentRegistry) registry).getLookup();
        Optional<DataProvider> dataProvider = componentLookup.find(dataProviderName, DataProvider.class);
        if (dataProvider.isPresent()) {
            return (T) dataProvider.get().get();
        }
        throw new IllegalConfigurationException(String.format("The Data Provider is not found in the Hypermodel configuration. " +
                        "Data Provider's component name: %s", dataProviderName));
    }
}
