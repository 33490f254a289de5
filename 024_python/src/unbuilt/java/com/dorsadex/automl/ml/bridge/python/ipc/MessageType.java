/*
 * String constants for the message-type field of each message; ProcessIPC.stop, for example, sends
 * STOP before it kills the process.
 */
package com.dorsadex.automl.ml.bridge.python.ipc;

public final class MessageType {

    public static final String CLOSE = "close";
    public static final String DATA = "data";
    public static final String FIT = "fit";
    public static final String ERROR = "error";
    public static final String OK = "ok";
    public static final String OPEN = "open";
    public static final String PREDICT = "predict";
    public static final String STOP = "stop";

    private MessageType() {
    }
}
