/*
 * Chooses one tokenizer from collected statistics and writes a model configuration that uses it.
 * getBestTokenizerId merges every entry of the statistics folder, saves the merged result and
 * ranks the tokenizers. execute resolves the winning id in the component register built by init
 * and hands the annotator to writeConfiguration. That method rewrites parameters.json from the
 * input folder into the output folder with the tokenizer swapped in, writes the id to
 * tokenizer-ids.txt and copies extractor-ids.txt alongside.
 */
package com.dorsadex.automl.search.tokenizer;

import com.google.common.collect.Lists;
import com.dorsadex.automl.register.ComponentRegister;
import com.dorsadex.automl.tokenizer.TokenizerStatisticsAggregator;
import com.dorsadex.automl.tokenizer.util.TokenizerStatistics;
import com.dorsadex.automl.tokenizer.util.TokenizerStatisticsUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.TokenAnnotator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class SelectBestTokenizerTask extends BaseTask {
    /**
     * Parameter keys shared by the annotated fields and the Descriptor setters.
     */
    static final String PARAM_INPUT_CONFIGURATION_FOLDER = "inputConfigurationFolder";
    static final String PARAM_OUTPUT_CONFIGURATION_FOLDER = "outputConfigurationFolder";

    @Parameter("tokenizerStatisticsFolder")
    private String tokenizerStatisticsFolder;

    @Parameter("componentRegister")
    private String registerPath;

    @Parameter("aggregatedTokenizerStatistics")
    private String aggregatedTokenizerStatisticsPath;

    @Parameter(PARAM_INPUT_CONFIGURATION_FOLDER)
    private String inputConfigurationFolder;

    @Parameter(PARAM_OUTPUT_CONFIGURATION_FOLDER)
    private String outputConfigurationFolder;

    /**
     * Built in init from registerPath; execute depends on it, so init must run first.
     */
    private ComponentRegister componentRegister;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        componentRegister = new ComponentRegister(Paths.get(registerPath));
    }

    public void execute() {
        String bestTokenizerId = getBestTokenizerId();
        Optional<Object> found = componentRegister.find(getBestTokenizerId());
        // The component registered under the id must be a TokenAnnotator or the cast fails; an
        // unknown id raises SdkException instead.
        if (found.isPresent()) {
            writeConfiguration((TokenAnnotator) found.get(), bestTokenizerId);
        }else{
            throw new SdkException("Cannot find tokenizer with id:"+bestTokenizerId);
        }
    }

    private String getBestTokenizerId() {
        Path statisticsFolderPath = Paths.get(tokenizerStatisticsFolder);
        TokenizerStatisticsAggregator aggregator = new TokenizerStatisticsAggregator();
        // Files.list is not recursive; each entry in the folder goes to readTokenizerStatistics.
        // The try block closes the stream, and listing errors surface as UncheckedIOException.
        try (Stream<Path> paths = Files.list(statisticsFolderPath)) {
            paths.forEach(path -> aggregator.add(TokenizerStatisticsUtils.readTokenizerStatistics(path)));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot aggregate tokenizer statistics", e);
        }
        List<TokenizerStatistics> aggregatedStatistics = Lists.newArrayList(aggregator.getAggregatedStatistics());
        // The merged statistics are saved before the choice is made, so the file exists even if
        // selection then fails.
        writeAggregatedTokenizersStatistics(aggregatedStatistics);
        // Highest fit wins, and among equal fits the reversed token-count order makes the fewest
        // tokens win. For example, A (fit 5, 100 tokens), B (fit 5, 80) and C (fit 4, 10) select
        // B. An empty statistics folder makes Collections.max throw NoSuchElementException.
        return Collections.max(aggregatedStatistics,
                Comparator.comparingInt(TokenizerStatistics::getFit)
                        .thenComparing(TokenizerStatistics::getTokensCount, Comparator.reverseOrder())).getId();
    }

    private void writeAggregatedTokenizersStatistics(Collection<TokenizerStatistics> statistics) {
        TokenizerStatisticsUtils.writeTokenizerStatistics(statistics,
                Paths.get(aggregatedTokenizerStatisticsPath));
    }

    private void writeConfiguration(TokenAnnotator bestTokenizer, String id) {
        try {
            Path inputConfigurationFolderPath = Paths.get(inputConfigurationFolder);
            Path outputConfigurationFolderPath = Paths.get(outputConfigurationFolder);
            // The configuration map is loaded from the input folder's parameters.json and changed
            // in place before it is written to the output folder.
            Map<String, Object> config =
                    ModelConfigurationUtils.loadExperimentConfiguration(inputConfigurationFolderPath
                            .resolve("parameters.json").toString());
            // A configuration without an annotators entry yields an empty list and so ends in the
            // no-tokenizer exception below.
            List<Annotator> currentAnnotators = (List<Annotator>)
                    config.getOrDefault("annotators",
                            Lists.newArrayList());

            boolean tokenizerInserted = false;
            List<Annotator> newAnnotators = Lists.newArrayList();
            // Replaces the first TokenAnnotator in its position and drops any later ones, keeping
            // other annotators in order: [T1, X, T2, Y] becomes [best, X, Y].
            for (Annotator annotator : currentAnnotators) {
                if (annotator instanceof TokenAnnotator) {
                    if (!tokenizerInserted) {
                        newAnnotators.add(bestTokenizer);
                        tokenizerInserted = true;
                    }
                } else {
                    newAnnotators.add(annotator);
                }
            }

            // Thrown before anything is written, so the output folder is left untouched.
            if (!tokenizerInserted) {
                throw new SdkException("Configuration doesn't contain any tokenizers.");
            }

            config.put("annotators", newAnnotators);

            JsonSerializationUtil.writeObject(outputConfigurationFolderPath
                    .resolve("parameters.json").toFile(), config);

            // CREATE with TRUNCATE_EXISTING overwrites any older id file with just this id.
            Files.write(outputConfigurationFolderPath
                    .resolve("tokenizer-ids.txt"), id.getBytes(), StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);

            // extractor-ids.txt must exist in the input folder; it is copied unchanged, replacing
            // any older copy.
            Files.copy(inputConfigurationFolderPath.resolve("extractor-ids.txt"),
                    outputConfigurationFolderPath.resolve("extractor-ids.txt"),
                    StandardCopyOption.REPLACE_EXISTING);

        } catch (IOException e) {
            throw new UncheckedIOException("Cannot process configuration file", e);
        }
    }

    public static class Descriptor extends TaskDescriptor<SelectBestTokenizerTask> {
        public Descriptor() {
            super(SelectBestTokenizerTask.class);
        }

        /**
         * Covariant override so each setter below returns Descriptor and calls chain without
         * casts.
         */
        @Override
        public Descriptor parameter(String name, Object value) {
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor tokenizerStatisticsFolder(String path) {
            return parameter("tokenizerStatisticsFolder", path);
        }

        public Descriptor aggregatedStatistics(String path) {
            return parameter("aggregatedTokenizerStatistics", path);
        }

        public Descriptor configurationInput(String path) {
            return parameter(PARAM_INPUT_CONFIGURATION_FOLDER, path);
        }

        public Descriptor configurationOutput(String path) {
            return parameter(PARAM_OUTPUT_CONFIGURATION_FOLDER, path);
        }

        public Descriptor componentRegister(String path) {
            return parameter("componentRegister", path);
        }
    }
}
