/*
 * Prepares an experiment's remote working directory and submits the workflow's root job to a
 * Marathon cluster. runWorkflow first rejects duplicate field codes and checks the root-job
 * quotas. It then builds the experiment config map and uploads it as JSON, along with the training
 * set, the additional inputs and optionally the local libs. Last, it builds a Marathon App with
 * createTask and submits it as a ROOT job. Every helper derives paths from the same two fields,
 * config and mesosProperties. With resetProcess set, the existing app group and most working
 * subdirectories are deleted first; otherwise any app already under the group prefix aborts the
 * run.
 */
package com.dorsadex.vds.mesos.marathon.runner;

import com.dorsadex.marathon.client.exception.MarathonException;
import com.dorsadex.marathon.client.model.v2.App;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.run.WorkflowRunner;
import com.dorsadex.vds.mesos.JobStatusUtil;
import com.dorsadex.vds.mesos.MesosExperimentDriver;
import com.dorsadex.vds.mesos.MesosProperties;
import com.dorsadex.vds.mesos.MesosUploader;
import com.dorsadex.vds.mesos.marathon.JobExecutorType;
import com.dorsadex.vds.mesos.marathon.JobType;
import com.dorsadex.vds.mesos.marathon.MarathonUtil;
import com.dorsadex.vds.mesos.marathon.VdsMarathonClient;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.upload.UploadSpec;
import com.dorsadex.vds.zookeeper.ZookeeperSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.text.StrSubstitutor;

public class MarathonWorkflowJobExecutor {

    /**
     * Directory names are appended by plain string concatenation, for example experimentWorkingDir
     * + INPUT + RESOURCES, so each ends with a slash and the working dir string must already end
     * with a separator.
     */
    public static final String INPUT = "input/";
    public static final String RESOURCES = "resources/";
    public static final String TRAINING_SET = "training-set/";
    public static final String TRAINING_SET_RAW = "training-set-raw/";
    public static final String OUTPUT = "output/";
    public static final String PROCESS = "process/";
    public static final String WORK = "work/";
    public static final String EXPERIMENT = "experiment/";
    public static final String CONFIG_DIR = "config/";
    public static final String USER_DIR = "user.dir";
    private static final String HYPERMODEL_DIR = ".hypermodel";
    private static final String DEPLOY_DIR = "deploy";

    private WorkflowRunner.WorkflowConfig config;
    private MesosProperties mesosProperties;

    public MarathonWorkflowJobExecutor(WorkflowRunner.WorkflowConfig config, MesosProperties mesosProperties) {
        this.config = config;
        this.mesosProperties = mesosProperties;
    }

