package com.dorsadex.automl.filter;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one executor per key for the whole process.
 */
public class FeaturesFilterExecutorManager {

    private static final String DEFAULT_INSTANCE_KEY = "default";
    private static final Map<String, FeaturesFilterExecutor> executorInstancesMap = new ConcurrentHashMap<>();

    private FeaturesFilterExecutorManager() {
    }

    public static FeaturesFilterExecutor createIfAbsent(String instanceKey, Collection<? extends FeaturesFilter> featuresFilters) {
        // Once a key exists, the filters passed in later calls are ignored.
        return executorInstancesMap.computeIfAbsent(instanceKey, k -> new FeaturesFilterExecutor(featuresFilters));
    }

    public static FeaturesFilterExecutor createIfAbsent(Collection<? extends FeaturesFilter> featuresFilters) {
        return createIfAbsent(DEFAULT_INSTANCE_KEY, featuresFilters);
    }

    public static Set<Long> getFilteredFeatures(String instanceKey) {
        FeaturesFilterExecutor executor = executorInstancesMap.remove(instanceKey);
        if (executor != null) {
            // Stops the executor and removes it from the map, so a later createIfAbsent with this key
            // builds a new executor. An unknown key yields an empty set and starts nothing.
            executor.stop();
            return executor.getFilteredFeatures();
        }
        return Collections.emptySet();
    }

    public static Set<Long> getFilteredFeatures() {
        return getFilteredFeatures(DEFAULT_INSTANCE_KEY);
    }
}
