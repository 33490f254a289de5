/*
 * Static helpers that build Marathon app definitions and launch commands for cluster jobs, submit
 * them, and read the running job's own settings from environment variables. buildCmd makes the
 * Java launch line, which the Docker variant wraps in a setup-and-su shell line. buildTask puts
 * that command into a one-instance App whose memory and CPU are capped by ZooKeeper limits, and
 * submitTaskAndWaitForCompletion submits it and blocks until the job finishes. The no-argument
 * getClient creates a fresh client from MARATHON_ENDPOINT_URL on every call, so no client is
 * shared between calls. Inside a running job, sendStopAppAndWaitForKill keeps asking Marathon to
 * stop the job's own app until it is gone, with a shutdown hook that forces the given exit code.
 */
package com.dorsadex.vds.mesos.marathon;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.marathon.client.exception.MarathonException;
import com.dorsadex.marathon.client.model.v2.App;
import com.dorsadex.marathon.client.model.v2.Container;
import com.dorsadex.marathon.client.model.v2.Docker;
import com.dorsadex.marathon.client.model.v2.HealthCheck;
import com.dorsadex.marathon.client.model.v2.LocalVolume;
import com.dorsadex.marathon.client.model.v2.Volume;
import com.dorsadex.nlp.uima.workflow.task.ClusterJobParams;
import com.dorsadex.vds.zookeeper.ZookeeperSettings;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.activiti.engine.task.Task;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarathonUtil {
  private static final Logger logger = LoggerFactory.getLogger(MarathonUtil.class);

  /**
   * Matches any run of characters other than lowercase letters, digits, hyphen, dot or slash;
   * fixPath turns each such run into a single hyphen.
   */
  private static final String MARATHON_NOT_SUPPORTED_SYMBOLS_PATTERN = "[^a-z0-9\\-./]+";
  /**
   * Runs of hyphens or dots directly after a slash, and then directly before one, are collapsed
   * into that slash.
   */
  private static final String HYPHENS_AND_DOTS_AFTER_FORWARD_SLASH_PATTERN = "/[\\-.]+";
  private static final String HYPHENS_AND_DOTS_BEFORE_FORWARD_SLASH_PATTERN = "[\\-.]+/";

  /**
   * Matches ids of exactly four segments ending in 'main', such as /eval/u/g/main.
   */
  private static final Pattern ROOT_JOB_PATTERN = Pattern.compile("/[^/]+/[^/]+/[^/]+/main");


  private MarathonUtil() {

  }

  public static VdsMarathonClient getClient() {
    return new VdsMarathonClient(System.getenv("MARATHON_ENDPOINT_URL"));
  }

  public static VdsMarathonClient getClient(String endpointUrl, String userName, String password) {
    return new VdsMarathonClient(endpointUrl, userName, password);
  }

  public static App buildTask(String executor, String taskId, String cmd, String user, double mem, double cpu) {
    // The executor is compared as a string with the enum name, so null or any other value falls
    // through to the native task.
    if (JobExecutorType.MESOS_DOCKER.toString().equals(executor)) {
      return buildDockerTask(taskId, cmd, user, mem, cpu);
    }
    // default type
    return buildNativeTask(taskId, cmd, user, mem, cpu);
  }

  public static String buildCmd(String executor, String user, String workingDir, String pathToJavaExec, String tempDir,
                                String jobId, int memory, Class<?> appClass) {
    // Takes egid and the logstash address from this process's EVAL_EGID and LOGSTASH_ADDR
    // environment variables.
    return buildCmd(executor, user, workingDir, pathToJavaExec, tempDir, jobId, memory, appClass, getEgid(),
        System.getenv("LOGSTASH_ADDR"));
  }

  public static String buildCmd(String executor, String user, String workingDir, String pathToJavaExec, String tempDir,
                                String jobId, int memory, Class<?> appClass, String egid, String logstashAddr) {
    if (JobExecutorType.MESOS_DOCKER.toString().equals(executor)) {
      return buildDockerCmd(user, workingDir, pathToJavaExec, tempDir, jobId, memory, appClass, egid, logstashAddr);
    }
    // default type
    return buildNativeCmd(user, workingDir, pathToJavaExec, tempDir, jobId, memory, appClass, egid, logstashAddr);
  }

  /**
   * The HTTP /health check pairs with the --server.port=$PORT0 argument in the built command.
   */
  private static App buildNativeTask(String taskId, String cmd, String user, double mem, double cpu) {
    App task = new App();
    task.setId(taskId);
    task.setCmd(cmd);
    task.setUser(user);
    task.setMem(fixMemoryByLimit(mem));
    task.setCpus(fixCpuByLimit(cpu));
    task.setInstances(Integer.valueOf(1));
    task.setEnv(new HashMap<>());
    task.setLabels(new HashMap<>());
    task.getLabels().put(JobLabel.USER, user);
    addHealthCheck(task);
    return task;
  }

  /**
   * Same settings as the native task, plus a Docker container with a fixed image, no forced pull,
   * and host /data mounted read-write at /data.
   */
  private static App buildDockerTask(String taskId, String cmd, String user, double mem, double cpu) {
    App task = new App();
    task.setId(taskId);
    task.setCmd(cmd);
    task.setUser(user);
    task.setMem(fixMemoryByLimit(mem));
    task.setCpus(fixCpuByLimit(cpu));
    task.setInstances(Integer.valueOf(1));
    task.setEnv(new HashMap<>());
    task.setLabels(new HashMap<>());
    task.getLabels().put(JobLabel.USER, user);

    Container container = new Container();
    container.setType("DOCKER");

    Docker docker = new Docker();
    docker.setImage("dorsadex/vds-extract-app:mesos-eval-job");
    docker.setForcePullImage(false);
    container.setDocker(docker);

    LocalVolume dataVolume = new LocalVolume();
    dataVolume.setContainerPath("/data");
    dataVolume.setHostPath("/data");
    dataVolume.setMode("RW");

    List<Volume> volumes = Arrays.asList(dataVolume);
    container.setVolumes(volumes);

    addHealthCheck(task);

    task.setContainer(container);
    return task;
  }

  private static void addHealthCheck(App task) {
    HealthCheck healthCheck = new HealthCheck();
    healthCheck.setPath("/health");
    healthCheck.setProtocol("HTTP");
    task.setHealthChecks(Arrays.asList(healthCheck));
  }

  private static String buildDockerCmd(String user, String workingDir, String pathToJavaExec, String tempDir,
                                       String jobId, int memory, Class<?> appClass,
                                       String egid, String logstashAddr) {

    // The Docker command sources the setup script, appends the user.id file from workingDir to
    // /etc/passwd, then runs the Java line as that user from workingDir.
    String javaCmd =
        buildNativeCmd(user, workingDir, pathToJavaExec, tempDir, jobId, memory, appClass, egid, logstashAddr);

    String cmd =
        ". /setup-mesos-job.sh " +
            "&& cat ${workingDir}user.id >> /etc/passwd " +
            "&& su ${user} -c 'cd ${workingDir} && ${javaCmd}'";

    // javaCmd is placed inside single quotes, so it must contain none itself.
    return StrSubstitutor.replace(cmd, ImmutableMap.of("workingDir", workingDir, "user", user, "javaCmd", javaCmd));
  }

  /**
   * Fills ${} placeholders; $PORT0 has no braces, so the shell expands it instead. With memory
   * 2048, the heap flag is -Xmx2016M. The jar, log folder and log file paths are joined to
   * workingDir with no separator, so workingDir must end with '/'. The tmpdir flag appears only
   * when tempDir is non-null, and the logstash flag only when logstashAddr is not blank.
   */
  private static String buildNativeCmd(String user, String workingDir, String pathToJavaExec, String tempDir,
                                       String jobId, int memory, Class<?> appClass, String egid, String logstashAddr) {
    // -Xmx is the requested memory minus 32 MB kept outside the heap
    return StrSubstitutor.replace("${pathToJavaExec} -Xmx${memory}M -Dfile.encoding=UTF8"
            + (tempDir != null ? " -Djava.io.tmpdir=" + tempDir : "")
            + " -DWORKFLOW_LOG_FOLDER=${logFolder} -DWORKFLOW_LOG_FILE=${logFile} -Dcluster.job.id=${jobId}"
            + " -DEVAL_EGID=${egid}" + " ${logstash} -jar ${appJar}" + " --appClass=${appClass}" + " --server.port=$PORT0",
        ImmutableMap.<String, String>builder()
            .put("pathToJavaExec", pathToJavaExec)
            .put("memory", String.valueOf(memory - 32))
            .put("appJar", workingDir + "lib/vds-spring-boot-app.jar")
            .put("appClass", appClass.getName())
            .put("logFolder", workingDir + "process/logs/")
            .put("logFile", "workflow-" + jobId + ".log")
            .put("jobId", jobId)
            .put("egid", egid)
            .put("logstash", StringUtils.isNotBlank(logstashAddr) ? "-DLOGSTASH_ADDR=" + logstashAddr : "")
            .build()
    );
  }

  public static JobStatus submitTaskAndWaitForCompletion(App job, JobType jobType, Path statusFile) throws MarathonException {
    VdsMarathonClient client = getClient();
    client.submitJob(job, jobType);
    // The wait goes through waitForJobCompletion, which builds another client instead of reusing
    // this one.
    return waitForJobCompletion(job.getId(), statusFile);
  }

  public static JobStatus waitForJobCompletion(String appId, Path statusFile) throws MarathonException {
    return getClient().waitForJobCompletion(appId, statusFile);
  }

  public static boolean isJobRunning(String appId) throws MarathonException {
    return getClient().isJobPresent(appId);
  }

  /**
   * Example: user 'Ann_B' with group 'G 1' gives /eval/ann-b/g-1.
   */
  public static String getFixedAppId(String username, String experimentGroup) {
    return fixPath(String.format("/eval/%s/%s", username, experimentGroup));
  }

  /**
   * Steps run in order: lowercase, underscores to hyphens, unsupported runs to a hyphen, then
   * hyphens or dots touching a slash are dropped. Example: '/My Job/.x_' becomes '/my-job/x-'; a
   * trailing hyphen is kept.
   */
  public static String fixPath(String path) {
    return path.toLowerCase()
        .replaceAll("_", "-")
        .replaceAll(MARATHON_NOT_SUPPORTED_SYMBOLS_PATTERN, "-")
        .replaceAll(HYPHENS_AND_DOTS_AFTER_FORWARD_SLASH_PATTERN, "/")
        .replaceAll(HYPHENS_AND_DOTS_BEFORE_FORWARD_SLASH_PATTERN, "/");
  }

  /**
   * Loops until Marathon no longer lists this job's app, calling stopApp and pausing 30 seconds
   * each round.
   */
  public static void sendStopAppAndWaitForKill(int exitCode) {
    VdsMarathonClient client = getClient();
    String appId = getAppId();

    // Registered before the loop, so a JVM shutdown that begins while stopping still ends with
    // exitCode.
    registerHookExitOnShutdown(exitCode);

    while (true) {
      // keep calling marathon until the job is no longer present
      try {
        if (!client.isJobPresent(appId)) {
          logger.info("Job '{}' is not present.", appId);
          break;
        }
      } catch (MarathonException me) {
        // A failed presence check does not end the loop, and stopApp is still attempted.
        logger.error("Error during job '{}' presence checking.", appId, me);
      }

      try {
        client.stopApp(appId);
      } catch (Exception e) {
        logger.error("Error during stopping app {}", appId, e);
      }
      sleep(30000);
    }
  }

  public static void registerHookExitOnShutdown(int exitCode) {
    // halt skips the remaining shutdown steps and forces exitCode as the process status, whatever
    // status started the shutdown.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> Runtime.getRuntime().halt(exitCode)));
  }

  public static void sleep(int sleepMs) {
    try {
      Thread.sleep(sleepMs);
    } catch (InterruptedException e) {
      // Restores the interrupt flag instead of throwing, so callers must check it themselves.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Get marathon app id
   * MARATHON_APP_ID={value}
   *
   * @return appId
   */
  public static String getAppId() {
    return System.getenv("MARATHON_APP_ID");
  }

  /**
   * Get jobName
   * JOB_NAME={value}
   *
   * @return jobName
   */
  public static String getJobName() {
    return System.getenv("JOB_NAME");
  }


  /**
   * Get marathon mesos task id
   * MESOS_TASK_ID={value}
   *
   * @return taskId
   */
  public static String getTaskId() {
    return System.getenv("MESOS_TASK_ID");
  }

  /**
   * Get eval group
   * EVAL_EGID={value}
   *
   * @return egid
   */
  public static String getEgid() {
    return System.getenv("EVAL_EGID");
  }

  /**
   * Get owner of the task
   * EVAL_USER={value}
   *
   * @return user
   */
  public static String getUser() {
    return System.getenv("EVAL_USER");
  }

  /**
   * Is current task executing /${user}/${egid}/main job
   *
   * @return true if the app id matches the root job pattern
   */
  public static boolean isRootJob() {
    // The whole MARATHON_APP_ID must fit the four-segment pattern, so it must be set.
    return ROOT_JOB_PATTERN.matcher(getAppId()).matches();
  }

  /**
   * Rounds the CPU share Marathon exposes and clamps it to at least 1: '0.4' gives 1 and '2.6'
   * gives 3, while an unset or unparseable value gives 1.
   */
  public static int getCpus() {
    int cpus = 1;
    String cpusStr = System.getenv("MARATHON_APP_RESOURCE_CPUS");
    if (cpusStr != null) {
      try {
        cpus = (int) Math.round(Double.parseDouble(cpusStr));
        if (cpus < 1) {
          cpus = 1;
        }
      } catch (NumberFormatException nfe) {
        logger.error("Error parsing cpu value from '{}'. Fallback to default value 1", cpusStr);
      }
    }
    return cpus;
  }

  /**
   * Uses the job name if it is not blank, else the subcontext path plus the task name with slashes
   * turned into hyphens. It then appends the task id, normalizes the result, prefixes the eval app
   * id, and turns every dot into a slash. Example: user 'u', egid 'g', no name or context, task
   * 'Run A' with id '42' gives /eval/u/g/run-a-42.
   */
  public static String buildJobId(Task bpTask, String egid, String username, ClusterJobParams params) {
    String jobName = params.getJobName();
    String subcontext = params.getJobContext();
    String taskPath = StringUtils.isNotBlank(jobName)
        ? jobName
        : buildTaskPath(subcontext) + bpTask.getName().replace("/", "-");
    return (getFixedAppId(username, egid) + fixPath("/" + taskPath + "-" + bpTask.getId())).replace(".", "/");
  }

  public static String buildTaskPath(String subcontext) {
    // A null subcontext adds no prefix; otherwise it becomes a leading path segment.
    return subcontext != null ? subcontext + "/" : "";
  }

  private static double fixCpuByLimit(double cpu) {
    // The limit defaults to the request, so a missing setting leaves the value unchanged; the
    // smaller of the two is returned.
    double cpuLimit = ZookeeperSettings.getValueAsDouble("/eval/mesos/maxCpuPerJob", cpu);
    if (cpuLimit < cpu) {
      logger.info("Requested CPU {}, but limit is {}. Decrease.", cpu, cpuLimit);
      return cpuLimit;
    }
    return cpu;
  }

  private static double fixMemoryByLimit(double mem) {
    // Same capping as for CPU, read from the memory limit key.
    double memLimit = ZookeeperSettings.getValueAsDouble("/eval/mesos/maxMemoryPerJob", mem);
    if (memLimit < mem) {
      logger.info("Requested memory {}, but limit is {}. Descrease.", mem, memLimit);
      return memLimit;
    }
    return mem;
  }
}
