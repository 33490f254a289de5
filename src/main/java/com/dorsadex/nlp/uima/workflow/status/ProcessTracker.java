/*
 * Keeps a running process's state in files under the "process" folder of a working directory: a
 * status word, the JVM's process id and an error text. Each writer replaces the whole file and
 * getProcessStatus reads the status back, so the last track call wins. Every I/O failure is logged
 * and swallowed, not thrown.
 */
package com.dorsadex.nlp.uima.workflow.status;

import com.dorsadex.nlp.uima.workflow.executor.FailedStepException;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessTracker {

  /**
   * Paths are relative to the working directory, and commons-io FileUtils.write creates the
   * "process" folder when it is missing.
   */
  private static final String STATUS_FILE = "process/process.status";
  private static final String PID_FILE = "process/process.pid";
  private static final String ERROR_FILE = "process/process.error";

  private static final Logger logger = LoggerFactory.getLogger(ProcessTracker.class);

  public enum Status {
    IN_PROGRESS,
    ERROR,
    COMPLETED
  }

  public static void track(File workingDir, Status status){
    try {
      // The false flag replaces the file, so it holds only the latest status name, for example
      // "COMPLETED".
      FileUtils.write(new File(workingDir, STATUS_FILE), status.name(), StandardCharsets.UTF_8, false);
    } catch (IOException e) {
      logger.error("Error during process tracking", e);
    }
  }

  public static void track(String workingDirPath, Status status){
    try {
      FileUtils.write(new File(new File(workingDirPath), STATUS_FILE), status.name(), StandardCharsets.UTF_8, false);
    } catch (IOException e) {
      logger.error("Error during process tracking", e);
    }
  }

  public static Status getProcessStatus(File workingDir) {
    try {
      String status = FileUtils.readFileToString(new File(workingDir, STATUS_FILE), StandardCharsets.UTF_8);
      // valueOf needs the exact enum name with nothing around it, or it throws
      // IllegalArgumentException, which is not caught here. A missing or unreadable file gives
      // null instead.
      return Status.valueOf(status);
    } catch (IOException e) {
      logger.error("Error during process status retrieval", e);
      return null;
    }
  }

  public static void savePID(File workingDir) {
    String processName = ManagementFactory.getRuntimeMXBean().getName();
    // Keeps the text before the first '@' of the runtime name, so "12345@host" gives "12345".
    String pid = processName.substring(0, processName.indexOf('@'));
    try {
      FileUtils.write(new File(workingDir, PID_FILE), pid, StandardCharsets.UTF_8, false);
    } catch (IOException e) {
      logger.error("Error during process pid save", e);
    }
  }

  public static void saveProcessError(String workingDirPath, Exception e){
    try {
      String errorMessage;
      if (e instanceof FailedStepException){
        FailedStepException fes = (FailedStepException)e;
        // For a step failure it records the failing task's name and the exception's own details.
        // Any other exception stores its full stack trace.
        errorMessage = "Failed step '" + fes.getFailedTask().getName() +"':\n\n" + fes.getErrorDetails();
      } else {
        errorMessage = ExceptionUtils.getStackTrace(e);
      }
      FileUtils.write(new File(new File(workingDirPath), ERROR_FILE), errorMessage, StandardCharsets.UTF_8);
    } catch (IOException exception) {
      logger.error("Error during process error save", exception);
    }
  }

}
