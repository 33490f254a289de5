/*
 * Persists the progress of a hyperparameter search under a hidden state directory inside the work
 * directory, so a run can resume after a restart. That directory holds a start-time file, a
 * current-iteration number file, and two folders of experiments: current for the iteration in
 * progress and completed for results. Each experiment is stored as its Parameters in Gson JSON, in
 * a file named from its iteration and id, and beginIteration also writes each experiment's run
 * settings to <workDir>/<id>/config/parameters.json. The expected order is beginIteration, then
 * saving results to completed, then finishIteration, which clears current and advances the stored
 * number.
 */
package com.dorsadex.vds.hpo.state;

import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.hpo.dto.HpoExperimentData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpoExperimentsStateService {
    private static final Logger logger     = LoggerFactory.getLogger(HpoExperimentsStateService.class);
    /**
     * saveFixedResult stores this value both as the experiment's iteration and as the current
     * iteration; %04d renders it as "-001", which iterationFromFileName parses back to -1.
     */
    public static final  int    FIXED_RESULT_ITERATION = -1;

    private static final String PARAMETERS_FILE_NAME = "parameters.json";

    private static final String START_TIME_FILE = "start-time";
    private static final String COMPLETED_ITERATION_DIR = "completed";
    private static final String CURRENT_ITERATION_DIR   = "current";
    private static final String ITERATION_NUMBER_FILE   = "current-iteration";

    private static final String HPO_STATE_SUBDIR               = ".hpo-experiments-state";
    private static final String ITERATION_RESULT_FILE_PREFIX   = "iteration-";
    /**
     * Example: iteration 3 and id "abc" give "iteration-0003.abc.json". The parsers below assume
     * exactly four characters after the prefix, so iterations must lie between -999 and 9999.
     */
    private static final String ITERATION_FILE_FORMAT          = ITERATION_RESULT_FILE_PREFIX + "%04d.%s.json";

    private Path workDir;
    private Path storeDir;

    /**
     * createDirectories does nothing when a folder already exists, so reopening an existing work
     * directory keeps its state.
     */
    public HpoExperimentsStateService(String workDir) throws IOException {
        this.workDir = Paths.get(workDir);
        this.storeDir = Paths.get(workDir, HPO_STATE_SUBDIR);
        Files.createDirectories(storeDir);
        Files.createDirectories(completedDir());
        Files.createDirectories(currentDir());
    }

    public Path getWorkDir() {
        return workDir;
    }

    /**
     * Keeps the first recorded start time across restarts: an existing file wins over startedAt. A
     * file that exists but cannot be read or parsed throws IllegalStateException instead of being
     * overwritten.
     */
    public long initStartTimeIfNotExist(long startedAt) throws IOException {
        Path file = startTimeFile();

        if (file.toFile().exists()){
            Optional<Long> start = readStartTime();
            if (start.isPresent()){
                return start.get();
            } else {
                String message = String.format("HPO start time is not exist in file %s.", file.toString());
                logger.error(message);
                throw new IllegalStateException(message);
            }
        }

        Files.write(file, String.valueOf(startedAt).getBytes(StandardCharsets.UTF_8));
        return startedAt;
    }

    /**
     * Returns empty when the file is missing, unreadable or not a bare number; surrounding
     * whitespace such as a trailing newline also fails the parse.
     */
    public Optional<Long> readStartTime(){
        if (!startTimeFile().toFile().exists()){
            return Optional.empty();
        }

        Long startTime = null;
        try {
            startTime = Long.parseLong(new String(Files.readAllBytes(startTimeFile()), StandardCharsets.UTF_8));
            return Optional.of(startTime);
        } catch (NumberFormatException | IOException e) {
            logger.error("Error reading hpo start time.", e);
            return Optional.empty();
        }
    }

    /**
     * Falls back to 0 when the file is missing or unreadable. The value can be -1 after
     * saveFixedResult.
     */
    public int readCurrentIteration(){
        Path currentIterationFile = currentIterationFile();

        if (currentIterationFile.toFile().exists()) {
            try {
                return Integer.parseInt(new String(Files.readAllBytes(currentIterationFile()), StandardCharsets.UTF_8));
            } catch (NumberFormatException | IOException e) {
                logger.error("Error reading iteration number", e);
                return 0;
            }
        } else {
            return 0;
        }
    }

    public Set<HpoExperimentData> readCompletedIterationsResults(){
        return readExperiments(completedDir());
    }

    public Set<HpoExperimentData> readCurrentIterationsState(){
        return readExperiments(currentDir());
    }

    public boolean isCurrentIterationsStateEmpty(){
        // Counts any entry in the folder, including ones that are not iteration files.
        if(currentDir().toFile().list().length == 0){
            return true;
        }
        return false;
    }

    /**
     * Builds the file name from the stored current iteration, so the call only finds experiments
     * written by beginIteration for that same iteration; a missing file gives empty.
     */
    public Optional<Parameters> readExperimentParameters(String experimentId){
        int iteration = readCurrentIteration();
        Path file = currentDir().resolve(iterationFileName(iteration, experimentId));

        String json = null;
        try {
            json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            final Parameters parameters = GsonUtils.GSON.fromJson(json, Parameters.class);
            return Optional.of(parameters);
        } catch (IOException e) {
            logger.error("Error reading parameters {} for experiment {}", file.toString(), experimentId, e);
            return Optional.empty();
        }
    }

    public void saveCompletedIterationResults(Set<HpoExperimentData> experimentData){
        writeExperiments(experimentData, completedDir());
    }

    public void writeSingleExperimentsResults(HpoExperimentData experimentData){
        writeExperiment(experimentData, completedDir());
    }

    /**
     * The iteration number comes from the first element alone, so all entries are expected to
     * share it; an empty set throws NoSuchElementException. The number is stored before the files
     * are written under it.
     */
    public void beginIteration(Set<HpoExperimentData> experimentData){
        HpoExperimentData firstExp = experimentData.iterator().next();
        storeCurrentIteration(firstExp.getIteration());
        writeExperiments(experimentData, currentDir());
        writeExperimentConfigs(experimentData);
    }

    /**
     * If cleaning fails, the number is not advanced, so the same iteration stays current.
     */
    public void finishIteration(int currentIteration){
        Path current = currentDir();
        try {
            FileUtils.cleanDirectory(current.toFile());
            storeCurrentIteration(currentIteration + 1); // iteration completed, make next iteration current
        } catch (IOException e) {
            logger.error("Error clean-up current iteration state directory {}", current);
        }
    }

    /**
     * Mutates the caller's object by setting its iteration to -1 before writing it.
     */
    public void saveFixedResult(HpoExperimentData experiment){
        experiment.setIteration(FIXED_RESULT_ITERATION);
        storeCurrentIteration(FIXED_RESULT_ITERATION);
        writeExperiment(experiment, completedDir());
        writeExperimentConfig(experiment);
    }

    /**
     * Deletes every subfolder of the work directory whose name is not in experimentIds, except the
     * state folder; plain files are kept. A failed delete throws and leaves later folders
     * untouched.
     */
    public void cleanExperiments(List<String> experimentIds) throws IOException {
        File[] files = workDir.toFile().listFiles(f ->
                f.isDirectory() && !experimentIds.contains(f.getName())
                        && !f.getName().equals(HPO_STATE_SUBDIR)
        );
        if (files!=null && files.length>0) {
            for (File file : Arrays.asList(files)) {
                FileUtils.deleteDirectory(file);
            }
        }
    }

    /**
     * Results are de-duplicated by experiment id, so when completed holds the same id for several
     * iterations, only the first file met survives, and directory stream order is unspecified. On
     * an I/O error, whatever was read so far is returned.
     */
    private Set<HpoExperimentData> readExperiments(Path sourceDir){
        Set<HpoExperimentData> results = new LinkedHashSet<>();

        try(DirectoryStream<Path> stream = Files.newDirectoryStream(sourceDir)) {
            for (Path entry: stream) {
                Optional<HpoExperimentData> experiment = readExperimentFile(entry);
                if (experiment.isPresent()) {
                    results.add(experiment.get());
                }
            }
        } catch (IOException e){
            logger.error("Error reading hpo store dir {}", storeDir, e);
        }

        return  results;
    }

    /**
     * Skips folders and names without the iteration prefix. The experiment-parameters map is not
     * restored and stays null. A prefixed name whose next four characters are not a number throws
     * NumberFormatException, which is not caught here.
     */
    private Optional<HpoExperimentData> readExperimentFile(Path file){
        final String filename = file.getFileName().toString();

        if (!file.toFile().isFile() || !filename.startsWith(ITERATION_RESULT_FILE_PREFIX)){
            return Optional.empty();
        }

        String json = null;
        try {
            json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            final Parameters parameters = GsonUtils.GSON.fromJson(json, Parameters.class);

            String id = experimentIdFromFileName(filename);
            int iteration = iterationFromFileName(filename);
            HpoExperimentData experiment = new HpoExperimentData(id).setParameters(parameters).setIteration(iteration);
            return Optional.of(experiment);

        } catch (IOException e) {
            logger.error("Error reading parameters from {}", file, e);
            return Optional.empty();
        }
    }

    private void writeExperiments(Set<HpoExperimentData> experiments, Path targetDir){
        experiments.forEach(experiment -> writeExperiment(experiment, targetDir));
    }

    /**
     * Files.write creates or overwrites the file. Failures are logged only, so callers carry on as
     * if the write succeeded.
     */
    private void writeExperiment(HpoExperimentData experiment, Path targetDir){
        final String id = experiment.getId();
        try {
            final Parameters parameters = experiment.getParameters();
            final String json = GsonUtils.GSON.toJson(parameters);
            final Path file = targetDir.resolve(iterationFileName(experiment.getIteration(), id));
            Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.error("Error writing parameters for experiment {}", id, e);
        }
    }

    private void writeExperimentConfigs(Set<HpoExperimentData> experiments){
        experiments.forEach(this::writeExperimentConfig);
    }

    private void writeExperimentConfig(HpoExperimentData experiment){
        final String id = experiment.getId();
        try {
            Path parametersFile = workDir.resolve(Paths.get(id, "config", PARAMETERS_FILE_NAME));
            JsonSerializationUtil.writeObject(parametersFile.toFile(), experiment.getExperimentParameters());
        } catch (IOException e) {
            logger.error("Error writing data for experiment {}", id, e);
        }
    }

    private static String iterationFileName(int iteration, String id) {
        return String.format(ITERATION_FILE_FORMAT, iteration, id);
    }

    /**
     * A failed write is only logged, which leaves the previous number in place.
     */
    private void storeCurrentIteration(int iteration){
        Path store = currentIterationFile();
        try {
            Files.write(store, String.valueOf(iteration).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.error("Error storing current interation", e);
        }
    }

    private Path startTimeFile(){
        return storeDir.resolve(START_TIME_FILE);
    }

    private Path currentIterationFile(){
        return storeDir.resolve(ITERATION_NUMBER_FILE);
    }

    private Path currentDir(){
        return storeDir.resolve(CURRENT_ITERATION_DIR);
    }

    private Path completedDir(){
        return storeDir.resolve(COMPLETED_ITERATION_DIR);
    }

    /**
     * Takes the text between "iteration-NNNN." and ".json"; for example, "iteration-0003.abc.json"
     * yields "abc".
     */
    private static String experimentIdFromFileName(String filename){
        return filename.substring(
                ITERATION_RESULT_FILE_PREFIX.length() + "9999".length() + 1,
                filename.length() - ".json".length());
    }

    private static int iterationFromFileName(String filename){
        return Integer.valueOf(filename.substring(
                ITERATION_RESULT_FILE_PREFIX.length(),
                ITERATION_RESULT_FILE_PREFIX.length() + "9999".length()));
    }
}
