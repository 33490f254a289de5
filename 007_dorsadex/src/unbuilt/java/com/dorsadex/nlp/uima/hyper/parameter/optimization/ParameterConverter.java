/*
 * Turns swept parameter dimensions into optimizer variables and maps chosen variable indices back
 * to configuration values. init walks each named parameter's dimensions: a dimension with one
 * variation becomes a constant, and one with several becomes an integer variable whose indices key
 * into parametersMap, with default values gathered along the way. Subclasses implement convert,
 * look up the chosen parameters in parametersMap and pass them with the constants through
 * mergeParameters, which combines the values for each name in their recorded order. init must run
 * first, since until then the maps are empty and the defaults are null.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.hpo.model.Value;
import com.dorsadex.nlp.uima.api.hpo.model.Variable;
import com.dorsadex.nlp.uima.api.hpo.model.VariableType;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Used for conversion of hyper parameters into experiment configuration
 */
public abstract class ParameterConverter<T> {

    /**
     * Fallback used by getHpoId when no constant was registered under PARAM_HPO_ID.
     */
    public static final Parameter DEFAULT_HPO_ID_PARAM = new Parameter(HpoConstants.DEFAULT_HPO_ID);

    /**
     * Holds the values of single-variation dimensions, keyed by parameter name; one name can hold
     * several, one per dimension.
     */
    private final ListMultimap<String, Parameter> constantParameters = ArrayListMultimap.create();

    /**
     * Keys have the form "name/dim[k]=i" and map index i of variable k to the parameter at
     * position i in that dimension.
     */
    protected final Map<String, Parameter> parametersMap = new HashMap<>();

    /**
     * Insertion-ordered, so variables come back in the order init created them, which is also the
     * order of their [k] suffixes.
     */
    protected final Map<String, Variable> variables = new LinkedHashMap<>();

    /**
     * Stays null unless at least one dimension declares default indexes.
     */
    protected Parameters defaultParameters = null;

    public void init(final ListMultimap<String, Dimension> parameterDimensions) {
        // Counts across all parameter names, so each variable name gets a unique [k] suffix.
        int variableIdx = 0;
        final List<Value> defaultValues = new LinkedList<>();
        boolean hasDefaultParam = false;

        for (final Map.Entry<String, Collection<Dimension>> parameterDimension : parameterDimensions.asMap().entrySet()) {

            final String parameterName = parameterDimension.getKey();

            // Counts every dimension of one parameter name, constant or variable; mergeParameters
            // sorts by it to restore the declared sequence.
            int order = 0;
            for (final Dimension dimension : parameterDimension.getValue()) {
                final List<Parameter> parameterVariations = dimension.getParameters();
                int paramCount = parameterVariations.size();

                // A dimension with exactly one variation leaves nothing to choose, so it is kept
                // as a constant instead of a variable.
                if (paramCount == 1) {
                    // constant value
                    Parameter parameter = parameterVariations.get(0);
                    parameter.setOrder(order);

                    addConstantParameter(parameterName, parameter);
                } else {
                    // create variable
                    String indexedFeatureName = "[" + variableIdx + "]";
                    // Example: parameter "FE" with dimension "FE_1", as the third variable
                    // overall, gives "FE/FE_1[2]".
                    String variableName = parameterName + "/" + dimension.getName() + indexedFeatureName;
                    int variationValue = 0;

                    // Each variation is stored under variableName=index, e.g. "FE/FE_1[2]=0", "=1"
                    // and so on, the same form convert rebuilds from a chosen Value.
                    for (final Parameter parameter : parameterVariations) {
                        parameter.setOrder(order);

                        // add parameter to map
                        parametersMap.put(variableName + "=" + variationValue++, parameter);
                    }

                    // The variable ranges from 0 to paramCount-1, so three variations give min 0
                    // and max 2.
                    final Variable variable = createIntVariable(variableName, paramCount);
                    variables.put(variableName, variable);

                    List<Integer> dimDefaultParamVariations = dimension.getDefaultParameterIndexes();
                    Value defaultValue;
                    // When the dimension names defaults, every listed index becomes a Value, so
                    // one variable can add several defaults; otherwise index 0 is its default.
                    if (dimDefaultParamVariations != null && !dimDefaultParamVariations.isEmpty()) {
                        hasDefaultParam = true;

                        defaultValues.addAll(dimDefaultParamVariations.stream().map(i -> new Value(variable, i)).collect(Collectors.toList()));
                    } else {
                        defaultValue = new Value(variable, 0);
                        defaultValues.add(defaultValue);
                    }

                    variableIdx++;
                }

                order++;
            }
        }
        // Defaults are collected for every variable but are published only if some dimension
        // declared its own.
        if (hasDefaultParam) {
            this.defaultParameters = new Parameters(defaultValues);
        }
    }

