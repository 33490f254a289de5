/*
 * Holds the message type strings that MessageProcessor writes as the second field of each IPC
 * line. These cover command names, ok and error results, and open and stop. The private
 * constructor prevents instantiation.
 */
package com.dorsadex.automl.ml.bridge.python.ipc;

/**
 * Message types
 */
public final class MessageType {

    public static final String CLOSE = "close";
    public static final String INIT_EXTRACT = "init_extract";
    public static final String EXTRACT = "extract";
    public static final String INIT_PREDICT = "init_predict";
    public static final String PREDICT = "predict";
    public static final String FIT = "fit";
    public static final String INIT_PROCESS = "init_process";
    public static final String PROCESS = "process";

    public static final String ERROR = "error";
    public static final String OK = "ok";

    public static final String OPEN = "open";
    public static final String STOP = "stop";

    private MessageType() {
    }

}