    /**
     * Runs cml workflow.
     */
    public void runWorkflow() throws Exception {
        // validation
        validateParameters();
        // Both checks run before any remote change, so a failure leaves the cluster and the
        // working directory untouched. The quota check also sets the MESOS_MASTER and EVAL_USER
        // system properties, which later become visible to placeholder substitution.
        checkRootJobPreconditions();

        VdsMarathonClient client = MarathonUtil.getClient(mesosProperties.getMarathonApiEndpoint(),
                mesosProperties.getMarathonUserName(),
                mesosProperties.getMarathonPassword());

        String experimentWorkingDir = getExperimentWorkingDir();
        String uploadInputDir = experimentWorkingDir + INPUT;
        String uploadInputResourcesDir = uploadInputDir + RESOURCES;
        // Resolved after checkRootJobPreconditions, so a path such as "/data/${EVAL_USER}/set" can
        // use the EVAL_USER property set there.
        String trainingSetPath = resolveTrainingSetPathPlaceholder();

        Map<String, Object> evalConfig = initEvalConfig();

        String evalConfigJson = GsonUtils.GSON.toJson(evalConfig);

        MesosUploader uploader = new MesosUploader(mesosProperties);

        uploader.mkdir(experimentWorkingDir);
        // The command substitutions expand in the shell that exec runs, so the line records that
        // side's user and ids in passwd format in user.id.
        uploader.exec("echo \"$(whoami):x:$(id -u):$(id -g):$(whoami):/home/$(whoami):/bin/bash\" > " + experimentWorkingDir + "user.id");

        // The same id serves as the prefix for the existence checks and, with "/main" appended, as
        // the root task id.
        String appGroupId = MarathonUtil.getFixedAppId(mesosProperties.getUsername(), config.getExperimentGroupId());

        if (config.isResetProcess()) {
            if (client.isGroupPresent(appGroupId)) {
                client.deleteGroup(appGroupId, true);
            }

            deleteExperimentWorkingDirs(uploader);
        } else {
            // Without a reset, any leftover app under the prefix blocks the run; two apps give
            // "There are 2 applications in ...".
            int existingApps = client.getAppsByPrefix(appGroupId).size();
            if (existingApps > 0) {
                throw new IllegalStateException("There are " + existingApps + " applications in " + appGroupId + ". Use resetProcess() or cleanup group manually.");
            }
        }

        // The JSON is staged in a local temp file because the uploader transfers from local paths.
        Path tmpDir = Files.createTempDirectory("upload-");
        Path expConfigJson = tmpDir.resolve("experiment-config.json");

        Files.write(expConfigJson, evalConfigJson.getBytes(StandardCharsets.UTF_8));
        uploader.mkdir(uploadInputDir);
        uploader.mkdir(uploadInputResourcesDir);
        uploader.upload(Arrays.asList(new UploadSpec(expConfigJson.toString(), uploadInputDir + "experiment-config.json")));
        // Without a training set path, the training-set sync is skipped entirely. When a path is
        // given, getLimitNumDocs is passed along with it.
        if (trainingSetPath != null) {
            uploader.sync(trainingSetPath, uploadInputDir + TRAINING_SET, config.getLimitNumDocs());
        }

        // Directory sources are synced into resources/<destination>. For a file, the destination
        // is treated as a directory: it is created and the file is uploaded under its own name. A
        // source that is neither a file nor a directory is skipped silently.
        for (UploadSpec uploadSpec : config.getAdditionalInputs()) {
            File source = new File(uploadSpec.getSource());
            String target = uploadInputResourcesDir + uploadSpec.getDestination();
            if (source.isDirectory()) {
                uploader.sync(source.getAbsolutePath(), target);
            } else if (source.isFile()) {
                uploader.mkdir(target);
                uploader.upload(Arrays.asList(new UploadSpec(source.toString(), target + source.getName())));
            }
        }

        // The config directory is looked for as a sibling of the found lib directory and is synced
        // only if it exists.
        if (config.isUploadLibs()) {
            Path libDir = findLibDir();
            uploader.sync(libDir.toString(), experimentWorkingDir + "lib/");
            Path confDir = libDir.getParent().resolve("config");
            if (Files.exists(confDir)) {
                uploader.sync(confDir.toString(), experimentWorkingDir + CONFIG_DIR);
            }
        }

        App task = createTask(appGroupId);

        // Submitted only after every upload, so the root job starts with its inputs in place.
        client.submitJob(task, JobType.ROOT);
    }

    private void validateParameters() {
        // The cast means a non-String "fields" value fails with ClassCastException; a missing
        // value skips validation.
        String fieldJson = (String) config.getParameters().get("fields");
        if (fieldJson != null) {
            List<String> allFieldCodes = FieldInfoUtils.getAllFieldCodes(FieldInfoJsonUtils.fromJson(fieldJson));
            // Collects every code that occurs more than once. For codes [a, b, a], the set is {a}
            // and an IllegalArgumentException follows.
            Set<String> duplicateTags = allFieldCodes.stream()
                    .filter(field -> Collections.frequency(allFieldCodes, field) > 1)
                    .collect(Collectors.toSet());

            if (!duplicateTags.isEmpty()) {
                throw new IllegalArgumentException("Duplicate tags in answers: " + duplicateTags.toString());
            }
        }
    }

    private Map<String, Object> initEvalConfig() {
        Map<String, Object> evalConfig = new HashMap<>();
        evalConfig.put("experimentGroupId", config.getExperimentGroupId());

        String experimentWorkingDir = getExperimentWorkingDir();
        evalConfig.put("workingFolder", experimentWorkingDir);
        evalConfig.put("hyperModelClass", config.getHyperModelClass().getName());

        evalConfig.put("executionProfile", config.getParameters().getOrDefault("executionProfile", ExecutionProfile.DEBUG).toString());
        evalConfig.put("username", mesosProperties.getUsername());
        // Copied last, so a user parameter named workingFolder, username or the like overrides the
        // computed value. executionProfile falls back to DEBUG and is stored as a string.
        evalConfig.putAll(config.getParameters());
        return evalConfig;
    }

