/*
 * Exchanges UTF-8 text lines with a process: writes go to its standard input, and reads come from
 * its standard output.
 */
package com.dorsadex.automl.ml.bridge.python.ipc.transport;

import com.google.common.base.Preconditions;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class StdTransport {

    private  BufferedWriter writer;
    private  Scanner scanner;

    public StdTransport(Process process) {
        Preconditions.checkNotNull(process);
        scanner = new Scanner(process.getInputStream(), "UTF-8");
        writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
    }

    public String read() {
        // Blocks until a full line arrives. Scanner throws NoSuchElementException once the output
        // has ended, and trim removes a trailing carriage return.
        String line = scanner.nextLine().trim();
        return line;
    }

    public void write(String line) throws IOException {
        writer.write(line);
        writer.write("\n");
        // Each line is flushed so the child gets it at once, because the caller then blocks
        // waiting for the reply.
        writer.flush();
    }
}
