/*
 * Collects ready-made task descriptors as static factories, grouped into nested holder classes by
 * area: file utilities, splitting, experiments, folds, models and statistics. Each factory creates
 * a new descriptor for one task class and fills the parameter names that task reads, so the keys
 * must stay spelled exactly as here. Numeric and most boolean arguments are stored as their string
 * form, while the model training flags and argument list are stored as given. The statistics
 * factory returns the SDK descriptor type rather than the generic one used by the rest.
 */
package com.dorsadex.nlp.uima.workflow.task;

import com.dorsadex.nlp.uima.workflow.task.cv.CrossValidationSplitTask;
import com.dorsadex.nlp.uima.workflow.task.cv.CvFileRemapTask;
import com.dorsadex.nlp.uima.workflow.task.experiment.InputFilesUniquenessApplyTask;
import com.dorsadex.nlp.uima.workflow.task.experiment.MultiModelSplitForTrainAndTestSets;
import com.dorsadex.nlp.uima.workflow.task.experiment.SaveBestExperimentTask;
import com.dorsadex.nlp.uima.workflow.task.experiment.SaveExperimentParamsTask;
import com.dorsadex.nlp.uima.workflow.task.experiment.SetupFoldsTask;
import com.dorsadex.nlp.uima.workflow.task.info.PrintModelInfoTask;
import com.dorsadex.nlp.uima.workflow.task.tableau.SaveStatisticsTask;
import com.dorsadex.nlp.uima.workflow.task.train.TrainTask;
import com.dorsadex.nlp.uima.workflow.task.util.ArchiveDirectoryTask;
import com.dorsadex.nlp.uima.workflow.task.util.FileUtilTask;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;

import java.util.List;

/**
 * Standard task descriptors that can be re-used in workflows.
 */
public class StandardTasks {

    /**
     * The outer class and every nested group have private constructors because they only hold
     * static factories.
     */
    private StandardTasks() {
    }

    public static class FileUtil {
        private FileUtil() {
        }

        /**
         * The commands JSON is stored unchanged under "paramCommands".
         */
        public static TaskDescriptor<FileUtilTask> execute(String commandsJson) {
            return new TaskDescriptor<>(FileUtilTask.class)
                    .parameter("paramCommands", commandsJson);
        }

        /**
         * The varargs commands are first converted by `FileUtilTask.buildCommands`, then stored
         * under the same "paramCommands" key as the string overload.
         */
        public static TaskDescriptor<FileUtilTask> execute(Object... commands) {
            return new TaskDescriptor<>(FileUtilTask.class)
                    .parameter("paramCommands", FileUtilTask.buildCommands(commands));
        }

        public static TaskDescriptor<ArchiveDirectoryTask> zipDir(String inputFolder, String outputZipFile) {
            return new TaskDescriptor<>(ArchiveDirectoryTask.class)
                    .parameter("inputFolder", inputFolder)
                    .parameter("outputFile", outputZipFile);
        }

        /**
         * The test and train folders go to "testSetDir" and "trainSetDir", the same keys that
         * `holdOut` uses.
         */
        public static TaskDescriptor<InputFilesUniquenessApplyTask> applyInputFilesUniqueness(String testSetFolder, String trainSetFolder) {
            return new TaskDescriptor<>(InputFilesUniquenessApplyTask.class)
                    .parameter("testSetDir", testSetFolder)
                    .parameter("trainSetDir", trainSetFolder);
        }
    }

    public static class Split {
        private Split() {
        }

        /**
         * `numFolds` and `useBootstrap` are stored as strings, e.g. 5 and true become "5" and
         * "true"; the output folder goes under "splitOutputFolder".
         */
        public static TaskDescriptor<CrossValidationSplitTask> crossValidation(String inputFolder, String outputFolder,
                                                                               int numFolds, boolean useBootstrap) {
            return new TaskDescriptor<>(CrossValidationSplitTask.class)
                    .parameter("inputFolder", inputFolder)
                    .parameter("splitOutputFolder", outputFolder)
                    .parameter("numFolds", String.valueOf(numFolds))
                    .parameter("useBootstrap", String.valueOf(useBootstrap));
        }

        /**
         * All five directories are passed through as strings, with `outputBaseFolder` under
         * "splitOutputFolder", the same key that `crossValidation` uses for its output.
         */
        public static TaskDescriptor<MultiModelSplitForTrainAndTestSets> holdOut(String trainSetDir, String testSetDir,
                                                                                 String splitPreDir, String splitDir,
                                                                                 String outputBaseFolder) {
            return new TaskDescriptor<>(MultiModelSplitForTrainAndTestSets.class)
                    .parameter("trainSetDir", trainSetDir)
                    .parameter("testSetDir", testSetDir)
                    .parameter("splitPreDir", splitPreDir)
                    .parameter("splitDir", splitDir)
                    .parameter("splitOutputFolder", outputBaseFolder);

        }

