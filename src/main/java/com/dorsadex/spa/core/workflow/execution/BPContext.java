/*
 * Declares how variables of a running process are stored and read by namespace and name, with a
 * flag for global ones. It also declares how a namespace's variables are returned as a map and how
 * the whole store is cleared.
 */
package com.dorsadex.spa.core.workflow.execution;

import java.util.Map;

/**
 * Interface for managing variables in context of process execution
 */
public interface BPContext {

    /**
     * Adds new variable to map using provided variable name and namespace
     * @param namespace variable namespace
     * @param varName variable name
     * @param varVal variable value
     * @param global flag to determine whether variable is global
     */
    void addVariable(String namespace, String varName, Object varVal, boolean global);

    /**
     * Fetches variable from map using namespace and variable name
     * @param namespace variable namespace
     * @param varName variable name
     * @param global flag to determine whether variable is global
     * @return variable value
     */
    Object getVariable(String namespace, String varName, boolean global);

    /**
     * Returns the namespace's variables as a name-to-value map; the effect of ignoreTaskNamespace
     * rests with each implementation.
     */
    Map<String, Object> getVariables(String nameSpace, boolean ignoreTaskNamespace);

    /**
     * Clears the map
     */
    void clear();
}
