/*
 * Checks that an init-extract command fails with SdkException when its IPC request comes back with
 * a message of type "error". The IPC is stubbed, so the reply is fixed.
 */
package com.dorsadex.automl.ml.bridge.python.commands.fe;

import com.dorsadex.automl.ml.bridge.python.ipc.Message;
import com.dorsadex.automl.ml.bridge.python.ipc.ProcessIPC;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.CodecType;
import com.dorsadex.automl.ml.bridge.python.ipc.transport.TransportType;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.util.Collections;

import org.junit.Test;

public class PythonFEInitExtractCommandTest {

    @Test(expected = SdkException.class)
    public void errorReplyFailsTheInit() {
        // request is overridden to answer any message with an "error" reply carrying a
        // module-not-found text, so the command's error handling is all that is exercised.
        ProcessIPC ipc = new ProcessIPC("fe", TransportType.STD, Collections.emptyList()) {
            @Override
            public synchronized Message request(Message message) {
                return new Message("fe", "error", CodecType.PLAIN, "No module named 'missing_fe'");
            }
        };

        PythonFEInitExtractCommand.builder().ipc(ipc).uid("fe").modelName("missing_fe").workingDir("/tmp")
                .build().execute();
    }
}