        /**
         * `targetDir` is stored under the key "targeFolder" and `featuresBaseDir` under
         * "targetReplacementFolder"; these keys must match what `CvFileRemapTask` reads, letter
         * for letter.
         */
        public static TaskDescriptor<CvFileRemapTask> remapInputFilesToFeatureFiles(String sourceDir, String targetDir,
                                                                                    String featuresBaseDir, String appendSuffix) {
            return new TaskDescriptor<>(CvFileRemapTask.class)
                    .parameter("sourceFolder", sourceDir)
                    .parameter("targeFolder", targetDir)
                    .parameter("targetReplacementFolder", featuresBaseDir)
                    .parameter("appendSuffix", appendSuffix);
        }

    }

    public static class Experiment {
        private Experiment() {
        }

        /**
         * Unlike the other factories, this one delegates to the task's own `descriptor()` builder
         * and sets only the output file.
         */
        public static TaskDescriptor<SaveExperimentParamsTask> saveParams(String outputFile) {
            return SaveExperimentParamsTask.descriptor().outputFile(outputFile);
        }

        public static TaskDescriptor<SaveBestExperimentTask> saveBest(String experimentId, String outputDir) {
            return new TaskDescriptor<>(SaveBestExperimentTask.class)
                    .parameter("experimentId", experimentId)
                    .parameter("outputDir", outputDir);
        }
    }

    public static class Fold {
        private Fold() {
        }

        /**
         * The fold list variable name is fixed to "folds", and the count is stored as a string,
         * e.g. 10 becomes "10".
         */
        public static TaskDescriptor<SetupFoldsTask> setupFoldListVariable(int numFolds) {
            return new TaskDescriptor<>(SetupFoldsTask.class)
                    .parameter("foldsVarName", "folds")
                    .parameter("foldsNumber", String.valueOf(numFolds));
        }
    }

    public static class Model {
        private Model() {
        }

        /**
         * Takes no arguments; the output folder is the literal text "${workingFolder}output/",
         * which this descriptor does not resolve.
         */
        public static TaskDescriptor<PrintModelInfoTask> printInfo() {
            return new TaskDescriptor<>(PrintModelInfoTask.class)
                    .parameter("outputFolder", "${workingFolder}output/");
        }

        /**
         * `hpoEnabled` is stored as a boolean value, not converted to a string as
         * `crossValidation` does with its flags.
         */
        public static TaskDescriptor<TrainTask> train(String experimentId, String modelFolder, boolean hpoEnabled) {
            return new TaskDescriptor<>(TrainTask.class)
                    .parameter("experimentId", experimentId)
                    .parameter("modelFolder", modelFolder)
                    .parameter("isHpoEnabled", hpoEnabled);
        }

        /**
         * Builds the three-argument descriptor and then adds the argument list under
         * "trainingArguments". The return value of `parameter` is ignored, so this depends on
         * `parameter` adding to the same descriptor.
         */
        public static TaskDescriptor<TrainTask> train(String experimentId, String modelFolder, boolean hpoEnabled, List<String> trainArguments) {
            TaskDescriptor<TrainTask> trainTaskDescriptor = Model.train(experimentId, modelFolder, hpoEnabled);
            trainTaskDescriptor.parameter("trainingArguments", trainArguments);
            return trainTaskDescriptor;
        }
    }

    /**
     * SaveStatisticsTask runs on the older engine, so its descriptor is the SDK one that the older
     * composers add. The database settings are not set here: the task reads them from the process
     * variables.
     */
    public static class Tableau {
        private Tableau() {
        }

        /**
         * The fully qualified SDK `TaskDescriptor` is needed because the imported `TaskDescriptor`
         * is a different class; the keys come from the `SaveStatisticsTask` constants.
         */
        public static com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor<SaveStatisticsTask> saveStatistics(
                String experimentId, String inputFolder, String stepsJson) {
            return new com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor<>(SaveStatisticsTask.class)
                    .parameter(SaveStatisticsTask.PARAM_EXPERIMENT_ID, experimentId)
                    .parameter(SaveStatisticsTask.PARAM_INPUT_FOLDER, inputFolder)
                    .parameter(SaveStatisticsTask.PARAM_EXPERIMENT_STEPS, stepsJson);
        }

        /**
         * Reuses the three-argument factory and adds the parameters file, so both overloads share
         * the same base keys.
         */
        public static com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor<SaveStatisticsTask> saveStatistics(
                String experimentId, String inputFolder, String stepsJson, String parametersFile) {
            return saveStatistics(experimentId, inputFolder, stepsJson)
                    .parameter(SaveStatisticsTask.PARAM_PARAMETERS_FILE, parametersFile);
        }
    }
}
