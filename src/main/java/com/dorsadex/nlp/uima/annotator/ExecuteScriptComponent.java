/*
 * Runs one external command for each CAS it processes, without reading the CAS. The pipeline step
 * fails when the command exits with a non-zero code. The command, its arguments and an optional
 * working directory come from configuration; getDescription leaves the directory unset, so the
 * process inherits the current one. Standard output and standard error are drained by handler
 * threads while the command runs.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.util.InputStreamHandler;

public class ExecuteScriptComponent extends JCasAnnotator_ImplBase {

    private static final String PARAM_CWD = "cwd";
    private static final String PARAM_CMD = "cmd";
    private static final String PARAM_ARGS = "args";

    @ConfigurationParameter(name = PARAM_CWD, mandatory = false)
    private String cwd;

    @ConfigurationParameter(name = PARAM_CMD)
    private String cmd;

    @ConfigurationParameter(name = PARAM_ARGS)
    private String[] args;

    public static AnalysisEngineDescription getDescription(String cmd, String... args)
            throws ResourceInitializationException {
        return getDescriptionWithCwd(null, cmd, args);
    }

    public static AnalysisEngineDescription getDescriptionWithCwd(String cwd, String cmd, String... args)
            throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(
                ExecuteScriptComponent.class,
                PARAM_CWD, cwd,
                PARAM_CMD, cmd,
                PARAM_ARGS, args
        );
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        try {
            ProcessBuilder builder = new ProcessBuilder();
            List<String> command = new ArrayList<>();
            command.add(cmd);
            // The command is passed as a list, not as a shell line. Arguments containing spaces
            // therefore reach the program unsplit, and no shell expansion takes place.
            command.addAll(Arrays.asList(args));
            builder.command(command);

            if (cwd != null) {
                builder.directory(new File(cwd));
            }
            Process process = builder.start();

            InputStream inputStream = process.getInputStream();
            // Both streams are read on their own threads. A command that writes a lot of output
            // could otherwise block on a full pipe and never exit.
            InputStreamHandler out = InputStreamHandler.getInputStreamAsList(inputStream);

            InputStream errorStream = process.getErrorStream();
            InputStreamHandler err = InputStreamHandler.getInputStreamAsBufferedString(errorStream);
            try {
                // Joining the handlers after the process finishes ensures that its output has been
                // fully read before the exit code is checked.
                process.waitFor();
                out.join();
                err.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored so that callers can still see it; execution then
                // goes on to read the exit code.
                Thread.currentThread().interrupt();
            }
            int exitCode = process.exitValue();
            // For example, a command that exits with 2 gives a message holding the command list
            // and exit code 2. The SdkException propagates unwrapped, because only IOException is
            // caught below.
            if (exitCode != 0) {
                String errorMsg = String.format("Failed executing %s. Exit code %d",
                        command.toString(), exitCode);
                throw new SdkException(errorMsg);
            }
        } catch (IOException e) {
            throw new AnalysisEngineProcessException(e);
        }
    }
}
