/*
 * Sends one Message over a StdTransport and reads back one reply. Each is a single line of four
 * slash-joined fields: uid, message type, codec code and data. request is synchronized, so
 * concurrent callers cannot interleave one caller's write with another caller's read.
 */
package com.dorsadex.automl.ml.bridge.python.ipc;

import com.dorsadex.automl.ml.bridge.python.ipc.codec.CodecType;
import com.dorsadex.automl.ml.bridge.python.ipc.transport.StdTransport;

import java.io.IOException;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronous message processor
 */
public class MessageProcessor {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String DELIMITER = "/";

    private StdTransport transport;

    public MessageProcessor(StdTransport transport) {
        this.transport = transport;
    }

    /**
     * If the reply line fails to parse, it is logged in full and the exception is rethrown
     * unchanged.
     */
    public synchronized Message request(Message message) throws IOException {
        transport.write(toLine(message));

        String response = transport.read();
        try {
            return parse(response);
        } catch (Exception e) {
            logger.error("Malformed response message: {}", response);
            throw e;
        }
    }

    private static String toLine(Message message) {
        return String.join(DELIMITER,
                message.getUid(),
                message.getMessageType(),
                message.getCodecType().getCode(),
                message.getData().toString());
    }

    private static Message parse(String line) {
        // The limit of 4 keeps any slashes inside the data field, so "u/ok/json/a/b" parses to
        // data "a/b". A line with fewer than four parts throws ArrayIndexOutOfBoundsException.
        String[] parts = line.split(DELIMITER, 4);

        String uid = parts[0];
        String messageType = parts[1];
        CodecType codecType = CodecType.get(parts[2]);
        String data = parts[3];

        return new Message(uid, messageType, codecType, data);
    }

}
