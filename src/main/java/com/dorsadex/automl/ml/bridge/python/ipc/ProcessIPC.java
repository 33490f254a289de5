/*
 * Runs a Python subprocess from a fixed command line and exchanges messages with it through a
 * MessageProcessor over the process's standard streams. It can put an extra directory first on the
 * child's PYTHONPATH. A background thread reads the child's stderr and writes each line to a
 * dedicated logger, at the level named in the text. start must run before request or stop, because
 * both use the message processor that start creates. stop sends a "stop" message, then always
 * interrupts the stderr thread and force-kills the process, while a failed request ends the whole
 * JVM.
 */
package com.dorsadex.automl.ml.bridge.python.ipc;

import ch.qos.logback.classic.Level;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.ml.bridge.python.ipc.transport.StdTransport;
import com.dorsadex.automl.ml.bridge.python.ipc.transport.TransportType;
import com.dorsadex.automl.util.PythonLogLevel;
import com.dorsadex.vds.util.spring.SpringContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;

/**
 * Manages individual IPC for one classifier.
 */
public class ProcessIPC {
  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private static final Logger pythonLogger = LoggerFactory.getLogger("PythonSubprocessLogger");

  /**
   * Alternation of the string form of every PythonLogLevel value; logPythonLine uses the first
   * match found anywhere in a line.
   */
  private static final Pattern LOG_MESSAGE_LOG_LEVEL_PATTERN = Pattern.compile(
      "(" + StringUtils.join(PythonLogLevel.values(), "|") + ")");

  /**
   * Level assumed for a stderr line that names no known level.
   */
  private static final PythonLogLevel DEFAULT_LOG_LEVEL = PythonLogLevel.INFO;

  private static final String PYTHON_PATH = "PYTHONPATH";

  private String uid;
  private MessageProcessor messageProcessor;
  /**
   * Null until start runs; isAlive treats null as not alive.
   */
  private Process process;
  private Thread stderrThread;

  private String additionalPythonPath;
  private TransportType transportType;
  private List<String> commandArgs;

  public ProcessIPC(String uid, TransportType transportType, List<String> commandArgs) {
    this.uid = uid;
    this.transportType = transportType;
    this.commandArgs = commandArgs;
  }

  public ProcessIPC(String uid, TransportType transportType, List<String> commandArgs, String additionalPythonPath) {
    this.uid = uid;
    this.transportType = transportType;
    this.commandArgs = commandArgs;
    this.additionalPythonPath = additionalPythonPath;
  }

  public void start() throws IOException {
    logger.info("Start process IPC: uid: {}. type: {}, args: {}", uid, transportType, commandArgs);
    ProcessBuilder pb = new ProcessBuilder(commandArgs);
    // The extra path goes before any inherited PYTHONPATH so its modules shadow same-named ones,
    // e.g. extra "/deps" with inherited "/lib" gives "/deps:/lib" on Unix.
    if (additionalPythonPath != null) {
      Map<String, String> env = pb.environment();
      String pythonPath = env.get(PYTHON_PATH);
      String mergedPythonPath;
      if (pythonPath != null) {
        StringBuilder builder = new StringBuilder(additionalPythonPath);
        builder.append(File.pathSeparator);
        builder.append(pythonPath);
        mergedPythonPath = builder.toString();
      } else {
        mergedPythonPath = additionalPythonPath;
      }
      env.put(PYTHON_PATH, mergedPythonPath);
    }
    process = pb.start();
    // Draining stderr at once keeps the child from blocking when the OS pipe buffer fills.
    this.stderrThread = new Thread(() -> copyErrorStream());
    stderrThread.start();

    // Only the STD transport is accepted; any other type throws IllegalStateException here, after
    // the process has already been launched.
    Preconditions.checkState(transportType == TransportType.STD, "Unexpected transport type: %s", transportType);
    this.messageProcessor = new MessageProcessor(new StdTransport(process));
  }

  /**
   * Synchronized so only one request/response pair at a time uses the shared streams. On
   * IOException it closes the Spring context with exit code 1 if one exists, then calls
   * System.exit, so the null return is not reached normally.
   */
  public synchronized Message request(Message message) {
    try {
      return this.messageProcessor.request(message);
    } catch (IOException e) {
      logger.error("Python process is not active! Application will be restarted! See details in python log file.", e);
      if (SpringContext.getApplicationContext() != null) {
        SpringApplication.exit(SpringContext.getApplicationContext(), (ExitCodeGenerator) () -> 1);
      }
      System.exit(1);
    }
    return null;
  }

