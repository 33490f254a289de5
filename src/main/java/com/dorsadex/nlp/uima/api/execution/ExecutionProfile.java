package com.dorsadex.nlp.uima.api.execution;

/**
 * Execution profiles: PRODUCTION or DEBUG mode.
 *
 */
public enum ExecutionProfile {
  /**
   * Only two profiles exist, so a switch over them needs both cases.
   */
  PRODUCTION,
  DEBUG
}
