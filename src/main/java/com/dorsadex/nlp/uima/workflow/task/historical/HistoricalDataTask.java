/*
 * Workflow task that fills an output directory with historical data built from a folder of
 * documents. init deletes and recreates the output directory. execute reads a list of
 * HistoricalTask objects from the JSON configuration and initialises each with that directory. It
 * then passes every file's content to every task, and only after all files are read does it flush
 * each task. The Builder records the three settings on a TaskDescriptor under the same names the
 * fields' @Parameter annotations use.
 */
package com.dorsadex.nlp.uima.workflow.task.historical;

import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.util.DocumentParserUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoricalDataTask extends BaseTask {

    private static final Logger logger = LoggerFactory.getLogger(HistoricalDataTask.class);

    public static final String PARAM_INPUT_DIR = "inputDir";
    public static final String PARAM_LOOKUP_PATH = "historicalPath";
    public static final String PARAM_CONFIGURATION = "configuration";

    @Parameter(PARAM_LOOKUP_PATH)
    private String historicalPath;

    @Parameter(PARAM_INPUT_DIR)
    private String input;

    @Parameter(PARAM_CONFIGURATION)
    private String configuration;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        Path outputDirPath = Paths.get(historicalPath);
        // Clears earlier output so files from a previous run do not remain.
        AutoMlFileUtils.deleteFolderIfExists(outputDirPath.toFile());

        logger.info("init historical data task with output path: {}", historicalPath);
        Files.createDirectories(outputDirPath);
    }

    public void execute() {
        try {
            logger.info("execute with configuration: {}", configuration);
            // The cast is unchecked, so the configuration must hold a serialized list of
            // HistoricalTask objects.
            List<HistoricalTask> tasks = (List<HistoricalTask>) JsonSerializationUtil.readObjectFromString(configuration);
            // init comes before any process call, so file-based tasks have their output path and
            // other setup in place.
            tasks.forEach(t -> t.init(historicalPath));
            // Files.list reads only the directory's direct entries, without recursion. The try
            // closes the stream.
            try (Stream<Path> fileStream = Files.list(Paths.get(input))) {
                List<Path> files = fileStream.collect(Collectors.toList());
                for (Path file : files) {
                    String fileContent = DocumentParserUtils.getFileContent(file);
                    // Each file is read once and its content is given to every task in
                    // configuration order.
                    for (HistoricalTask task : tasks) {
                        task.process(fileContent);
                    }
                }
                for (HistoricalTask historicalTask : tasks) {
                    historicalTask.flush();
                }
            }
        } catch (Exception e) {
            // Any failure, checked or not, reaches the caller wrapped in SdkException, and the
            // remaining tasks are not flushed.
            throw new SdkException(e);
        }
    }

    public static class Builder {

        private String historicalPath;
        private String input;
        private String configuration;

        public Builder historicalPath(String historicalPath) {
            this.historicalPath = historicalPath;
            return this;
        }

        public Builder input(String input) {
            this.input = input;
            return this;
        }

        public Builder configuration(String configuration) {
            this.configuration = configuration;
            return this;
        }

        public TaskDescriptor<HistoricalDataTask> build() {
            TaskDescriptor<HistoricalDataTask> taskDescriptor = new TaskDescriptor<>(HistoricalDataTask.class);
            taskDescriptor.parameter(PARAM_LOOKUP_PATH, historicalPath);
            taskDescriptor.parameter(PARAM_INPUT_DIR, input);
            taskDescriptor.parameter(PARAM_CONFIGURATION, configuration);
            return taskDescriptor;
        }
    }

}
