/*
 * Creates an aggregator of a given class through its no-argument constructor, then sets the input
 * and output folders and applies any extra setup before handing the same instance back.
 */
package com.dorsadex.vds.nlp.aggregator;

import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.util.function.Consumer;

public class FeatureFilesAggregatorBuilder<T extends BaseFeatureFilesAggregator> {
    private T instance;

    private FeatureFilesAggregatorBuilder(Class<T> clazz) {
        try {
            // Needs an accessible no-argument constructor; otherwise construction fails with an
            // SdkException naming the class.
            instance = clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new SdkException("Can not build instance:" + clazz.getName(), e);
        }
    }

    public FeatureFilesAggregatorBuilder<T> withInputFolder(File featureFilesFolder) {
        instance.inputFeatureFilesFolder = featureFilesFolder;
        return this;
    }

    public FeatureFilesAggregatorBuilder<T> withOutputFolder(File featureFileFolder) {
        instance.outputFeatureFileFolder = featureFileFolder;
        return this;
    }

    public FeatureFilesAggregatorBuilder<T> with(Consumer<T> consumer) {
        consumer.accept(instance);
        return this;
    }

    /**
     * Each call returns the same instance, so builder calls made afterwards still change an
     * already built aggregator.
     */
    public T build() {
        return instance;
    }

    public static <T extends BaseFeatureFilesAggregator> FeatureFilesAggregatorBuilder<T> builder(Class<T> clazz) {
        return new FeatureFilesAggregatorBuilder<>(clazz);
    }
}
