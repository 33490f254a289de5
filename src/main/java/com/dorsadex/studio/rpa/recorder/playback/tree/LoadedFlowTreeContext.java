/*
 * Holds a flow's root action, variables and settings as given at construction, and returns fresh
 * immutable copies of both sets on every read.
 */
package com.dorsadex.studio.rpa.recorder.playback.tree;

import com.google.common.collect.ImmutableSet;
import com.dorsadex.studio.rpa.recorder.playback.Action;
import com.dorsadex.studio.rpa.recorder.playback.settings.RecorderSetting;
import com.dorsadex.studio.rpa.recorder.playback.variables.RecorderVariable;

import java.util.Set;

public class LoadedFlowTreeContext implements FlowTreeContext {
    private final Action rootAction;
    private final Set<RecorderVariable> variables;
    private final Set<RecorderSetting> settings;

    /**
     * Settings default to an empty immutable set when only the root action and variables are
     * known.
     */
    public LoadedFlowTreeContext(Action rootAction, Set<RecorderVariable> variables) {
        this(rootAction, variables, ImmutableSet.of());
    }

    /**
     * Stores the arguments without copying or null checks, so a null set fails only when its
     * getter is called.
     */
    public LoadedFlowTreeContext(Action rootAction, Set<RecorderVariable> variables, Set<RecorderSetting> settings) {
        this.rootAction = rootAction;
        this.variables = variables;
        this.settings = settings;
    }

    @Override
    public Action getRootAction() {
        return rootAction;
    }

    @Override
    public Set<RecorderVariable> getVariables() {
        // Returns a new immutable copy on each call, so callers cannot change the stored set. A
        // null set or a null element throws NullPointerException.
        return ImmutableSet.copyOf(variables);
    }

    @Override
    public Set<RecorderSetting> getSettings() {
        // The copy is taken at read time, so later changes to the caller's set still show here.
        return ImmutableSet.copyOf(settings);
    }
}
