/*
 * Runs a JSON-encoded list of file commands for deleting, copying, optionally copying and moving,
 * in list order. Commands are built with buildCommands or CommandBuilder and serialized by Gson
 * into the commands parameter; execute decodes that list and dispatches each command, skipping any
 * whose execution profile does not match the task's executionProfile parameter. Copy and move take
 * a "source -> target" string, and delete takes a path or a folder with a name regex. The first
 * failing copy or move stops the rest with an SdkException, while failed deletes are only logged.
 */
package com.dorsadex.nlp.uima.workflow.task.util;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Can copy, move or delete files/folders
 */
public class FileUtilTask extends BaseTask {
    private static final Logger logger = LoggerFactory.getLogger(FileUtilTask.class);

    public static final String PARAM_COMMANDS = "paramCommands";
    /**
     * Separates source from target in copy and move parameters, e.g. "in/a.txt -> out/a.txt".
     */
    public static final String PARAMETERS_SEPARATOR = "->";
    /**
     * Gson needs this generic type to decode the commands string into a List of Command rather
     * than a list of maps.
     */
    public static final Type TYPE_LIST_COMMAND = new TypeToken<List<Command>>() {
    }.getType();

    @Parameter(PARAM_COMMANDS)
    protected String commands;

    @Override
    public void execute() {
        try {
            List<Command> commandsList = GsonUtils.GSON.fromJson(commands, TYPE_LIST_COMMAND);
            // Commands run in list order, and the first exception stops the rest of them.
            for (Command command : commandsList) {
                execute(command);
            }
        } catch (Exception e) {
            logger.warn("File util commands cannot be executed = {}", commands);
            throw new SdkException(e);
        }
    }

    /**
     * Takes alternating FileOperation and String arguments, e.g. (COPY, "a -> b", DELETE, "tmp")
     * gives two commands. An odd last argument is dropped because the count is halved, and an
     * argument of the wrong type fails with ClassCastException. Commands built here have no
     * execution profile, so they always pass the profile check.
     */
    public static String buildCommands(Object... parameters) {
        List<Command> commands = Lists.newArrayList();
        for (int i = 0; i < parameters.length / 2; i++) {
            FileOperation operation = (FileOperation) parameters[i * 2];
            String value = (String) parameters[i * 2 + 1];
            commands.add(new Command(operation, value));
        }
        return GsonUtils.GSON.toJson(commands);
    }

    public static CommandBuilder commandBuilder() {
        return new CommandBuilder();
    }


    protected void execute(Command command) throws Exception {
        if (isMatchExecutionProfile(command)) {
            switch (command.getOperation()) {
                case DELETE:
                    delete(command.getParameters());
                    break;
                // COPY rethrows I/O errors, while COPY_OPTIONAL swallows them.
                case COPY:
                    copy(command.getParameters(), true);
                    break;
                case COPY_OPTIONAL:
                    copy(command.getParameters(), false);
                    break;
                case MOVE:
                    move(command.getParameters());
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported command :" + command.getOperation());
            }
        } else {
            // This branch is reached only for commands that carry a profile, so name() has a
            // non-null profile here.
            logger.debug("Skip command {} due to execution profile {}", command.operation.name(), command.executionProfile.name());
        }
    }

    /**
     * With no executionProfile parameter every command runs. Otherwise a command runs when it has
     * no profile or when its profile name equals the parameter's text, ignoring case.
     */
    protected boolean isMatchExecutionProfile(Command command) {
        Object executionProfile = params.get("executionProfile");
        if (executionProfile == null) {
            return true;
        }

        return command.executionProfile == null || executionProfile.toString().equalsIgnoreCase(command.executionProfile.name());
    }

    /**
     * Any source that is not a regular file, including one that does not exist, goes to
     * moveDirectory.
     */
    protected void move(String parameters) throws IOException {
        String[] folders = splitParameters(parameters);
        File source = new File(folders[0]);
        File target = new File(folders[1]);
        if (source.isFile()) {
            FileUtils.moveFile(source, target);
        } else {
            FileUtils.moveDirectory(source, target);
        }
    }

    /**
     * Only IOException is caught, so an optional copy whose parameters lack a target still fails
     * with an index error.
     */
    protected void copy(String parameters, boolean required) throws IOException {
        try {
            String[] folders = splitParameters(parameters);
            File source = new File(folders[0]);
            File target = new File(folders[1]);
            if (source.isFile()) {
                FileUtils.copyFile(source, target);
            } else {
                FileUtils.copyDirectory(source, target);
            }
        } catch (IOException e) {
            if (required) {
                throw e;
            }
        }
    }

