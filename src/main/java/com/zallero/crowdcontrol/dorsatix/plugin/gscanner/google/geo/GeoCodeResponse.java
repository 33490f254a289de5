/*
 * Wraps the parsed results list and gives a shortcut to the first result's geometry.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.gscanner.google.geo;

import com.google.api.client.util.Key;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class GeoCodeResponse {
	
	@Key
	private List<GeoCode> results;

	public List<GeoCode> getResults() {
		return results;
	}

	public void setResults(List<GeoCode> results) {
		this.results = results;
	}
	
	/**
	 * Returns null when results is null or empty; otherwise only the first element's geometry is
	 * used.
	 */
	public Geometry getGeometry() {
		if(CollectionUtils.isEmpty(getResults()))
			return null;
		else
			return getResults().get(0).getGeometry();
	}
}
