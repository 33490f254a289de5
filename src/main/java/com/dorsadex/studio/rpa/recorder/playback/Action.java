package com.dorsadex.studio.rpa.recorder.playback;

/**
 * One action of a recorder flow; the root action of a flow holds the flow's tree of actions.
 */
public interface Action {
}
