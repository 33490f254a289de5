/*
 * Minimal view of a flow variable that exposes only its name.
 */
package com.dorsadex.studio.rpa.recorder.playback.variables;

/**
 * A variable declared by a recorder flow.
 */
public interface RecorderVariable {

    String getName();
}
