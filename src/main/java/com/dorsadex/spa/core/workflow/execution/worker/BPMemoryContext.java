/*
 * Holds the variables of one task attempt in two maps of maps, keyed by namespace and then by
 * name. Every method synchronizes on the instance, so a task thread can write while the executor
 * reads.
 */
package com.dorsadex.spa.core.workflow.execution.worker;

import com.dorsadex.spa.core.workflow.execution.BPContext;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory {@link BPContext}: collects the variables one task sets, so the executor can write
 * them back to the process afterwards. A variable is kept under its namespace ("" when none);
 * local (task-scope) and global (process-scope) variables are kept apart.
 */
public class BPMemoryContext implements BPContext {
    /**
     * Both null and this key select the same inner map.
     */
    private static final String DEFAULT_NAMESPACE = "";

    /**
     * Maps namespace to (name to value). Inner maps are created on first write.
     */
    private final Map<String, Map<String, Object>> localVariables = new HashMap<>();
    private final Map<String, Map<String, Object>> globalVariables = new HashMap<>();

    @Override
    public synchronized void addVariable(String namespace, String varName, Object varVal, boolean global) {
        (global ? globalVariables : localVariables).computeIfAbsent(key(namespace), k -> new HashMap<>()).put(varName, varVal);
    }

    @Override
    public synchronized Object getVariable(String namespace, String varName, boolean global) {
        // An unknown namespace or name gives null. The throwaway empty map avoids creating an
        // entry on a read.
        return (global ? globalVariables : localVariables).getOrDefault(key(namespace), new HashMap<>()).get(varName);
    }

    /**
     * Variables of one namespace: the task-scope (local) ones when ignoreTaskNamespace is true, the
     * process-scope (global) ones otherwise. The returned map is a copy.
     */
    @Override
    public synchronized Map<String, Object> getVariables(String nameSpace, boolean ignoreTaskNamespace) {
        // Example: after addVariable(null, "a", 1, false), getVariables(null, true) returns {a=1}.
        return new HashMap<>((ignoreTaskNamespace ? localVariables : globalVariables).getOrDefault(key(nameSpace), new HashMap<>()));
    }

    @Override
    public synchronized void clear() {
        localVariables.clear();
        globalVariables.clear();
    }

    private static String key(String namespace) {
        return namespace == null ? DEFAULT_NAMESPACE : namespace;
    }
}
