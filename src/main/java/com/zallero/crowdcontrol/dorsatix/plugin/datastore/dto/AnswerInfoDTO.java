/*
 * Holds the definition of one answer field as a serializable bean, with child definitions nested
 * in subAnswers to form a tree. The pipe-separated options string is kept raw and parsed again on
 * each call to getOptionsMap. Codes passed to excludeAnswerFromComparison collect in a set that
 * callers read back through its getter.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AnswerInfoDTO implements Serializable {

	private static final long serialVersionUID = -2763626203554946827L;

	private Long id;

	private String answerCode;

	private String answerType;
	
	private boolean required;

	private int sequenceNumber;

	private String options;

	private String dataStoreName;

	private boolean allowNA;
	
	private boolean multiValue;

	private boolean constantable;
	
	private String defaultValue;

	/**
	 * Starts as an empty list, so addSubAnswer works without a prior setSubAnswers call, and
	 * insertion order is kept.
	 */
	private List<AnswerInfoDTO> subAnswers = new ArrayList<AnswerInfoDTO>();

	//codes of sub answers which are excluded from comparison
	private Set<String> excludedFromComparisonAnswers = new HashSet<String>();
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAnswerCode() {
		return answerCode;
	}

	public void setAnswerCode(String answerCode) {
		this.answerCode = answerCode;
	}

	public String getAnswerType() {
		return answerType;
	}

	public void setAnswerType(String answerType) {
		this.answerType = answerType;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public boolean isAllowNA() {
		return allowNA;
	}

	public boolean isMultiValue() {
		return multiValue;
	}

	public void setMultiValue(boolean multivalue) {
		this.multiValue = multivalue;
	}
	
	public boolean isConstantable() {
		return constantable;
	}

	public void setConstantable(boolean constantable) {
		this.constantable = constantable;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public void setAllowNA(boolean allowNA) {
		this.allowNA = allowNA;
	}

	public List<AnswerInfoDTO> getSubAnswers() {
		return subAnswers;
	}

	/**
	 * Stores the given list itself, so later addSubAnswer calls write into that same list.
	 */
	public void setSubAnswers(List<AnswerInfoDTO> subAnswers) {
		this.subAnswers = subAnswers;
	}

	public void addSubAnswer(AnswerInfoDTO answerInfo) {
		this.subAnswers.add(answerInfo);
	}

	/**
	 * Builds a new map on every call, so changes to the result never reach options. Example:
	 * options "Yes = 1|No=0|skip" gives {"yes" -> "1", "no" -> "0"}, and "skip" is dropped because
	 * it has no '='. A null or blank options string gives an empty map.
	 */
	public Map<String, String> getOptionsMap() {
		Map<String, String> optionsMap = new HashMap<String, String>();
		if (StringUtils.isNotBlank(options)) {
			String[] answerStrings = options.split("\\|");
			for (String answer : answerStrings) {
				// Only the pieces before the first '=' and between the first and second '=' are
				// used, so "a=b=c" maps "a" to "b". The value is not trimmed.
				String[] split = answer.split("=");
				if (split.length > 1) {
					String key = split[0].trim().toLowerCase();
					// A key that repeats after trimming and lower-casing overwrites the earlier
					// value.
					optionsMap.put(key, split[1]);
				}
			}
		}
		return optionsMap;
	}

	@Override
	public String toString() {
		return "AnswerInfoDTO [answerCode=" + answerCode + ", answerType=" + answerType + "]";
	}

	public void excludeAnswerFromComparison(String answerCode) {
		// Because the codes are kept in a set, adding the same code twice has no further effect.
		excludedFromComparisonAnswers.add(answerCode);
	}

	public Set<String> getExcludedFromComparisonAnswers() {
		return excludedFromComparisonAnswers;
	}

	public String getDataStoreName() {
		return dataStoreName;
	}

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}
	
}
