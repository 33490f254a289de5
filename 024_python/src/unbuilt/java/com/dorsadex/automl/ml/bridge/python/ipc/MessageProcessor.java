/*
 * Sends one request to the child process and waits for its one reply. Each message travels as a
 * line of four slash-separated fields: uid, message type, codec code and data. Calls are
 * synchronized so each reply stays paired with the request that produced it.
 */
package com.dorsadex.automl.ml.bridge.python.ipc;

import com.dorsadex.automl.ml.bridge.python.ipc.codec.CodecType;
import com.dorsadex.automl.ml.bridge.python.ipc.transport.StdTransport;

import java.io.IOException;

public class MessageProcessor {
    private static final String DELIMITER = "/";
    private StdTransport transport;

    public MessageProcessor(StdTransport transport) {
        this.transport = transport;
    }

    public synchronized Message request(Message message) throws IOException {
        String out = serialize(message);
        transport.write(out);
        String in = transport.read();
        return deserialize(in);
    }

    private static String serialize(Message message) {
        return String.join(
            DELIMITER,
            message.getUid(),
            message.getMessageType(),
            message.getCodecType().getCode(),
            message.getData().toString()
        );
    }

    private static Message deserialize(String line) {
        // The limit of 4 keeps slashes inside the data, so "u/fit/json/{"p":"a/b"}" yields the
        // data {"p":"a/b"}. A line with fewer than four fields throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = line.split(DELIMITER, 4);

        String uid = parts[0];
        String messageType = parts[1];
        // An unknown code gives null here, and the Message constructor turns that into PLAIN.
        CodecType codecType = CodecType.get(parts[2]);
        String data = parts[3];

        return new Message(uid, messageType, codecType, data);
    }
}
