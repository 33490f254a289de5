/*
 * Holds the single PlaceDetails object mapped from the result key via @Key.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.gscanner.google.place;

import com.google.api.client.util.Key;

public class PlaceDetailsResponse {

	@Key
	private PlaceDetails result;

	public PlaceDetails getResult() {
		return result;
	}

	public void setResult(PlaceDetails result) {
		this.result = result;
	}

}
