package com.dorsadex.automl.ml.bridge.python.ipc;

import com.dorsadex.automl.ml.bridge.python.ipc.codec.CodecType;

public class Message {

    private String uid;

    private String messageType;

    private CodecType codecType;

    private Object data;

    /**
     * Defaults to the PLAIN codec and empty-string data.
     */
    public Message(String uid, String messageType) {
        this(uid, messageType, CodecType.PLAIN, "");
    }

    public Message(String uid, String messageType, CodecType codecType) {
        this(uid, messageType, codecType, "");
    }

    /**
     * A null codec type falls back to PLAIN, so getCodecType never returns null. The data is
     * stored as given.
     */
    public Message(String uid, String messageType, CodecType codecType, Object data) {
        if (codecType == null) {
            this.codecType = CodecType.PLAIN;
        } else {
            this.codecType = codecType;
        }

        this.uid = uid;
        this.messageType = messageType;
        this.data = data;
    }

    public String getUid() {
        return uid;
    }

    public String getMessageType() {
        return messageType;
    }

    public CodecType getCodecType() {
        return codecType;
    }

    /**
     * The data as the text sent on the line. Typed String, not a caller-chosen type: as an argument
     * of Preconditions.checkState(..., Object...) a generic result was inferred as Object[] and
     * failed with ClassCastException on every reply.
     */
    public String getData() {
        return data == null ? null : data.toString();
    }
}
