/*
 * Label keys for Marathon apps; the task builders here set only USER, to the submitting user.
 */
package com.dorsadex.vds.mesos.marathon;

public class JobLabel {
  public static final String USER = "user";
  public static final String TYPE = "type";
  public static final String HPO_ITERATION = "hpo-iteration";
  public static final String JOB_RESOURCE_TYPE = "resource-type";
}
