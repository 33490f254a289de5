/*
 * Serializable, Jackson-readable carrier of everything the executor needs for one task. The
 * six-argument constructor sets the campaign, run, task item, previous data, submission data item
 * and assignment. Datastore properties, author, included configs, configuration parameters and
 * additional dependencies are set afterwards through setters. The converter sets all of these
 * except the additional dependencies. toString needs the task item with its submission and run
 * present.
 */
package com.zallero.crowdcontrol.dorsatix.executor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zallero.crowdcontrol.dorsatix.AwsHitAssignmentDto;
import com.zallero.crowdcontrol.dorsatix.CampaignDto;
import com.zallero.crowdcontrol.dorsatix.HitSubmissionDataItemDto;
import com.zallero.crowdcontrol.dorsatix.PreviousData;
import com.zallero.crowdcontrol.dorsatix.RunDto;
import com.zallero.crowdcontrol.dorsatix.DorsaTixTaskItem;
import com.zallero.crowdcontrol.dorsatix.classpath.ExternalDependencies;
import com.dorsadex.utils.security.DatabaseProperties;
import com.dorsadex.dorsatix.executor.TaskContextConfigurationParameters;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so payloads may carry
 * extra fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DorsatixTaskInput implements Serializable{

	/**
	 * Fixed so that serialized instances stay readable across builds; changing it makes previously
	 * serialized streams fail to deserialize.
	 */
	private static final long serialVersionUID = 4559288859455973950L;
	private CampaignDto campaign;
	private RunDto run;
	private DorsaTixTaskItem dorsaTixTaskItem;
	private PreviousData previousData;
	private HitSubmissionDataItemDto hitSubmissionDataItem;
	private AwsHitAssignmentDto assignment;
	/**
	 * Defaults to an empty map, so includeConfig works on instances that never had
	 * setIncludedConfigs called. The setter can replace it with null.
	 */
	private Map<String,String> includedConfigs = new HashMap<>();
	private DatabaseProperties dataStoreProperties;
	private String author;
	private TaskContextConfigurationParameters configurationParameters;
	/**
	 * Not set by the converter; it is only filled through its setter.
	 */
	private ExternalDependencies additionalDependencies;

	
	public DorsatixTaskInput () {
		
	}
	
	public DorsatixTaskInput(CampaignDto campaign, RunDto run, DorsaTixTaskItem dorsaTixTaskItem, PreviousData previousData,
		HitSubmissionDataItemDto hitSubmissionDataItem, AwsHitAssignmentDto assignment) {
		this.run = run;
		this.campaign = campaign;
		this.dorsaTixTaskItem = dorsaTixTaskItem;
		this.previousData = previousData;
		this.hitSubmissionDataItem = hitSubmissionDataItem;
		this.assignment = assignment;
	}
	
	public CampaignDto getCampaign() {
		return campaign;
	}
	public RunDto getRun() {
		return run;
	}
	public DorsaTixTaskItem getDorsaTixTaskItem() {
		return dorsaTixTaskItem;
	}
	public PreviousData getPreviousData() {
		return previousData;
	}
	public HitSubmissionDataItemDto getHitSubmissionDataItem() {
		return hitSubmissionDataItem;
	}
	public AwsHitAssignmentDto getAssignment() {
		return assignment;
	}

	public Map<String, String> getIncludedConfigs() {
		return includedConfigs;
	}

	public void setIncludedConfigs(Map<String, String> includedConfigs) {
		this.includedConfigs = includedConfigs;
	}

	/**
	 * Adds or replaces one entry by name in the current map, and throws NullPointerException if
	 * the map was set to null.
	 */
	public void includeConfig(String name, String body) {
		this.includedConfigs.put(name, body);
	}

	public DatabaseProperties getDataStoreProperties() {
		return dataStoreProperties;
	}

	public void setDataStoreProperties(DatabaseProperties dataStoreProperties) {
		this.dataStoreProperties = dataStoreProperties;
	}

	public TaskContextConfigurationParameters getConfigurationParameters() {
		return configurationParameters;
	}

	public void setConfigurationParameters(TaskContextConfigurationParameters configurationParameters) {
		this.configurationParameters = configurationParameters;
	}

	public ExternalDependencies getAdditionalDependencies() {
		return additionalDependencies;
	}

	public void setAdditionalDependencies(ExternalDependencies additionalDependencies) {
		this.additionalDependencies = additionalDependencies;
	}
	
	
	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	@Override
	public String toString() {
		// Dereferences the task item, its submission and its run, so any of them being null throws
		// NullPointerException. For example, run id 7 and HIT id 42 give "Run : 7, Task : 42".
		Long hitId = this.dorsaTixTaskItem.getSubmission().getAwsHitId();
		Long runId = this.dorsaTixTaskItem.getRun().getRunId();
		return "Run : " + runId + ", Task : " + hitId;
	}

}
