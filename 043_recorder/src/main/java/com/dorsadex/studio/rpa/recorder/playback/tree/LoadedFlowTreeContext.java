package com.dorsadex.studio.rpa.recorder.playback.tree;

import com.google.common.collect.ImmutableSet;
import com.dorsadex.studio.rpa.recorder.playback.Action;
import com.dorsadex.studio.rpa.recorder.playback.variables.RecorderVariable;

import java.util.Set;

public class LoadedFlowTreeContext implements FlowTreeContext {
    private final Action rootAction;
    private final Set<RecorderVariable> variables;

    public LoadedFlowTreeContext(Action rootAction, Set<RecorderVariable> variables) {
        this.rootAction = rootAction;
        this.variables = variables;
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
}
