/*
 * Turns per-task lists of sweep dimensions into a hyper-parameter search space, then maps each
 * sampled point back to an experiment configuration. init must run first: it stores single-choice
 * dimensions as constants and, for each multi-choice dimension, creates an integer Variable and
 * stores every choice under "variable=index" in parametersMap. convert looks up the chosen
 * Parameter for each Value, adds the constants, and merges everything per task into one map, plus
 * the input key. The experiment id is an MD5 hex of the input key and the HPO id.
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

import org.apache.commons.codec.digest.DigestUtils;

public class ParameterConverter {

    public static final Parameter DEFAULT_HPO_ID_PARAM = new Parameter("default");
    public static final String PARAM_PARAMETERS_KEY = "parametersKey";

    /**
     * Regex splitting a variable name at '[' or '/', so the text before the first such character
     * is the task name: "ner/window[2]" gives "ner".
     */
    private static final String VARIABLE_NAME_SEPARATOR_PATTERN = "\\[|/";

    /**
     * Insertion-ordered, so getVariables lists variables in the order init created them.
     */
    protected final Map<String, Variable> variables = new LinkedHashMap<>();
    /**
     * Keys look like "ner/window[2]=1"; init fills this map and findParameter reads it.
     */
    protected final Map<String, Parameter> parametersMap = new HashMap<>();

    private final ListMultimap<String, Parameter> constantParameters = ArrayListMultimap.create();

    /**
     * Stays null unless at least one dimension gave explicit default indexes.
     */
    protected Parameters defaultParameters = null;

    /* Create HPO config */
    public void init(ListMultimap<String, Dimension> dims) {
        // i counts multi-choice dimensions across all tasks, so variable names stay unique even
        // when two tasks use the same dimension name.
        int i = 0;

        List<Value> defaultValues = new LinkedList<>();

        boolean hasDefaultValues = false;
        for (Map.Entry<String, Collection<Dimension>> taskEntry : dims.asMap().entrySet()) {
            String taskName = taskEntry.getKey();

            // j is the dimension's position within its task, counting constants too; it becomes
            // each Parameter's order, which mergeParameters sorts by.
            int j = 0;
            for (Dimension dim : taskEntry.getValue()) {
                List<Parameter> parameterList = dim.getParameters();

                int dim_size = parameterList.size();
                // A dimension with one choice has nothing to search, so it is kept as a constant.
                if (dim_size == 1) {
                    Parameter param = parameterList.get(0);
                    param.setOrder(j);
                    addConstant(taskName, param);
                } else {
                    String dim_idx = "[" + i + "]";
                    // Example: task "ner", dimension "window" and i=2 give "ner/window[2]".
                    String variableName = taskName + "/" + dim.getName() + dim_idx;
                    int k = 0;
                    for (Parameter param : parameterList) {
                        param.setOrder(j);
                        parametersMap.put(variableName + "=" + k, param);
                        k++;
                    }
                    Variable variable = createVariable(variableName, dim_size);
                    variables.put(variableName, variable);

                    List<Integer> defaultParameterIndexes = dim.getDefaultParameterIndexes();
                    // With no explicit defaults the first choice (index 0) is the default;
                    // otherwise each listed index adds one Value, so a variable can appear more
                    // than once.
                    if (defaultParameterIndexes == null || defaultParameterIndexes.isEmpty()) {
                        defaultValues.add(new Value(variable, 0));
                    } else {
                        hasDefaultValues = true;
                        defaultValues.addAll(
                                defaultParameterIndexes.stream()
                                        .map(index -> new Value(variable, index))
                                        .collect(Collectors.toList())
                        );
                    }

                    i++;
                }

                j++;
            }
        }

        // Defaults are collected for every variable but published only when some dimension had
        // explicit ones.
        if (hasDefaultValues) {
            defaultParameters = new Parameters(defaultValues);
        }
    }

    public ExperimentConfig convert(Parameters input) {
        ListMultimap<String, Parameter> parameters = ArrayListMultimap.create();
        // Constants go in first, but mergeParameters re-sorts each task's values by order anyway.
        parameters.putAll(getConstantParameters());
        for (int i = 0; i < input.getSize(); i++) {
            Value value = input.get(i);
            String taskName = getVariableBaseName(value);
            // A Value whose "name=index" key init never stored yields a null lookup.
            parameters.put(taskName, findParameter(value));
        }

        Map<String, Object> parametersMap = mergeParameters(parameters);
        // Stored after merging, so it replaces any task named "parametersKey".
        parametersMap.put(PARAM_PARAMETERS_KEY, input.getKey());

        return new ExperimentConfig(hashKey(input), parametersMap);
    }

    public Map<String, Variable> getVariables() {
        return variables;
    }

    public Parameters getDefaultParameters() {
        return defaultParameters;
    }

    protected String getHpoId() {
        // Takes the value of any constant under task "fieldId", or the "default" parameter's value
        // when there is none.
        return getConstantParameters().get("fieldId").stream().findAny().orElse(DEFAULT_HPO_ID_PARAM).getValue().toString();
    }

    public Multimap<String, Parameter> getConstantParameters() {
        return constantParameters;
    }

    /**
     * Per task, parameters are applied in ascending order: the first value is stored as is, later
     * ones turn the entry into a flat list. Example: orders 0 and 1 with values "a" and ["b","c"]
     * give ["a","b","c"]. Each parameter's related parameters are merged into their own keys as
     * well, related value first, then any existing value.
     */
    protected Map<String, Object> mergeParameters(Multimap<String, Parameter> parameters) {
        Map<String, Object> res = new HashMap<>();
        for (Map.Entry<String, Collection<Parameter>> p : parameters.asMap().entrySet()) {
            String taskType = p.getKey();
            p.getValue().stream()
                    .sorted(Comparator.comparingInt(Parameter::getOrder))
                    .forEach(parameter -> {
                        Object myValue = res.get(taskType);
                        if (myValue == null) {
                            res.put(taskType, parameter.getValue());
                        } else {
                            res.put(taskType, mergeValues(res.get(taskType), parameter.getValue()));
                        }

                        Map<String, Object> relatedParameters = parameter.getRelatedParameters();
                        for (Map.Entry<String, Object> relatedParameter : relatedParameters.entrySet()) {
                            // Related keys always end up holding a list, even for one value; nulls
                            // are dropped by addValue.
                            List<Object> adaptedValues = mergeValues(relatedParameter.getValue(), res.get(relatedParameter.getKey()));
                            res.put(relatedParameter.getKey(), adaptedValues);
                        }
                    });
        }
        return res;
    }

    private void addConstant(String taskName, Parameter param) {
        constantParameters.put(taskName, param);
    }

    private void mergeParameter(Map<String, Object> taskParameters, String key, Parameter value) {
        Object myValue = taskParameters.get(key);
        if (myValue == null) {
            taskParameters.put(key, value.getValue());
        } else {
            taskParameters.put(key, mergeValues(taskParameters.get(key), value.getValue()));
        }

        Map<String, Object> relatedParameters = value.getRelatedParameters();
        for (Map.Entry<String, Object> relatedParameter : relatedParameters.entrySet()) {
            List<Object> adaptedValues = mergeValues(relatedParameter.getValue(), taskParameters.get(relatedParameter.getKey()));
            taskParameters.put(relatedParameter.getKey(), adaptedValues);
        }
    }

    /**
     * Flattens one level: collection arguments add their elements, nulls are skipped and other
     * values are added as they are.
     */
    private List<Object> mergeValues(Object... values) {
        List<Object> res = new ArrayList<>();
        for (Object v : values) {
            addValue(res, v);
        }
        return res;
    }

    private static void addValue(List<Object> list, Object value) {
        if (value != null) {
            if (value instanceof Collection) {
                list.addAll((Collection<?>) value);
            } else {
                list.add(value);
            }
        }
    }

    private void mergeAll(Map<String, Object> left, Map<String, Object> right) {
        for (Map.Entry<String, Object> right_e : right.entrySet()) {
            List<Object> values = mergeValues(right_e.getValue(), left.get(right_e.getKey()));
            left.put(right_e.getKey(), values);
        }
    }

    /**
     * One INT variable of size 1 whose value is a choice index from 0 to size-1.
     */
    private static Variable createVariable(String variableName, int size) {
        Variable variable = new Variable(variableName);
        variable.setMin(0);
        variable.setMax(size - 1);
        variable.setSize(1);
        variable.setType(VariableType.INT);
        return variable;
    }

    private Parameter findParameter(Value input) {
        // Rebuilds the "name=index" key that init wrote.
        return parametersMap.get(input.getVariable().getName() + "=" + input.getValue());
    }

    private static String getVariableBaseName(Value value) {
        return value.getVariable().getName().split(VARIABLE_NAME_SEPARATOR_PATTERN)[0];
    }

    private String hashKey(Parameters parameters) {
        // Because the HPO id is part of the input, the same sampled point under two fieldId values
        // gets two different hashes.
        return DigestUtils.md5Hex(parameters.getKey() + getHpoId());
    }

}
