/*
 * Serializable holder for the executor's outcome. It carries either an export plugin result with
 * its automation info, or a release date. The converter checks the release date first, and when it
 * is set the export fields are not read.
 */
package com.zallero.crowdcontrol.dorsatix.executor;

import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.AutomationInfoDto;
import com.zallero.crowdcontrol.dorsatix.plugin.export.ExportPluginResult;

import java.io.Serializable;

public class DorsaTixTaskOutput implements Serializable{

	private ExportPluginResult exportPluginResult;
	private AutomationInfoDto automationInfo;
	/**
	 * Stays null unless set through the setter; the two-argument constructor does not set it, so
	 * instances built that way are converted as export results.
	 */
	private Long releaseDate;
	
	public DorsaTixTaskOutput() {
		
	}
	/**
	 * Leaves releaseDate null.
	 */
	public DorsaTixTaskOutput(ExportPluginResult exportPluginResult, AutomationInfoDto automationInfo) {
		this.exportPluginResult = exportPluginResult;
		this.automationInfo = automationInfo;
	}
	public ExportPluginResult getExportPluginResult() {
		return exportPluginResult;
	}
	public void setExportPluginResult(ExportPluginResult exportPluginResult) {
		this.exportPluginResult = exportPluginResult;
	}
	public AutomationInfoDto getAutomationInfo() {
		return automationInfo;
	}
	public void setAutomationInfo(AutomationInfoDto automationInfo) {
		this.automationInfo = automationInfo;
	}
	public Long getReleaseDate() {
		return releaseDate;
	}
	public void setReleaseDate(Long releaseDate) {
		this.releaseDate = releaseDate;
	}
	
}