  public void stop() {
    logger.info("Stop process IPC: uid: {}. type: {}", uid, transportType);
    try {
      // Calls the message processor directly rather than request, so a dead process is only logged
      // here and does not exit the JVM.
      messageProcessor.request(new Message(uid, "stop"));
    } catch (Exception e) {
      logger.warn("Exception on stop IPC: uid: {}, exc: {}", uid, e.getMessage());
    } finally {
      destroyProcess();
    }
  }

  public boolean isAlive() {
    if (process != null) {
      if (process.isAlive()) {
        return true;
      }
    }
    return false;
  }

  private void startProcess() throws IOException {
    ProcessBuilder pb = new ProcessBuilder(commandArgs);
    if (additionalPythonPath != null) {
      Map<String, String> env = pb.environment();
      env.put(PYTHON_PATH, mergePythonPath(env));
    }
    process = pb.start();
    this.stderrThread = new Thread(this::copyErrorStream);
    stderrThread.start();
  }

  private void destroyProcess() {
    // Setting the interrupt flag lets copyErrorStream tell a deliberate shutdown from a real
    // failure and stay silent when the stream closes as the process is killed.
    if (stderrThread != null && stderrThread.isAlive() && !stderrThread.isInterrupted()) {
      stderrThread.interrupt();
    }

    if (isAlive()) {
      process.destroyForcibly();
    }
  }

  private String mergePythonPath(Map<String, String> env) {
    String pythonPath = env.get(PYTHON_PATH);
    String mergedPythonPath;
    if (pythonPath != null) {
      StringBuilder builder = new StringBuilder(additionalPythonPath);
      builder.append(File.pathSeparator);
      builder.append(pythonPath);
      mergedPythonPath = builder.toString();
    } else {
      mergedPythonPath = additionalPythonPath;
    }
    return mergedPythonPath;
  }

  private void logPythonLine(String line) {
    // NUL characters become newlines and one trailing newline is dropped, e.g. "INFO a\0b\0"
    // becomes "INFO a\nb".
    String logLine = line.replace('\0', '\n');
    if (logLine.length() > 0 && logLine.charAt(logLine.length() - 1) == '\n') {
      logLine = logLine.substring(0, logLine.length() - 1);
    }
    String level = DEFAULT_LOG_LEVEL.name();
    Matcher matcher = LOG_MESSAGE_LOG_LEVEL_PATTERN.matcher(logLine);
    if (matcher.find()) {
      level = matcher.group();
    }

    // A line is written only when its level is one of the five below and enabled on pythonLogger;
    // any other line is dropped.
    Level pythonLevel = PythonLogLevel.toLevel(level, DEFAULT_LOG_LEVEL);
    if (pythonLogger.isDebugEnabled() && Level.DEBUG.equals(pythonLevel)) {
      pythonLogger.debug(logLine);
    } else if (pythonLogger.isInfoEnabled() && Level.INFO.equals(pythonLevel)) {
      pythonLogger.info(logLine);
    } else if (pythonLogger.isWarnEnabled() && Level.WARN.equals(pythonLevel)) {
      pythonLogger.warn(logLine);
    } else if (pythonLogger.isErrorEnabled() && Level.ERROR.equals(pythonLevel)) {
      pythonLogger.error(logLine);
    } else if (pythonLogger.isTraceEnabled() && Level.TRACE.equals(pythonLevel)) {
      pythonLogger.trace(logLine);
    }
  }

  private void copyErrorStream() {
    // Reads until the stream ends, normally when the process exits, and skips empty lines.
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
      reader.lines().filter(StringUtils::isNotEmpty).forEach(this::logPythonLine);
    } catch (Exception e) {
      // Failures after stop's interrupt are expected and not logged.
      if (!stderrThread.isInterrupted()) {
        logger.warn("Failed to copy streams for model ({}): tid: {}, e: {}", uid, stderrThread.getId(), e.getMessage());
      }
    }
  }
}
