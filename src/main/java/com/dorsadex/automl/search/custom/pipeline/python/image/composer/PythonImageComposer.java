/*
 * Assembles the workflow tasks that train and evaluate a custom Python image model, filling in the
 * stage hooks of the base composer. Data preparation writes document metadata for the raw training
 * set and, when one exists, the test set. Training runs the pipeline package against folders under
 * ${workingFolder}, and statistics are added only when calculators are configured. Output copying
 * moves resources and the evaluation parameters into the model output, and cleanup deletes input
 * and work folders except in local execution. The folders written by one stage are the ones later
 * stages read, so their paths must stay in step.
 */
package com.dorsadex.automl.search.custom.pipeline.python.image.composer;

import com.google.common.collect.Lists;
import com.dorsadex.automl.search.custom.CustomPipeline;
import com.dorsadex.automl.search.custom.CustomPipelineUtils;
import com.dorsadex.automl.search.custom.pipeline.python.BasePythonCustomComposer;
import com.dorsadex.automl.search.custom.pipeline.python.image.task.metadata.ImageDocumentMetadataWriteTask;
import com.dorsadex.automl.search.custom.pipeline.python.image.task.statistics.CalculateImageStatisticsTask;
import com.dorsadex.automl.search.custom.pipeline.python.task.PythonImagePipelineTrainTask;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.task.experiment.SaveExperimentParamsTask;
import com.dorsadex.spa.core.workflow.execution.ExecutionType;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.workflow.task.hpo.EnableAllParametersTask;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Capabilities(Capability.PYTHON)
public class PythonImageComposer extends BasePythonCustomComposer {

    @Override
    protected void preEval() {
        // Parameters are enabled into work/eval/default before the experiment parameters are saved
        // to the eval config file.
        addTask("Enable all params from configuration", EnableAllParametersTask.class)
                .addParam("outputDir", "${workingFolder}work/eval/default");

        addTask("Save Exp. Params", SaveExperimentParamsTask.descriptor()
                .outputFile(ComposerDefaultConfig.work_eval_config_paramsFile));
    }

    @Override
    protected void printExtendedModelInfo() {
    }

    @Override
    protected void prepareData() {
        ConfigurationData configurationData = configuration.getConfigurationData();
        List<IPreprocessor> preProcessors = configurationData.getPreProcessors();

        CustomPipeline customPipeline = getCustomPipeline();

        // Metadata is read from training-set-raw and written to training-metadata, which the train
        // task receives as its trainingMetadataDir; the train task's trainingSetDir is
        // input/training-set/, not the raw folder.
        addTask("Generate training set metadata", new ImageDocumentMetadataWriteTask.Descriptor()
                .documentParser(configurationData.getAutoMlParser())
                .metadataWriterClasses(Lists.newArrayList(customPipeline.documentMetadata()))
                .preProcessors(preProcessors)
                .sourceFolder("${workingFolder}input/training-set-raw/")
                .destinationFolder("${workingFolder}input/training-metadata/"));

        // Test metadata is generated only when a test set exists, yet the train task is passed the
        // test-metadata path either way.
        if (isTestSetExists()) {
            addTask("Generate test set metadata", new ImageDocumentMetadataWriteTask.Descriptor()
                    .documentParser(configurationData.getAutoMlParser())
                    .metadataWriterClasses(Lists.newArrayList(customPipeline.documentMetadata()))
                    .preProcessors(preProcessors)
                    .sourceFolder("${workingFolder}input/test-set/")
                    .destinationFolder("${workingFolder}input/test-metadata/"));
        }

    }

    @Override
    protected void trainAndEval() {
        String evalResultsFolder = "${workingFolder}work/eval/evaluation-results/combined-results/";
        // The detailed results end up in
        // work/eval/evaluation-results/combined-results/detailedResults/ under the working folder.
        String evalDetailedResultsFolder = evalResultsFolder + "detailedResults/";

        ConfigurationData configurationData = configuration.getConfigurationData();

        CustomPipeline customPipeline = getCustomPipeline();
        String statisticsCalculators = getStatisticsCalculators();
        String postProcessorsConfiguration = getPostProcessors();

        addTask("Train custom python image model", new PythonImagePipelineTrainTask.Descriptor()
                .modelName(customPipeline.name())
                .pkgResource(CustomPipelineUtils.getPipelinePackageResource(customPipeline))
                .depsResource(CustomPipelineUtils.getPipelineDependenciesResource(customPipeline))
                .trainingSetDir("${workingFolder}input/training-set/")
                .testSetDir("${workingFolder}input/test-set/")
                .trainingMetadataDir("${workingFolder}input/training-metadata/")
                .testMetadataDir("${workingFolder}input/test-metadata/")
                .workingDir("${workingFolder}work/")
                .resourcesDir("${workingFolder}input/resources/")
                .evalMetadataDir("${workingFolder}work/eval/meta-data/")
                .evalResultsDir(evalDetailedResultsFolder)
                .inputDir("${workingFolder}input/")
                .outputDir("${workingFolder}output/")
        );

        // isNotBlank treats null, empty and whitespace-only strings as blank, so in any of those
        // cases no statistics task is added.
        if (StringUtils.isNotBlank(statisticsCalculators)) {
            addTask("Calculate statistics", new CalculateImageStatisticsTask.Descriptor()
                    .documentParser(configurationData.getAutoMlParser())
                    .inputDir(isTestSetExists() ? "${workingFolder}input/test-set/" : "${workingFolder}input/training-set/")
                    .postProcessorsConfiguration(postProcessorsConfiguration)
                    .statisticsCalculators(statisticsCalculators)
                    .calculateRawStatistics(true)
                    .evalMetaDataDir("${workingFolder}work/eval/meta-data/")
                    .resourcesDir("${workingFolder}input/resources/")
                    .outputDir("${workingFolder}output/"));
        }
    }

    @Override
    protected void copyOutput() {
        final String configDir = "${workingFolder}output/model/config/";
        final String srcParametersPath = ComposerDefaultConfig.work_eval_config_dir + "parameters.json";
        final String dstParametersPath = "${workingFolder}output/model/config/parameters.json";

        // All four resource copies use COPY_OPTIONAL, unlike the parameters copy below.
        // input/resources is copied into output/resources, the same parent that the three named
        // subfolders are copied into.
        addFileTask("Copy reference data to output", FileOperation.COPY_OPTIONAL,
                cmd("${workingFolder}input/ref-data/", "${workingFolder}output/resources/ref-data/"),
                cmd("${workingFolder}input/dictionaries/", "${workingFolder}output/resources/dictionaries/"),
                cmd("${workingFolder}input/corrections/", "${workingFolder}output/resources/corrections/"),
                cmd("${workingFolder}input/resources/", "${workingFolder}output/resources/")
        );

        addFileTask("Copy results to output", FileOperation.COPY,
                cmd(srcParametersPath, dstParametersPath)
        );
    }

    @Override
    protected void cleanup() {
        // Deletion is skipped only when executionMode equals the LOCAL name, so a null or any
        // other mode adds the delete task.
        if (!ExecutionType.LOCAL.name().equals(executionMode)) {
            addFileTask("Clean Input dir", FileOperation.DELETE,
                    "${workingFolder}input/",
                    "${workingFolder}work/eval/",
                    "${workingFolder}input/training-metadata/",
                    "${workingFolder}input/test-metadata/"
            );
        }
    }
}
