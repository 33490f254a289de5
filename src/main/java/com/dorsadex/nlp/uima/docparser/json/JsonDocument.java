/*
 * Plain data holder for a parsed document: a list of text parts, string attributes, a gold value
 * and a url, with JSON produced from it through Gson.
 */
package com.dorsadex.nlp.uima.docparser.json;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class JsonDocument {
	public static final String ATTRIBUTE_MENTION_FLAG = "mentionFlag";
	private List<String> textParts;
	/**
	 * Starts as an immutable empty map, so attributes must be replaced through setAttributes
	 * rather than added with put.
	 */
	private Map<String, String> attributes = Collections.emptyMap();
	private String goldValue;
	private String url;
	
	public void setTextParts(List<String> textParts) {
		this.textParts = textParts;
	}
	
	public Map<String, String> getAttributes() {
		return attributes;
	}
	
	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}
	
	public String getGoldValue() {
		return goldValue;
	}
	
	public void setGoldValue(String goldValue) {
		this.goldValue = goldValue;
	}
	
	public List<String> getTextParts() {
		return textParts;
	}

	public String getUrl() {
		return url;
	}
}
