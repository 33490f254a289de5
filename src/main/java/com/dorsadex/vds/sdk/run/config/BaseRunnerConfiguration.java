/*
 * Abstract base whose protected fields are set by the subclasses' builders and read through
 * getters that return the live objects, not copies.
 */
package com.dorsadex.vds.sdk.run.config;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What every run of a hypermodel is given: its id, the input dir, the fields, the parameters (the
 * caller's own map, which the runners add to) and additional inputs by name.
 */
public abstract class BaseRunnerConfiguration {

    // Runs that set no id (the sensitivity experiments) train under "training": <outputDir>/training/
    protected String id = "training";
    protected Path inputDir;
    /**
     * Fields and parameters start as empty mutable collections, which subclasses may replace, even
     * with null.
     */
    protected List<FieldInfo> fields = new ArrayList<>();
    protected Map<String, Object> parameters = new HashMap<>();
    /**
     * Final and created here, so the resources multimap is never null; it keeps a list of paths
     * per name, so several paths can share one name.
     */
    protected final Multimap<String, Path> resources = ArrayListMultimap.create();

    public String getId() {
        return id;
    }

    public Path getInputDir() {
        return inputDir;
    }

    public List<FieldInfo> getFields() {
        return fields;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public Multimap<String, Path> getResources() {
        return resources;
    }
}
