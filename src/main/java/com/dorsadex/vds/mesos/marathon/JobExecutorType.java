/*
 * Executor kinds; MarathonUtil builds Docker tasks and commands only for MESOS_DOCKER, and native
 * ones otherwise.
 */
package com.dorsadex.vds.mesos.marathon;

public enum JobExecutorType {
  MESOS_DOCKER,
  MESOS_NATIVE;
}