    // parameters are either a path, or "folder{regex}" to delete files in the folder whose names match the regex;
    // a trailing '!' on the folder deletes the files that do not match
    protected void delete(String parametersString) {
        try {
            // Everything before the first '{' is the folder and the text up to the first '}' is
            // the regex, both trimmed. For example, "logs! {.*\.log}" gives folder "logs", negated
            // mode and regex ".*\.log", so files not ending in .log are deleted.
            String[] parameters = splitDeleteParameters(parametersString);
            String folder = parameters[0];

            if (parameters.length > 1) {
                boolean isPostiveCondition = !folder.endsWith("!");
                if (!isPostiveCondition) {
                    folder = folder.substring(0, folder.length() - 1);
                }
                if (Paths.get(folder).toFile().exists()) {
                    Pattern pattern = Pattern.compile(parameters[1]);
                    // Recurses into visible subdirectories but yields only files, so folders are
                    // never removed here; the regex must match the whole bare file name.
                    Iterator<File> fileIterator = FileUtils.iterateFiles(new File(folder), FileFilterUtils.trueFileFilter(), HiddenFileFilter.VISIBLE);
                    while (fileIterator.hasNext()) {
                        File file = fileIterator.next();
                        boolean matched = pattern.matcher(file.getName()).matches();
                        // exists() is checked again because a file listed by the iterator may
                        // already be gone when it is reached.
                        if (file.exists() && isNeedDelete(matched, isPostiveCondition)) {
                            FileUtils.forceDelete(file);
                        }
                    }
                }
            } else {
                // Without a regex the path itself is removed, recursively for a directory; a
                // missing path is skipped.
                if (Paths.get(folder).toFile().exists()) {
                    FileUtils.forceDelete(new File(folder));
                }
            }
        } catch (Exception e) {
            // Every delete failure, including an invalid regex or a missing '}', is only logged,
            // so a delete never stops the command list.
            logger.warn("Failed to delete file {}", parametersString, e);
        }

    }

    private boolean isNeedDelete(boolean matched, boolean isPostiveRegepx) {
        // True when the match agrees with the mode: matching names in positive mode, non-matching
        // names in negated mode.
        return (matched && isPostiveRegepx) || (!matched && !isPostiveRegepx);
    }

    protected String[] splitParameters(String parameters) {
        // For example, " a -> b " gives ["a", "b"], while "a->" gives only ["a"].
        Splitter splitter = Splitter.on(PARAMETERS_SEPARATOR).omitEmptyStrings().trimResults();
        return Iterables.toArray(splitter.split(parameters), String.class);
    }

    protected String[] splitDeleteParameters(String parameters) {
        if (parameters.contains("{")) {
            String folder = parameters.substring(0, parameters.indexOf('{'));
            String regex = parameters.substring(parameters.indexOf('{') + 1, parameters.indexOf('}'));
            return new String[]{folder.trim(), regex.trim()};
        } else {
            return new String[]{parameters.trim()};
        }
    }

    /**
     * Gson serializes and restores these package-private fields directly.
     */
    public static class Command {
        FileOperation operation;
        String parameters;
        ExecutionProfile executionProfile;

        public Command(FileOperation operation, String parameters) {
            this.operation = operation;
            this.parameters = parameters;
        }

        public Command(FileOperation operation, String parameters, ExecutionProfile executionProfile) {
            this.operation = operation;
            this.parameters = parameters;
            this.executionProfile = executionProfile;
        }

        public FileOperation getOperation() {
            return operation;
        }

        public String getParameters() {
            return parameters;
        }

        @Override
        public String toString() {
            // The execution profile is left out of this text.
            return "Command [operation=" + operation + ", parameters=" + parameters + "]";
        }
    }

    /**
     * Collects commands in call order and serializes them the same way as buildCommands, but can
     * also attach an execution profile to each command.
     */
    public static class CommandBuilder {
        List<Command> commands = new ArrayList<>();

        public CommandBuilder addCommand(FileOperation operation, String parameters, ExecutionProfile executionProfile) {
            return addCommand(new Command(operation, parameters, executionProfile));
        }

        public CommandBuilder addCommand(FileOperation operation, String parameters) {
            return addCommand(new Command(operation, parameters));
        }

        public CommandBuilder addCommand(Command command) {
            commands.add(command);
            return this;
        }

        public String build() {
            return GsonUtils.GSON.toJson(commands);
        }
    }
}
