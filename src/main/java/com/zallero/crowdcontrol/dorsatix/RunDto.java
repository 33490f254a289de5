/*
 * Serializable carrier for the settings of one run: run id and uuids, step details, dates, mapping
 * data, size limits, datastore and campaign names, configuration parameters and author details.
 * Most members are plain accessors. The exceptions are getCampaignMapping, which parses the
 * mapping JSON on demand and caches the result, and addParameterValue, which refuses duplicate
 * names. setAuthorFullName also differs, building the name from two parts. Jackson identity info
 * gives each serialized instance an integer id, so later references to the same object are written
 * as that id.
 */
package com.zallero.crowdcontrol.dorsatix;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.AutomationInfoDto;
import com.google.common.base.Preconditions;
import com.dorsadex.utils.gson.GsonUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class RunDto implements Serializable {
    private static final long serialVersionUID = 4708116719845234587L;

    // general
    private Long runId;
    private String rootRunUuid;
    private String parentRunUuid;
    private String uuid;
    private Integer stepIdentity;
    private String stepTags;
    /**
     * JSON text read by getCampaignMapping. It is either an object from campaign uuid to column
     * mapping, or a single flat column mapping.
     */
    private String mapping;
    /*
        Map where key is a campaign uuid, value is map with column mapping
     */
    private Map<String, Map<String, String>> campaignMapping;
    private Date dueDate;
    private Date startDate;

    private Map<String, Object> customAttrMap;

    /**
     * Defaults to FALSE rather than null.
     */
    private Boolean snapshotRoot = Boolean.FALSE;

    private AutomationInfoDto automationInfo;

    private Integer submissionSize;
    private Integer maxProcessingCount;
    private String datastoreName;
    private String snapshotParams;
    private String campaignName;
    private String definitionUuid;
    /**
     * Starts empty so addParameterValue works without a setter call. setConfigurationParams
     * replaces the map that addParameterValue writes into.
     */
    private Map<String, String> configurationParams = new HashMap<>();
    private String authorFullName;
    private String authorEmail;

    /*
     * Getters and Setters
     */

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public String getRootRunUuid() {
        return rootRunUuid;
    }

    public void setRootRunUuid(String rootRunUuid) {
        this.rootRunUuid = rootRunUuid;
    }

    public String getParentRunUuid() {
        return parentRunUuid;
    }

    public void setParentRunUuid(String parentRunUuid) {
        this.parentRunUuid = parentRunUuid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getStepIdentity() {
        return stepIdentity;
    }

    public void setStepIdentity(Integer stepIdentity) {
        this.stepIdentity = stepIdentity;
    }

    public String getStepTags() {
        return stepTags;
    }

    public void setStepTags(String stepTags) {
        this.stepTags = stepTags;
    }

    public Boolean getSnapshotRoot() {
        return snapshotRoot;
    }

    public void setSnapshotRoot(Boolean snapshotRoot) {
        this.snapshotRoot = snapshotRoot;
    }

    public String getMapping() {
        return mapping;
    }

    public void setMapping(String mapping) {
        this.mapping = mapping;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Map<String, Object> getCustomAttrMap() {
        return customAttrMap;
    }

    public void setCustomAttrMap(Map<String, Object> customAttrMap) {
        this.customAttrMap = customAttrMap;
    }

    public AutomationInfoDto getAutomationInfo() {
        return automationInfo;
    }

    public void setAutomationInfo(AutomationInfoDto automationInfo) {
        this.automationInfo = automationInfo;
    }

    public Integer getSubmissionSize() {
        return submissionSize;
    }

    public void setSubmissionSize(Integer submissionSize) {
        this.submissionSize = submissionSize;
    }

    public Integer getMaxProcessingCount() {
        return maxProcessingCount;
    }

    public void setMaxProcessingCount(Integer maxProcessingCount) {
        this.maxProcessingCount = maxProcessingCount;
    }

    /**
     * Parses mapping only while the cached map is null or empty. A non-empty result is reused by
     * later calls whatever campaignUUID they pass, so the argument matters only in the fallback
     * branch. A blank mapping yields an empty map, and the next call tries again.
     */
    public Map<String, Map<String, String>> getCampaignMapping(String campaignUUID) {
        if ((campaignMapping == null) || (campaignMapping.isEmpty())) {
            campaignMapping = new LinkedHashMap<>();
            if (StringUtils.isNotBlank(mapping)) {
                try {
                    // Succeeds when mapping is an object of objects, e.g. {"c1":{"a":"b"}} gives
                    // campaign c1 mapping column a to b.
                    campaignMapping = GsonUtils.GSON.fromJson(mapping, GsonUtils.TYPE_MAP_STRING_MAP_STRING_STRING);
                } catch (Exception ex) {
                    // fall back to a single mapping for the given campaign
                    Map<String, String> maps = GsonUtils.GSON.fromJson(mapping, GsonUtils.TYPE_MAP_STRING_STRING);
                    // When the nested parse throws, its assignment never happened, so
                    // campaignMapping is still the empty map from the start of this branch.
                    // Example: {"a":"b"} fails as nested and becomes a map from campaignUUID to
                    // {a: b}. If this flat parse also throws, the exception leaves the method and
                    // the empty map stays cached.
                    campaignMapping.put(campaignUUID, maps);
                }
            }
        }
        return campaignMapping;
    }

    public void addParameterValue(String name, String value) {
        // A name already present, even one mapped to null, throws IllegalArgumentException with
        // the name in the message and leaves the existing value in place.
        Preconditions.checkArgument(!configurationParams.containsKey(name), "Param '%s' values is already contained", new Object[]{name});
        configurationParams.put(name, value);
    }

    public String getDatastoreName() {
        return datastoreName;
    }

    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    public void setSnapshotParams(String snapshotParams) {
        this.snapshotParams = snapshotParams;
    }

    public String getSnapshotParams() {
        return snapshotParams;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public String getDefinitionUuid() {
        return definitionUuid;
    }

    public void setDefinitionUuid(String definitionUuid) {
        this.definitionUuid = definitionUuid;
    }

    public Map<String, String> getConfigurationParams() {
        return configurationParams;
    }

    public void setConfigurationParams(Map<String, String> configurationParams) {
        this.configurationParams = configurationParams;
    }

    public String getAuthorFullName() {
        return authorFullName;
    }

    public void setAuthorFullName(String firstName, String lastName) {
        // String concatenation joins the parts with one space and turns a null part into the text
        // null, e.g. (X, null) gives "X null". There is no single-argument setter, so this is the
        // only way to set the full name.
        this.authorFullName = firstName + ' ' + lastName;
    }

    public String getAuthorEmail() {
        return authorEmail;
    }

    public void setAuthorEmail(String email) {
        this.authorEmail = email;
    }
}
