package com.dorsadex.studio.rpa.recorder.playback.settings;

/**
 * A setting declared by a recorder flow.
 */
public interface RecorderSetting {
}
