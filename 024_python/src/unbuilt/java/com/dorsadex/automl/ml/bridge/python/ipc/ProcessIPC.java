/*
 * Launches an external process from the given command and exchanges request and reply lines with
 * it over its standard input and output. A background thread copies each line of the process's
 * standard error to a dedicated logger. start must run before request or stop, because it creates
 * the message processor they use. stop asks the process to stop, only logs any failure, and then
 * forcibly ends the process.
 */
package com.dorsadex.automl.ml.bridge.python.ipc;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.ml.bridge.python.ipc.transport.StdTransport;
import com.dorsadex.automl.ml.bridge.python.ipc.transport.TransportType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessIPC {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final Logger pythonLogger = LoggerFactory.getLogger("PythonSubprocessLogger");

    private String uid;

    private MessageProcessor messageProcessor;

    private Process process;
    private Thread stderrThread;
    private TransportType transportType;
    private List<String> commandArgs;

    public ProcessIPC(String uid, TransportType transportType, List<String> commandArgs) {
        this.uid = uid;
        this.transportType = transportType;
        this.commandArgs = commandArgs;
    }

    public void start() throws IOException {
        logger.info("Start process IPC: uid: {}. type: {}, args: {}", uid, transportType, commandArgs);

        startProcess(commandArgs);

        // STD is the only transport type. Its transport wraps the running process's streams, so it
        // is built after startProcess.
        Preconditions.checkState(transportType == TransportType.STD, "Unexpected transport type: %s", transportType);
        messageProcessor = new MessageProcessor(new StdTransport(process));
    }

    public synchronized Message request(Message message) throws IOException {
        return messageProcessor.request(message);
    }

    public void stop() throws IOException {
        logger.info("Stop process IPC: uid: {}. type: {}", uid, transportType);
        // A failed stop request is only logged, so the finally block still interrupts the stderr
        // thread and kills the process.
        try {
            messageProcessor.request(new Message(uid, MessageType.STOP));
        } catch (Exception e) {
            logger.warn("Exception on stop IPC: uid: {}, exc: {}", uid, e.getMessage());
        } finally {
            destroyProcess();
        }
    }

    public boolean isAlive() {
        boolean isAlive = process != null && process.isAlive();
        return isAlive;
    }

    private void startProcess(List<String> commandArgs) throws IOException {
        process = new ProcessBuilder(commandArgs).start();
        // Reading stderr on its own thread keeps the child from blocking once its stderr pipe
        // fills up.
        stderrThread = new Thread(this::copyStderr);
        stderrThread.start();
    }

    private void destroyProcess() {
        if (stderrThread != null && stderrThread.isAlive() && !stderrThread.isInterrupted()) {
            stderrThread.interrupt();
        }
        if (isAlive()) {
            process.destroyForcibly();
        }
    }

    private void copyStderr() {
        try (BufferedReader stdErr = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            stdErr.lines().forEach(pythonLogger::info);
        } catch (Exception e) {
            // After destroyProcess has interrupted this thread, a failed read is expected and is
            // not logged.
            if (!stderrThread.isInterrupted()) {
                logger.warn("Failed to copy streams for model ({}): tid: {}, e: {}", uid, stderrThread.getId(), e.getMessage());
            }
        }
    }
}
