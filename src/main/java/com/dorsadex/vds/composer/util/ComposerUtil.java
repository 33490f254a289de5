/*
 * Static helpers for composing workflows. They check a configuration's dimensions, build prefixed
 * labels and gather cluster job resource settings. Job settings are collected from
 * @ClusterJobsConfiguration annotations along the composer's class hierarchy and can be overlaid
 * from a parameter map or from hypermodel properties. They can also be flattened back into
 * "cluster.job.<name>.<setting>" keys. The override methods change the given job map in place.
 */
package com.dorsadex.vds.composer.util;

import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Parameter;
import com.dorsadex.nlp.uima.docparser.DocumentParser;
import com.dorsadex.nlp.uima.liblinear.config.LibLinearMLConfig;
import com.dorsadex.nlp.uima.workflow.model.IConfigurationsProvider;
import com.dorsadex.nlp.uima.workflow.task.ClusterJobParams;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.composer.annotation.ClusterJob;
import com.dorsadex.vds.composer.annotation.ClusterJobsConfiguration;
import com.dorsadex.vds.hypermodel.util.HypermodelUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComposerUtil {
    private ComposerUtil() {}

    public static boolean isLiblinearUsedInConfiguration(IConfigurationsProvider configuration) {
        // allMatch on an empty stream is true, so a configuration with no "mlConfig" dimension, or
        // with no parameters in it, counts as LibLinear.
        return configuration.getDimensions().asMap()
                .getOrDefault("mlConfig", Collections.emptyList())
                .stream()
                .map(Dimension::getParameters)
                .flatMap(Collection::stream)
                .map(Parameter::getValue)
                .allMatch(v -> v instanceof LibLinearMLConfig);
    }

    /**
     * The document parser of the configuration: the value of the first parameter of the first
     * "documentParser" dimension (the @Named("documentParser") bean of the hypermodel).
     */
    public static DocumentParser getDocumentParser(IConfigurationsProvider configuration) {
        List<Dimension> dimensions = configuration.getDimensions().get("documentParser");
        // No checks: an absent or empty dimension list, or a dimension without parameters, fails
        // at get(0). A value that is not a DocumentParser throws ClassCastException.
        return (DocumentParser) dimensions.get(0).getParameters().get(0).getValue();
    }

    public static String addPrefix(String baseStr, String prefix) {
        // For example, addPrefix("x", "train") gives "train: x".
        return prefix + ": " + baseStr;
    }

    public static String addPrefixes(String baseStr, String... prefixes) {
        // Prefixes come before the base in the order given, so addPrefixes("x", "a", "b") gives
        // "a: b: x"; with no prefixes the result is baseStr.
        StringBuilder sb = new StringBuilder();
        for (String prefix : prefixes) {
            sb.append(prefix).append(": ");
        }
        sb.append(baseStr);
        return sb.toString();
    }

    /**
     * Settings key prefix of a cluster job: "cluster.job.<job name>.memory", ".cpu" and
     * ".allInOneJob", e.g. "cluster.job.train.root.allInOneJob".
     */
    public static final String CLUSTER_JOB_SETTINGS_PREFIX = "cluster.job.";

    /**
     * Cluster jobs declared by @ClusterJobsConfiguration on the composer's class and its
     * superclasses; a subclass declaration of the same job name wins.
     */
    public static Map<String, ClusterJobParams> getClusterJobParams(Object composer) {
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> cls = composer.getClass(); cls != null; cls = cls.getSuperclass()) {
            // Inserting at index 0 orders the list root first, so Object comes first and the
            // runtime class last. Puts from subclasses therefore overwrite earlier ones. For
            // example, a superclass "train" job with 2048 MB and a subclass "train" job with 4096
            // MB give 4096.
            hierarchy.add(0, cls);
        }
        Map<String, ClusterJobParams> result = new HashMap<>();
        for (Class<?> cls : hierarchy) {
            ClusterJobsConfiguration configuration = cls.getAnnotation(ClusterJobsConfiguration.class);
            if (configuration != null) {
                for (ClusterJob job : configuration.jobs()) {
                    // Two jobs of the same name inside one annotation also resolve to the last
                    // one.
                    result.put(job.name(), new ClusterJobParams(job.memory(), job.cpu(), job.allInOneJob()));
                }
            }
        }
        return result;
    }

    /**
     * The declared cluster jobs as settings, e.g. "cluster.job.train.root.memory" = 4096.
     */
    public static Map<String, Object> getClusterJobParamsAsMap(Object composer) {
        Map<String, Object> result = new HashMap<>();
        // Each job becomes three entries, memory, cpu and allInOneJob, the inverse of the key
        // format parsed by overrideClusterJobSettingsFromParams.
        getClusterJobParams(composer).forEach((name, job) -> {
            result.put(CLUSTER_JOB_SETTINGS_PREFIX + name + ".memory", job.getMemoryMb());
            result.put(CLUSTER_JOB_SETTINGS_PREFIX + name + ".cpu", job.getCpu());
            result.put(CLUSTER_JOB_SETTINGS_PREFIX + name + ".allInOneJob", job.isAllInOneJob());
        });
        return result;
    }

    /**
     * Applies the cluster job settings of the hypermodel properties (hypermodel.yml).
     */
    public static void readClusterJobSettingsFromHmParams(Map<String, ClusterJobParams> clusterJobs) throws IOException {
        // IOException from loading the hypermodel properties is passed to the caller.
        overrideClusterJobSettingsFromParams(clusterJobs, HypermodelUtils.getHypermodelProperties());
    }

    /**
     * Applies "cluster.job.<job name>.memory|cpu|allInOneJob" entries of the given parameters to
     * the jobs of the map; a job not in the map starts from the default settings.
     */
    public static void overrideClusterJobSettingsFromParams(Map<String, ClusterJobParams> clusterJobs, Map<String, Object> params) {
        // A null parameter map leaves the jobs untouched.
        if (params == null) {
            return;
        }
        params.forEach((key, value) -> {
            // The second test requires a non-empty job name after the prefix. The prefix is 12
            // characters, so "cluster.job.memory" (last dot at 11) is skipped, while
            // "cluster.job.x.cpu" (last dot at 13) is accepted.
            if (key.startsWith(CLUSTER_JOB_SETTINGS_PREFIX) && key.lastIndexOf('.') > CLUSTER_JOB_SETTINGS_PREFIX.length()) {
                // Only the last dot separates the setting, so job names may contain dots:
                // "cluster.job.train.root.memory" gives job "train.root" and setting "memory".
                String jobName = key.substring(CLUSTER_JOB_SETTINGS_PREFIX.length(), key.lastIndexOf('.'));
                String setting = key.substring(key.lastIndexOf('.') + 1);
                // A matching key adds a default job even when its setting name is unknown or its
                // value cannot be converted.
                ClusterJobParams job = clusterJobs.computeIfAbsent(jobName, name -> new ClusterJobParams());
                switch (setting) {
                    case "memory":
                        // An unconvertible value yields an empty Optional and leaves the current
                        // memory unchanged; cpu below behaves the same.
                        ParameterConvertionUtils.getAsInteger(value).ifPresent(job::memoryMb);
                        break;
                    case "cpu":
                        ParameterConvertionUtils.getAsDouble(value).ifPresent(job::cpu);
                        break;
                    case "allInOneJob":
                        // The job's current flag is the fallback, so an unreadable value keeps it
                        // as it was.
                        job.allInOneJob(ParameterConvertionUtils.getAsBoolean(value, job.isAllInOneJob()));
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
