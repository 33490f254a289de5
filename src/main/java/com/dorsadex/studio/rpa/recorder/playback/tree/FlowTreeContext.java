package com.dorsadex.studio.rpa.recorder.playback.tree;

import com.dorsadex.studio.rpa.recorder.playback.Action;
import com.dorsadex.studio.rpa.recorder.playback.settings.RecorderSetting;
import com.dorsadex.studio.rpa.recorder.playback.variables.RecorderVariable;

import java.util.Set;

/**
 * Gives the root action of a flow, its recorder variables and its settings.
 */
public interface FlowTreeContext {
    Action getRootAction();

    Set<RecorderVariable> getVariables();

    Set<RecorderSetting> getSettings();
}