    /**
     * Implementations turn an optimizer's chosen values into an ExperimentConfig.
     */
    public abstract ExperimentConfig convert(T parameters);

    public Map<String, Variable> getVariables() {
        return variables;
    }

    public Parameters getDefaultParameters() {
        return defaultParameters;
    }

    protected String getHpoId() {
        // Takes any constant registered under PARAM_HPO_ID and otherwise falls back to
        // DEFAULT_HPO_ID_PARAM; the value is rendered with toString.
        return constantParameters.get(HpoConstants.PARAM_HPO_ID).stream()
                .findAny()
                .orElse(DEFAULT_HPO_ID_PARAM)
                .getValue()
                .toString();
    }

    public Multimap<String, Parameter> getConstantParameters() {
        return constantParameters;
    }

    /**
     * Returns a new map: a name with one parameter keeps its plain value, and a name with several
     * gets a flat list.
     */
    protected Map<String, Object> mergeParameters(final Multimap<String, Parameter> parameters) {
        final Map<String, Object> variables = new HashMap<>();
        for (final Map.Entry<String, Collection<Parameter>> entry : parameters.asMap().entrySet()) {
            final String parameterName = entry.getKey();
            //Apply in same order as added
            entry.getValue().stream()
                    .sorted(Comparator.comparingInt(Parameter::getOrder))
                    .forEach(p -> mergeParameter(variables, parameterName, p));
        }
        return variables;
    }

    private void addConstantParameter(final String parameterName, final Parameter value) {
        constantParameters.put(parameterName, value);
    }

    private void mergeParameter(final Map<String, Object> variables, final String parameterName, final Parameter parameter) {
        // The first value for a name is stored as it is; later ones are merged into a list.
        if (variables.get(parameterName) == null) {
            variables.put(parameterName, parameter.getValue());
        } else {
            // Example: an existing "a" plus "b" gives ["a","b"], and a later "c" gives
            // ["a","b","c"] because the existing list is flattened.
            final Object val = mergeValues(variables.get(parameterName), parameter.getValue());
            variables.put(parameterName, val);
        }

        // Related parameters go into the same result map under their own keys.
        mergeAll(variables, parameter.getRelatedParameters());
    }

    private List<Object> mergeValues(final Object val1, final Object val2) {
        final List<Object> result = new ArrayList<>();
        addValue(result, val1);
        addValue(result, val2);

        return result;
    }

    private static void addValue(final List<Object> result, final Object v) {
        // Null values are dropped, so merging null with "x" gives ["x"].
        if (v == null) {
            return;
        }

        // Collections are spliced in one level deep and are not nested.
        if (v instanceof Collection) {
            final Collection<?> c = (Collection<?>) v;
            result.addAll(c);
        } else {
            result.add(v);
        }
    }

    private void mergeAll(final Map<String, Object> variables1, final Map<String, Object> variables2) {
        for (final Map.Entry<String, Object> entry : variables2.entrySet()) {
            // The related value comes first and any existing value second, and even a single
            // related value becomes a one-element list.
            final Object val = mergeValues(entry.getValue(), variables1.get(entry.getKey()));
            variables1.put(entry.getKey(), val);
        }
    }

    /**
     * Describes an integer choice among paramCount variations, indexed from zero.
     */
    private static Variable createIntVariable(final String name, final int paramCount) {
        final Variable variable = new Variable(name);
        variable.setMin(0);
        variable.setMax(paramCount - 1);
        variable.setSize(1);
        variable.setType(VariableType.INT);
        return variable;
    }
}
