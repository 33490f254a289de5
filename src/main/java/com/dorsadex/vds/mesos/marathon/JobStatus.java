/*
 * Job outcome states, as returned by MarathonUtil's wait-for-completion helpers.
 */
package com.dorsadex.vds.mesos.marathon;

public enum JobStatus {
  NOT_STARTED,
  STARTED,
  COMPLETED,
  FAILED,
  CRASHED
}
