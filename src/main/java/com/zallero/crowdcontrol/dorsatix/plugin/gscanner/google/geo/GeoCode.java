/*
 * Holds one parsed result's Geometry, filled through the @Key field mapping.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.gscanner.google.geo;

import com.google.api.client.util.Key;

public class GeoCode {
	
	@Key
	private Geometry geometry;

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

}
