/*
 * Computes a config-context string for language-model extractors from their dependencies and the
 * experiment configuration, and clones extractors with that context set. For each
 * "param/dimension" dependency, the pipeline-step names configured for the param are intersected
 * with those listed in the matching hypermodel dimension, then sorted, and all results are
 * flattened into one compact string. With no dependencies or no matches, the result falls back to
 * "default". fillConfigContextsIfNotSet swaps in such clones for extractors that lack a context,
 * and getLanguageModelExtractors gathers extractors that are unique by language-model code.
 */
package com.dorsadex.nlp.uima.workflow.languageModel;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.api.component.PipelineStep;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Parameter;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("rawtypes")
public class LanguageModelUtil {

    private static final String DEFAULT_CONTEXT = "default";

    private LanguageModelUtil() {
    }

    @SuppressWarnings("unchecked")
    public static String calculateConfigContext(LanguageModelFE<?> lmfe, Map<String, Object> params) throws Exception {
        return calculateConfigContext(lmfe.getDependencies(), params);
    }

    @SuppressWarnings("unchecked")
    private static String calculateConfigContext(List<String> dependencies, Map<String, Object> params) throws Exception {
        // The hypermodel is built by reflection before the empty check, so a missing or unloadable
        // hyperModelClass fails even when there are no dependencies.
        Hypermodel hypermodel = (Hypermodel) Class.forName((String) params.get("hyperModelClass"))
                .getDeclaredConstructor().newInstance();

        if (CollectionUtils.isEmpty(dependencies)) {
            return DEFAULT_CONTEXT;
        }

        ListMultimap<String, Dimension> dimensionMap = hypermodel.getConfigurationsProvider(params).getDimensions();

        Map<String, Object> config = ModelConfigurationUtils.getExperimentConfiguration(params);
        LinkedListMultimap multimap = LinkedListMultimap.create();

        for (String dependency : dependencies) {
            // Each dependency must have the form paramName/dimensionName; a string without a slash
            // throws ArrayIndexOutOfBoundsException at parts[1].
            String[] parts = dependency.split("/");

            String paramName = parts[0];
            String dimensionName = parts[1];

            // A parameter absent from the experiment configuration adds nothing to the context.
            if (!config.containsKey(paramName)) continue;

            Object cfgValue = config.get(paramName);
            // A single configured value is wrapped so both shapes are handled alike; only
            // PipelineStep values contribute names.
            List<Object> values = cfgValue instanceof List ? (List<Object>) cfgValue : Arrays.asList(cfgValue);
            List<String> stepNames = values.stream()
                    .filter(v -> v instanceof PipelineStep)
                    .map(v -> ((PipelineStep) v).getName())
                    .collect(Collectors.toList());

            List<String> dimensionNames = new ArrayList<>();

            // A ListMultimap returns an empty list for an unknown key, so an unknown param yields
            // no dimension names rather than null.
            List<Dimension> dimensions = dimensionMap.get(paramName);
            List<Dimension> filteredDimensions = dimensions.stream()
                    .filter(d -> d.getName().equals(dimensionName))
                    .collect(Collectors.toList());

            for (Dimension dim : filteredDimensions) {
                for (Parameter param : dim.getParameters()) {
                    Object paramValue = param.getValue();
                    // A parameter value may be one step or a list of steps; any other value is
                    // ignored.
                    if (paramValue instanceof PipelineStep) {
                        dimensionNames.add(((PipelineStep) paramValue).getName());
                    } else if (paramValue instanceof List) {
                        for (Object val : (List<Object>) paramValue) {
                            if (val instanceof PipelineStep) {
                                dimensionNames.add(((PipelineStep) val).getName());
                            }
                        }
                    }
                }
            }

            // Keeps the configured step names that the dimension also lists. Sorting makes the
            // context independent of configuration order.
            List<String> filteredStepNames = ListUtils.intersection(stepNames, dimensionNames);
            Collections.sort(filteredStepNames);

            multimap.putAll(paramName, filteredStepNames);
        }

        // Example: a multimap printing as {fe=[b, a], clf=[x]} becomes "fe[b,a],clf[x]" once
        // braces, equals signs and spaces are removed. An empty multimap prints as {} and becomes
        // blank, which selects the default.
        String configContext = multimap.toString()
                .replaceAll("\\{|\\}|=|\\s+", "")
                .trim();

        return (StringUtils.isNotBlank(configContext))
                ? configContext
                : DEFAULT_CONTEXT;
    }

    @SuppressWarnings("unchecked")
    public static <T extends FeatureExtractor> void fillConfigContextsIfNotSet(Map<String, Object> params, List<T> feList) throws Exception {
        // The loop runs over a copy because the list is modified inside it. Each replaced
        // extractor moves to the end of the list.
        for (T fe : new ArrayList<>(feList)) {
            if (fe instanceof LanguageModelFE) {
                LanguageModelFE<?> lmfe = (LanguageModelFE<?>) fe;
                if (lmfe.getConfigContext() == null) {
                    LanguageModelFE<?> clonedLmFe = cloneLmFeWithContext(lmfe, params);
                    feList.remove(fe);
                    feList.add((T) clonedLmFe);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static LanguageModelFE<Element> cloneLmFeWithContext(LanguageModelFE<?> lmFe, Map<String, Object> params) throws Exception {
        // A JSON round trip gives an independent copy, so the original extractor keeps its null
        // context.
        String json = JsonSerializationUtil.writeObjectToString(lmFe);
        LanguageModelFE<Element> clonedLmFe = (LanguageModelFE<Element>) JsonSerializationUtil.readObjectFromString(json);

        String configContext = LanguageModelUtil.calculateConfigContext(clonedLmFe, params);
        if (configContext != null) {
            clonedLmFe.setConfigContext(configContext);
        }

        return clonedLmFe;
    }

    /**
     * The same clone for the UIMA-form language model extractors.
     */
    public static ILanguageModelFE<?> cloneLmFeWithContext(ILanguageModelFE<?> lmFe, Map<String, Object> params) throws Exception {
        // Uses the same JSON round trip, but passes the dependency list directly to the context
        // calculation.
        ILanguageModelFE<?> clonedLmFe = JsonSerializationUtil.readObjectFromString(JsonSerializationUtil.writeObjectToString(lmFe));

        String configContext = LanguageModelUtil.calculateConfigContext(clonedLmFe.getDependencies(), params);
        if (configContext != null) {
            clonedLmFe.setConfigContext(configContext);
        }

        return clonedLmFe;
    }

    public static Set<LanguageModelFE<Element>> getLanguageModelExtractors(String hyperModelClass, Map<String, Object> params) throws Exception {
        // Extractors with equal language-model codes count as duplicates, so only the first added
        // per code is kept, and iteration follows code order.
        Set<LanguageModelFE<Element>> languageModelFEs = new TreeSet<>(Comparator.comparing(LanguageModelFE::getLanguageModelCode));
        languageModelFEs.addAll(ModelConfigurationUtils.getLanguageModelFEs(hyperModelClass, params));
        return languageModelFEs;
    }
}
