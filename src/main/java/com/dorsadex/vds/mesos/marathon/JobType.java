/*
 * Four job kinds, each mapped to a label value by lower-casing its name.
 */
package com.dorsadex.vds.mesos.marathon;

/**
 * Kind of a cluster job; its lower-case name is the app's "type" label, used to count running jobs
 * of a kind against their limits.
 */
public enum JobType {
  ROOT,
  EXPERIMENT,
  HPO,
  TASK;

  /**
   * HPO gives "hpo". toLowerCase uses the default locale.
   */
  public String getTypeName() {
    return name().toLowerCase();
  }

  /**
   * Whether a "type" label value names this job type.
   */
  public boolean isMatch(String typeLabel) {
    // Case-insensitive, so "Task" and "TASK" both match TASK. A null label never matches.
    return getTypeName().equalsIgnoreCase(typeLabel);
  }
}
