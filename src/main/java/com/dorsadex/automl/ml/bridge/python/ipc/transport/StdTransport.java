/*
 * Turns a child process's standard streams into a line-based UTF-8 text channel. read returns the
 * next line the process prints, trimmed, and write sends one newline-terminated message to its
 * input.
 */
package com.dorsadex.automl.ml.bridge.python.ipc.transport;

import com.google.common.base.Preconditions;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class StdTransport {

    private Scanner scanner;

    private BufferedWriter writer;

    public StdTransport(Process process) {
        Preconditions.checkNotNull(process);

        this.scanner = new Scanner(process.getInputStream(), "UTF-8");
        this.writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
    }

    public String read() {
        try {
            return scanner.nextLine().trim();
        } catch (NoSuchElementException e) {
            throw new SdkException("Transport connection was terminated unexpectedly.");
        }
    }

    public void write(String message) throws IOException {
        writer.write(message);
        writer.write("\n");
        // Flushing after every message lets the process see it at once; without it the text could
        // stay buffered while both sides wait.
        writer.flush();
    }
}
