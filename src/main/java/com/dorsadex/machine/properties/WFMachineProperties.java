/*
 * Spring fills three HTTP connection settings from configuration, each with its own default, under
 * the qualifier name wfMachineProperties.
 */
package com.dorsadex.machine.properties;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Qualifier("wfMachineProperties")
public class WFMachineProperties {

	/**
	 * Default 20 per host and 200 in total when the keys are missing.
	 */
	@Value("${dorsatix.http.connectionmanager.maxhostconnections:20}")
	private int defaultMaxConnectionsPerHost;

	@Value("${dorsatix.http.connectionmanager.maxtotalconnections:200}")
	private int maxTotalConnections;

	/**
	 * Same key as in LocalDorsaTixTaskExecutorProperty, but defaulting to 90000 here.
	 */
	@Value("${dorsatix.http.client.connection.timeout:90000}")
	private int connectionTimeout;

	/**
	 * Each getter autoboxes an int field, so it never returns null.
	 */
	public Integer getDefaultMaxConnectionsPerHost() {
		return defaultMaxConnectionsPerHost;
	}

	public Integer getMaxTotalConnections() {
		return maxTotalConnections;
	}

	public Integer getConnectionTimeout() {
		return connectionTimeout;
	}

}
