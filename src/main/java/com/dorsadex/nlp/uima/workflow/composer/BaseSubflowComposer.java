/*
 * Gives sub-workflow composers per-job cluster settings, filled once during initialize. withConfig
 * looks up a job's settings and falls back to one shared default instance for unknown job names.
 */
package com.dorsadex.nlp.uima.workflow.composer;

import com.dorsadex.nlp.uima.workflow.task.ClusterJobParams;
import com.dorsadex.vds.composer.util.ComposerUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSubflowComposer implements ISubWorkflowComposer {
	private static final Logger logger = LoggerFactory.getLogger(BaseSubflowComposer.class);
	private static final ClusterJobParams DEFAULT_JOB_PARAMS = new ClusterJobParams();

	protected Map<String, ClusterJobParams> clusterJobConfigsMap = new HashMap<>();

	@Override
	public void initialize(Map<String, Object> params) {
		initClusterJobsConfig(params);
	}

	protected ClusterJobParams withConfig(String jobName) {
		return clusterJobConfigsMap.getOrDefault(jobName, DEFAULT_JOB_PARAMS);
	}

	private void initClusterJobsConfig(Map<String, Object> params) {
		// The three sources are applied to the same map in this order, so later steps act on what
		// earlier ones put in. A failure reading the settings file is only logged, and the
		// parameter overrides still run.
		clusterJobConfigsMap.putAll(ComposerUtil.getClusterJobParams(this));
		try {
			ComposerUtil.readClusterJobSettingsFromHmParams(clusterJobConfigsMap);
		} catch (IOException e) {
			logger.error("Error during reading/parsing cluster job config file", e);
		}
		ComposerUtil.overrideClusterJobSettingsFromParams(clusterJobConfigsMap, params);
	}
}
