/*
 * Process-wide singleton cache of loaded Python outcome classifiers keyed by string, so repeated
 * loads of the same model share one instance. While the training flag is set, the cache is
 * bypassed and each request gets a fresh classifier. Cached classifiers live until JVM shutdown,
 * when a hook force-closes each of them.
 */
package com.dorsadex.nlp.uima.python.generic;

import com.google.common.base.Preconditions;

import java.lang.invoke.MethodHandles;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionCacheClassifierService {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private Map<String, GenericPythonOutcomeClassifier> cache = new ConcurrentHashMap<>();
    private final Lock lock = new ReentrantLock();
    /**
     * Flag read by getOrCreate and by GenericPythonOutcomeClassifier.close; while true,
     * classifiers are neither cached nor kept open.
     */
    private boolean isTraining;

    /**
     * The holder idiom creates the instance on the first getInstance call, so the shutdown hook is
     * registered exactly once.
     */
    private static class InstanceHolder {
        public static final ExecutionCacheClassifierService instance = new ExecutionCacheClassifierService();
    }

    public static ExecutionCacheClassifierService getInstance() {
        return InstanceHolder.instance;
    }

    private ExecutionCacheClassifierService(){
        Runtime.getRuntime().addShutdownHook(new Thread(this::closeAll));
    }

    /**
     * A null key or the training flag returns an uncached classifier that the caller owns.
     * Otherwise, holding the lock means that each key calls the supplier at most once, and
     * concurrent callers receive the same instance.
     */
    public GenericPythonOutcomeClassifier getOrCreate(String key, Supplier<GenericPythonOutcomeClassifier> outcomeClassifierSupplier) {
        Preconditions.checkArgument(outcomeClassifierSupplier != null, "Outcome classifier factory is null.");
        if (key == null) {
            logger.warn("Cache key is null");
            return outcomeClassifierSupplier.get();
        }

        if (isTraining) {
            return outcomeClassifierSupplier.get();
        }

        try {
            lock.lock();
            if (!cache.containsKey(key)) {
                GenericPythonOutcomeClassifier classifier = outcomeClassifierSupplier.get();
                // A null from the supplier fails here, before it is put in the map.
                Preconditions.checkNotNull(classifier, "Outcome classifier factory have produced null classifier");
                cache.put(key, classifier);
            }
            return cache.get(key);
        }finally {
            lock.unlock();
        }
    }

    public boolean isTraining() {
        return isTraining;
    }

    public void setTraining(boolean isTraining) {
        this.isTraining = isTraining;
    }


    private void closeAll(){
        logger.info("Clean up cached classifiers: {}", cache.size());
        cache.forEach(ExecutionCacheClassifierService::closeClassifier);
    }

    /**
     * Exceptions are caught per entry, so one failed close does not stop the others from closing
     * during shutdown.
     */
    private static void closeClassifier(String key, GenericPythonOutcomeClassifier classifier){
        try {
            classifier.closeForce();
        }catch (Exception e){
            logger.warn("Failed to close classifier: {}: {}", key, e);
        }

    }
}
