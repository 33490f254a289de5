package com.dorsadex.studio.rpa.recorder.playback.tree;

import com.dorsadex.studio.rpa.recorder.playback.Action;
import com.dorsadex.studio.rpa.recorder.playback.variables.RecorderVariable;

import java.util.Set;

/**
 * Gives the root action of a flow and its recorder variables.
 */
public interface FlowTreeContext {
    Action getRootAction();

    Set<RecorderVariable> getVariables();
}