    private String getExperimentWorkingDir() {
        return mesosProperties.getExperimentWorkDir(config.getExperimentGroupId());
    }

    private void checkRootJobPreconditions() throws MarathonException {
        System.setProperty("MESOS_MASTER", mesosProperties.getMesosHead());
        System.setProperty("EVAL_USER", mesosProperties.getUsername());

        VdsMarathonClient client = MarathonUtil.getClient(mesosProperties.getMarathonApiEndpoint(),
                mesosProperties.getMarathonUserName(),
                mesosProperties.getMarathonPassword());


        // Root jobs are recognised only by id shape: /eval/<user>/<one segment>/main for this
        // user, and any user for the total.
        List<App> apps = client.getAppsByPrefix("/eval/");
        long currentUserRootJobs = apps.stream()
                .filter(a -> a.getId().matches("/eval/" + mesosProperties.getUsername() + "/[^/]+/main")).count();

        int maxUserRootJobs = ZookeeperSettings.getValueAsInt("/eval/mesos/maxRootJobsPerUser", 5);

        // The comparison is strict, so with the fallback of 5 a user who already has exactly 5
        // root jobs still passes.
        if (currentUserRootJobs > maxUserRootJobs) {
            throw new IllegalStateException("Maximum per-user limit for root jobs exceeded. " +
                    "Max per-user jobs: " + maxUserRootJobs +
                    ", current: " + currentUserRootJobs);
        }

        long currentTotalRootJobs = apps.stream()
                .filter(a -> a.getId().matches("/eval/[^/]+/[^/]+/main")).count();

        int maxRootJobs = ZookeeperSettings.getValueAsInt("/eval/mesos/maxRootJobsTotal", 20);

        if (currentTotalRootJobs > maxRootJobs) {
            throw new IllegalStateException("Maximum limit for root job exceeded. " +
                    "Max root jobs: " + maxRootJobs +
                    ", current: " + currentTotalRootJobs);
        }
    }


    private Path findLibDir() {
        // The search starts from the process's current directory, normalized to an absolute path.
        Path currentDir = Paths.get(".").toAbsolutePath().normalize();
        Path hypermodelDir = resolveHyperModelDir(currentDir);

        return resolveLibDir(hypermodelDir);
    }

    /**
     * Candidates are checked in order: ./.hypermodel, ../.hypermodel, then ./deploy; the first
     * existing directory wins.
     */
    private Path resolveHyperModelDir(Path currentDir) {
        Path currenLevelHmLib = currentDir.resolve(HYPERMODEL_DIR);
        if (Files.exists(currenLevelHmLib) && Files.isDirectory(currenLevelHmLib)) {
            return currenLevelHmLib;
        }

        Path parentHypermodelDir = currentDir.getParent().resolve(HYPERMODEL_DIR);
        if (Files.exists(parentHypermodelDir) && Files.isDirectory(parentHypermodelDir)) {
            return parentHypermodelDir;
        }

        currenLevelHmLib = currentDir.resolve(DEPLOY_DIR);
        if (Files.exists(currenLevelHmLib) && Files.isDirectory(currenLevelHmLib)) {
            return currenLevelHmLib;
        }

        throw new IllegalStateException(
                "Can't find '" + HYPERMODEL_DIR + "' or '"+ DEPLOY_DIR + "' dir. Please check that project was built completely.");
    }

    /**
     * Tries <dir>/lib first, then <dir>/<code>/<version>/lib, where code and version come from a
     * fresh instance of the hypermodel class.
     */
    private Path resolveLibDir(Path hypermodelDir) {
        Path libDir = hypermodelDir.resolve("lib");
        if (Files.exists(libDir) && Files.isDirectory(libDir)) {
            return libDir;
        }

        try {
            Hypermodel hypermodel = (Hypermodel) config.getHyperModelClass().newInstance();

            Path modeCodePath = hypermodelDir
                    .resolve(hypermodel.getCode())
                    .resolve(hypermodel.getVersion())
                    .resolve("lib");
            if (Files.exists(modeCodePath) && Files.isDirectory(modeCodePath)) {
                return modeCodePath;
            }

        } catch (Exception e) {
            // just nothing to do
        }

        throw new IllegalStateException("Can't find 'lib' dir under "  + hypermodelDir + ". Please check that project was built completely.");

    }

