/*
 * getInstance returns one static instance. getOrCreate returns the cached value for a key,
 * building and storing it first if the key is missing. invalidate disposes all entries in
 * insertion order and clears the map. Both methods are synchronized on the instance, so factories
 * and disposers run while holding that lock. The training flag is separate, volatile and not
 * synchronized.
 */
package com.dorsadex.automl.pipeline;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide cache of expensive execution resources (python bridges, loaded classifiers), keyed
 * by a string such as the model folder. Each entry keeps the disposer it was created with;
 * {@link #invalidate()} runs the disposers and empties the cache. The training flag tells the
 * cached resources whether they are used for training (closed after use) or execution (kept open).
 */
public class ExecutionCacheService {

    private static final Logger logger = LoggerFactory.getLogger(ExecutionCacheService.class);

    private static final ExecutionCacheService INSTANCE = new ExecutionCacheService();

    private final Map<String, Entry<?>> cache = new LinkedHashMap<>();
    private volatile boolean training;

    public static ExecutionCacheService getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getOrCreate(String key, Supplier<T> factory, Consumer<T> disposer) {
        Entry<?> entry = cache.get(key);
        // The factory runs only for a missing key, and if it throws, nothing is stored. For an
        // existing key the new factory and disposer are ignored, and a stored null value is
        // returned as is without rebuilding.
        if (entry == null) {
            entry = new Entry<>(factory.get(), disposer);
            cache.put(key, entry);
        }
        // Unchecked cast: requesting a key as a different type than it was created with fails with
        // ClassCastException in the caller.
        return (T) entry.value;
    }

    public boolean isTraining() {
        return training;
    }

    public void setTraining(boolean training) {
        this.training = training;
    }

    public synchronized void invalidate() {
        for (Map.Entry<String, Entry<?>> entry : cache.entrySet()) {
            // A failing disposer is logged and skipped so the remaining entries are still
            // disposed, and the cache is cleared either way.
            try {
                entry.getValue().dispose();
            } catch (RuntimeException e) {
                logger.warn("Unable to dispose cached resource {}", entry.getKey(), e);
            }
        }
        cache.clear();
    }

    private static final class Entry<T> {
        private final T value;
        private final Consumer<T> disposer;

        private Entry(T value, Consumer<T> disposer) {
            this.value = value;
            this.disposer = disposer;
        }

        private void dispose() {
            // A null disposer is allowed and means the value needs no cleanup.
            if (disposer != null) {
                disposer.accept(value);
            }
        }
    }
}