    private App createTask(String appGroupId) {

        // The root job's id is the zero-padded form of "0"; the same id names the status file and
        // the workflow log.
        String jobId = JobStatusUtil.padWithZeroes("0");
        String experimentWorkingDir = getExperimentWorkingDir();

        String statusFile = JobStatusUtil.getStatusFilePath(experimentWorkingDir, jobId, "main");

        int memory = config.getRootJobMemory();
        double cpu = config.getRootJobCpu();

        // ZooKeeper values override the local defaults. tempDir stays null when the key is absent
        // and is passed to buildCmd as null.
        String pathToJava = ZookeeperSettings.getValueAsString("/cluster/javaPath", mesosProperties.getPathToJava());

        String tempDir = ZookeeperSettings.getValueAsString("/cluster/tempDir", null);

        String jobExecutor = ZookeeperSettings.getValueAsString("/cluster/jobExecutor",
                JobExecutorType.MESOS_NATIVE.toString());

        String experimentGroupId = config.getExperimentGroupId();

        String rootTaskId = appGroupId + "/main";
        String cmd = MarathonUtil.buildCmd(jobExecutor, mesosProperties.getUsername(), experimentWorkingDir, pathToJava,
                tempDir, "000000", memory, MesosExperimentDriver.class, experimentGroupId,
                mesosProperties.getLogAggregatorAddr());

        App task = MarathonUtil.buildTask(jobExecutor, rootTaskId, cmd, mesosProperties.getUsername(), memory, cpu);

        // These environment variables tell the root job where its working dir, status file,
        // Marathon endpoint and Mesos master are.
        task.getEnv().put("JOB_STATUS_FILE", statusFile);
        task.getEnv().put("JAVA_PATH", pathToJava);

        task.getEnv().put("EVAL_WORKING_DIR", experimentWorkingDir);
        task.getEnv().put("MARATHON_ENDPOINT_URL", mesosProperties.getMarathonApiEndpoint());
        task.getEnv().put("EVAL_USER", mesosProperties.getUsername());
        task.getEnv().put("EVAL_EGID", experimentGroupId);
        task.getEnv().put("LOGSTASH_ADDR", mesosProperties.getLogAggregatorAddr());
        task.getEnv().put("MESOS_MASTER", mesosProperties.getMesosHead());
        task.getEnv().put("WORKFLOW_LOG_FILE", getWorkflowLogFile(jobId));

        task.getEnv().put("JOB_ID", jobId);
        // The type label holds the lowercase ROOT name, "root".
        task.getLabels().put("type", JobType.ROOT.name().toLowerCase());
        task.getLabels().put("resource-type", "train.root");

        return task;
    }

    private String getWorkflowLogFile(String jobId) {
        // For jobId J, this gives <workdir>process/logs/workflow-J.log.
        return getExperimentWorkingDir() + PROCESS + "logs/" + "workflow-" + jobId + ".log";
    }

    private String resolveTrainingSetPathPlaceholder() {
        String path = config.getTrainingSetPath();
        if (path == null) {
            return null;
        }
        // Substitution runs only when "${" appears; StrSubstitutor leaves unknown variables
        // unchanged in the string.
        return path.contains("${") ? StrSubstitutor.replace(path, getAllEnvVars()) : path;
    }

    private void deleteExperimentWorkingDirs(MesosUploader uploader) throws IOException {
        String experimentWorkingDir = getExperimentWorkingDir();
        // input/ itself survives, apart from training-set-raw, so the resources and training-set
        // folders are re-synced over their existing content.
        uploader.delete(experimentWorkingDir + PROCESS);
        uploader.delete(experimentWorkingDir + EXPERIMENT);
        uploader.delete(experimentWorkingDir + CONFIG_DIR);
        uploader.delete(experimentWorkingDir + WORK);
        uploader.delete(experimentWorkingDir + OUTPUT);
        uploader.delete(experimentWorkingDir + INPUT + TRAINING_SET_RAW);
    }

    private Map<String, String> getAllEnvVars() {
        Map<String, String> varsMap = new HashMap<>();
        // Environment variables go in first and system properties after them, so a property with
        // the same name replaces the environment value.
        varsMap.putAll(System.getenv());
        System.getProperties().entrySet().forEach(e -> varsMap.put((String) e.getKey(), (String) e.getValue()));
        return varsMap;
    }

}
