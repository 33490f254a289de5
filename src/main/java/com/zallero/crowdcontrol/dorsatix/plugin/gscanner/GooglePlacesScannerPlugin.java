/*
 * Turns a zip code and a list of keywords into place records from the Google Geocoding and Places
 * web services. executePlugin first runs the nested body so that keyword and api-key child
 * elements fill keywordList and apiKeyList. Then, for each keyword, it geocodes the zip, tiles the
 * bounding box into a grid, runs one nearby search per cell and fetches details for each hit.
 * ApiKeyFactory rotates keys when a request fails, and search failures end in a single error
 * record instead of an exception.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.gscanner;

import com.zallero.crowdcontrol.dorsatix.DorsaTixTaskItem;
import com.zallero.crowdcontrol.dorsatix.connection.DorsaTixHttpConnector;
import com.zallero.crowdcontrol.dorsatix.context.ContextStaticMap;
import com.zallero.crowdcontrol.dorsatix.context.ThreadSharedContext;
import com.zallero.crowdcontrol.dorsatix.plugin.gscanner.google.geo.Bounds;
import com.zallero.crowdcontrol.dorsatix.plugin.gscanner.google.geo.GeoCodeResponse;
import com.zallero.crowdcontrol.dorsatix.plugin.gscanner.google.geo.Geometry;
import com.zallero.crowdcontrol.dorsatix.plugin.gscanner.google.geo.Northeast;
import com.zallero.crowdcontrol.dorsatix.plugin.gscanner.google.geo.Southwest;
import com.zallero.crowdcontrol.dorsatix.plugin.gscanner.google.place.AddressComponent;
import com.zallero.crowdcontrol.dorsatix.plugin.gscanner.google.place.Place;
import com.zallero.crowdcontrol.dorsatix.plugin.gscanner.google.place.PlaceDetails;
import com.zallero.crowdcontrol.dorsatix.plugin.gscanner.google.place.PlaceDetailsResponse;
import com.zallero.crowdcontrol.dorsatix.plugin.gscanner.google.place.PlacesList;
import com.zallero.dorsadex.utils.gson.GsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.ListVariable;
import org.dorsatix.runtime.variables.Variable;

/**
 * Web-harvest plugin for gathering data from Google Places API based on zip
 */
public class GooglePlacesScannerPlugin extends DorsaTixPlugin {

	private static final Logger logger = LoggerFactory.getLogger(GooglePlacesScannerPlugin.class);

	private static final String PLUGIN_NAME = "google-places-scanner";

	// PLUGINS ATTRIBUTES
	private static final String ZIP = "zip";

	// PLUGINS + PLACES REPRESENTATIONS:
	private static final String SENSOR = "sensor";
	private static final String ADDRESS = "address";
	private static final String RADIUS_KEY = "radius";
	private static final String KEYWORD = "keyword";
	private static final String LOCATION = "location";
	private static final String REFERENCE = "reference";
	private static final String KEY = "key";

	private static final String STREET_NUMBER = "street_number";
	private static final String ROUTE = "route";
	private static final String SUBPREMISE = "subpremise";
	private static final String LOCALITY = "locality";
	private static final String ADMINISTRATIVE_AREA_LEVEL_1 = "administrative_area_level_1";
	private static final String ADMINISTRATIVE_AREA_LEVEL_2 = "administrative_area_level_2";
	private static final String COUNTRY = "country";
	private static final String POSTAL_CODE = "postal_code";
	private static final String SUBLOCALITY = "sublocality";

	private static final String GEOCODE_SEARCH_URL = "http://maps.googleapis.com/maps/api/geocode/json?";
	private static final String PLACES_SEARCH_URL = "https://maps.googleapis.com/maps/api/place/search/json?";
	private static final String PLACES_DETAILS_URL = "https://maps.googleapis.com/maps/api/place/details/json?";

	/**
	 * Divisions per side of the geocoded box. The loops start at the south and west edges and keep
	 * going while the start is still inside the box, so up to seven rows and seven columns are
	 * searched, and the last ones reach past the north and east edges.
	 */
	private static final double COUNT_OF_STEPS = 6;

	/**
	 * Each retry reruns the whole search, geocoding included. Places a failed attempt already added
	 * are kept, since the shared context now holds them as duplicates.
	 */
	private static final int RETRY_MAX_COUNT = 5;
	/**
	 * Mean Earth radius in metres, used by the haversine formula in countRadiusToSearch.
	 */
	private static final Double EARTH_RADIUS = 6371000.0;

	/**
	 * Filled by KeywordPlugin children through getKeywordList. A full grid search runs for each
	 * entry.
	 */
	private List<String> keywordList;

	/**
	 * Filled by ApiKeyPlugin children through getApiKeyList. ApiKeyFactory walks it in insertion
	 * order.
	 */
	private List<String> apiKeyList;

	/**
	 * Fixed name of this plugin
	 */
	public String getName() {
		return PLUGIN_NAME;
	}

	@Override
	public Variable executePlugin(Scraper scraper, ScraperContext context) {
		logger.debug(PLUGIN_NAME + " plugin started...");

		// The shared context is resolved before anything else, so a missing item variable fails
		// here, outside the retry loop.
		ThreadSharedContext threadSharedContext = obtainSharedContext(context);
		String zipValue = evaluateAttribute(ZIP, scraper);
		// The two lists are read only after this call, because the nested keyword and api-key
		// elements run as part of the body.
		executeBody(scraper, context);
		// With no keys, the result is the one-element error list instead of an exception.
		if (apiKeyList == null || apiKeyList.isEmpty()) {
			return new ListVariable(constructErrorPlaceDetails(PLUGIN_NAME
					+ " plugin can not be executed, because there is no one stated api-key"));
		} else {
			// One factory serves every request of every retry in this execution, so once a key is
			// dropped it is not tried again.
			ApiKeyFactory apiKeyFactory = new ApiKeyFactory(apiKeyList);

			List<PlaceDetails> placesList = searchPlacesWithRetries(zipValue, keywordList, threadSharedContext,
					apiKeyFactory, scraper);
			return new ListVariable(placesList);
		}

	}

	/**
	 * Makes up to RETRY_MAX_COUNT attempts and returns the accumulated list from the first one
	 * that completes. A missing keyword list throws on every attempt, so it ends in the error
	 * record after five warnings.
	 */
	private List<PlaceDetails> searchPlacesWithRetries(String zipValue, List<String> keywordList,
			ThreadSharedContext threadSharedContext, ApiKeyFactory apiKeyFactory, Scraper scraper) {

		List<PlaceDetails> placeDetailsList = new ArrayList<PlaceDetails>();
		for (int i = 0; i < RETRY_MAX_COUNT; i++) {
			try {
				return findPlaces(zipValue, keywordList, placeDetailsList, threadSharedContext, apiKeyFactory, scraper);
			} catch (Exception e) {
				logger.warn("Got exception while trying to execute " + PLUGIN_NAME + " web harvest element "
						+ "(at " + (i + 1) + " time): " + e.getLocalizedMessage(), e);
			}
		}
		String message = "Fail to get data Google API (" + PLUGIN_NAME + ") due to previous errors "
				+ "after " + RETRY_MAX_COUNT + " times repeat. See logs for details";
		logger.error(message);
		return constructErrorPlaceDetails(message);
	}

	/**
	 * Builds a one-element list whose text fields all carry the message, so whichever field the
	 * output reads shows the error.
	 */
	private List<PlaceDetails> constructErrorPlaceDetails(String errorMessage) {
		List<PlaceDetails> placeDetailsList = new ArrayList<PlaceDetails>();
		PlaceDetails placeDetails = new PlaceDetails();
		placeDetails.setFormatted_address(errorMessage);
		placeDetails.setId(errorMessage);
		placeDetails.setInternational_phone_number(errorMessage);
		placeDetails.setName(errorMessage);
		placeDetails.setReference(errorMessage);
		placeDetails.setUrl(errorMessage);
		placeDetails.setVicinity(errorMessage);
		placeDetails.setWebsite(errorMessage);
		placeDetailsList.add(placeDetails);
		return placeDetailsList;
	}

	/**
	 * Requires a context variable "item" wrapping a DorsaTixTaskItem. The shared context is
	 * looked up by run id.
	 */
	private ThreadSharedContext obtainSharedContext(ScraperContext context) {
		DorsaTixTaskItem taskItem = (DorsaTixTaskItem) context.getVar("item").getWrappedObject();
		String runId = taskItem.getRun().getRunId();
		return ContextStaticMap.getContext(runId);
	}

	/**
	 * Runs the single-keyword search for each keyword in order. All of them add to the same list,
	 * so a later keyword's places follow an earlier keyword's places.
	 */
	private List<PlaceDetails> findPlaces(String zipValue, List<String> keywordList, List<PlaceDetails> placeDetailsList,
			ThreadSharedContext threadSharedContext, ApiKeyFactory apiKeyFactory, Scraper scraper) {
		if (keywordList == null || keywordList.isEmpty()) {
			String message = "Plugin " + PLUGIN_NAME + " can not search without stated keywords";
			logger.error(message);
			throw new PluginException(message);
		} else {
			for (String keyword : keywordList) {
				findPlaces(zipValue, keyword, placeDetailsList, threadSharedContext, apiKeyFactory, scraper);
			}
			return placeDetailsList;
		}
	}

	/**
	 * Any exception is logged and rethrown as a PluginException, including one from the place
	 * requests after every key has failed. searchPlacesWithRetries then repeats the whole search.
	 */
	private void findPlaces(String zipValue, String keyword, List<PlaceDetails> placeDetailsList,
			ThreadSharedContext threadSharedContext, ApiKeyFactory apiKeyFactory, Scraper scraper) {
		try {
			logger.debug(PLUGIN_NAME + ": searching for zip by geocode API: " + zipValue);

			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put(SENSOR, Boolean.toString(false));
			parameters.put(ADDRESS, zipValue);

			String requestURL = newRequest(GEOCODE_SEARCH_URL, parameters);
			String geoCodeResponseJson = new DorsaTixHttpConnector().performGetHttpRequest(scraper, requestURL)
					.getContent();

			GeoCodeResponse geoCodeResponse = GsonUtils.GSON.fromJson(geoCodeResponseJson, GeoCodeResponse.class);

			Geometry geometry = geoCodeResponse.getGeometry();

			// When the response lacks a full bounding box, this keyword yields no places and no
			// error.
			if (!validateGeometry(geometry)) {
				return;
			}

			Northeast northeast = geometry.getBounds().getNortheast();
			Southwest southwest = geometry.getBounds().getSouthwest();

			// Example: a box from latitude 40.00 to 40.06 gives a step of 0.01. Rows then start at
			// 40.00, 40.01 and so on up to 40.06, and the search point sits half a step north, at
			// 40.005 for the first row.
			Double baseBlockHeightStep = (northeast.getLat() - southwest.getLat()) / COUNT_OF_STEPS;
			for (double currentSLat = southwest.getLat(); currentSLat <= northeast.getLat(); currentSLat += baseBlockHeightStep) {
				Double currentNLat = currentSLat + baseBlockHeightStep / 2;

				Double baseBlockWidthStep = (northeast.getLng() - southwest.getLng()) / COUNT_OF_STEPS;
				for (double currentWLng = southwest.getLng(); currentWLng <= northeast.getLng(); currentWLng += baseBlockWidthStep) {
					Double currentELng = currentWLng + baseBlockWidthStep / 2;

					Map<String, Object> placesParameters = new HashMap<String, Object>();
					placesParameters.put(SENSOR, Boolean.toString(false));
					// The radius is derived from the full cell, from its south-west corner to its
					// north-east corner.
					Integer radius = countRadiusToSearch(currentWLng, currentSLat, currentWLng + baseBlockWidthStep,
							currentSLat + baseBlockHeightStep);
					placesParameters.put(RADIUS_KEY, Integer.toString(radius));
					placesParameters.put(KEYWORD, keyword);
					// currentNLat and currentELng lie half a step past the cell's south-west
					// corner, which is the cell centre, and that point is sent as the search
					// location.
					placesParameters.put(LOCATION, currentNLat + "," + currentELng);

					logger.debug(PLUGIN_NAME + ": searching for location by places API: " + currentNLat + ","
							+ currentELng);

					PlacesList placeList = requestGooglePlacesList(placesParameters, apiKeyFactory, scraper);

					// Details are fetched for every result before the duplicate check, so each hit
					// costs one details request even when it was seen before.
					for (Place place : placeList.getResults()) {
						PlaceDetails placeDetails = constructPlaceDetails(place, apiKeyFactory, scraper);
						// A place is address-filled and added only when tryToPutDetails returns
						// true for its URL.
						if (threadSharedContext.tryToPutDetails(placeDetails.getUrl())) {
							fillByAddressDetails(placeDetails);
							placeDetailsList.add(placeDetails);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			throw new PluginException(e);
		}
	}

	/**
	 * Method for creating request based on url and parameters in Map.
	 */
	private String newRequest(String url, Map<String, Object> parameters) {
		StringBuilder requestUrl = new StringBuilder(url);
		boolean isFirst = true;
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (isFirst) {
				requestUrl.append(key + "=" + value);
				isFirst = false;
			} else {
				requestUrl.append("&" + key + "=" + value);
			}
		}
		return requestUrl.toString();
	}

	/**
	 * Tries the current key and, on any failure to fetch or parse, moves to the next key and
	 * repeats the same request. With keys [k1, k2]: when k1 fails, index is 1 of 2, so k2 is
	 * taken; when k2 fails, index equals the size, so a PluginException is thrown.
	 */
	private PlacesList requestGooglePlacesList(Map<String, Object> placesParameters, ApiKeyFactory apiKeyFactory,
			Scraper scraper) throws IOException {
		while (true) {
			try {
				// The key entry is overwritten on each pass, so the rebuilt URL carries the key
				// now in use.
				placesParameters.put(KEY, apiKeyFactory.getCurrent());
				String requestURL = newRequest(PLACES_SEARCH_URL, placesParameters);
				String placesListJson = new DorsaTixHttpConnector().performGetHttpRequest(scraper, requestURL)
						.getContent();

				return GsonUtils.GSON.fromJson(placesListJson, PlacesList.class);
			} catch (Exception e) {
				logger.error("Google API key probably not valid. Trying to use the next key");
				if (!apiKeyFactory.isApiKeysEnded()) {
					apiKeyFactory.obtainNextApiKey();
				} else {
					String message = "There is no more api keys. All are not valid. Use the other keys.";
					logger.error(message);
					throw new PluginException(message);
				}
			}
		}
	}

	/**
	 * Maps each address component to one field, chosen by the first type in this chain that the
	 * component contains. A later component with the same type overwrites the earlier value. The
	 * derived fields are filled only after all components have been read.
	 */
	private void fillByAddressDetails(PlaceDetails placeDetails) {
		List<AddressComponent> addressComponents = placeDetails.getAddress_components();
		for (AddressComponent addressComponent : addressComponents) {
			String longName = addressComponent.getLong_name();
			List<String> types = addressComponent.getTypes();

			if (types.contains(STREET_NUMBER)) {
				placeDetails.setHouseNumber(longName);
			} else if (types.contains(ROUTE)) {
				placeDetails.setStreet(longName);
			} else if (types.contains(LOCALITY)) {
				placeDetails.setLocality(longName);
			} else if (types.contains(ADMINISTRATIVE_AREA_LEVEL_1)) {
				placeDetails.setAdministrativeAreaLevel1(longName);
			} else if (types.contains(ADMINISTRATIVE_AREA_LEVEL_2)) {
				placeDetails.setAdministrativeAreaLevel2(longName);
			} else if (types.contains(COUNTRY)) {
				placeDetails.setCountry(longName);
			} else if (types.contains(POSTAL_CODE)) {
				placeDetails.setPostalCode(longName);
			} else if (types.contains(SUBLOCALITY)) {
				placeDetails.setSubLocality(longName);
			} else if (types.contains(SUBPREMISE)) {
				placeDetails.setAddressLine2(longName);
			}
		}
		fillAdditionalAddressDetails(placeDetails);
	}

	private void fillAdditionalAddressDetails(PlaceDetails placeDetails) {
		// Example: "12" and "Main St" give "12 Main St". If either part is missing, addressLine1
		// is not set.
		if (placeDetails.getHouseNumber() != null && placeDetails.getStreet() != null) {
			placeDetails.setAddressLine1(placeDetails.getHouseNumber() + " " + placeDetails.getStreet());
		}

		// City priority: locality, then sublocality, then administrative_area_level_2, then
		// level_1. The first non-null one wins.
		if (placeDetails.getLocality() != null) {
			placeDetails.setCity(placeDetails.getLocality());
		} else if (placeDetails.getSubLocality() != null) {
			placeDetails.setCity(placeDetails.getSubLocality());
		} else if (placeDetails.getAdministrativeAreaLevel2() != null) {
			placeDetails.setCity(placeDetails.getAdministrativeAreaLevel2());
		} else if (placeDetails.getAdministrativeAreaLevel1() != null) {
			placeDetails.setCity(placeDetails.getAdministrativeAreaLevel1());
		}

		if (placeDetails.getAdministrativeAreaLevel1() != null) {
			placeDetails.setStateProvince(placeDetails.getAdministrativeAreaLevel1());
		}

	}

	private boolean validateGeometry(Geometry geometry) {
		if (geometry == null) {
			return false;
		} else {
			Bounds bounds = geometry.getBounds();
			if (bounds == null || bounds.getNortheast() == null || bounds.getSouthwest() == null) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Looks up full details by the search result's reference. The returned object is the one that
	 * later receives the address fields.
	 */
	private PlaceDetails constructPlaceDetails(Place place, ApiKeyFactory apiKeyFactory, Scraper scraper)
			throws IOException {

		Map<String, Object> placesParameters = new HashMap<String, Object>();
		placesParameters.put(SENSOR, Boolean.toString(false));
		placesParameters.put(REFERENCE, place.getReference());
		return requestPlaceDetailsList(placesParameters, apiKeyFactory, scraper);
	}

	private PlaceDetails requestPlaceDetailsList(Map<String, Object> placeDetailsParameters,
			ApiKeyFactory apiKeyFactory, Scraper scraper) throws IOException {
		while (true) {
			try {
				placeDetailsParameters.put(KEY, apiKeyFactory.getCurrent());
				String requestURL = newRequest(PLACES_DETAILS_URL, placeDetailsParameters);
				String placesDetailsListJson = new DorsaTixHttpConnector().performGetHttpRequest(scraper,
						requestURL).getContent();

				PlaceDetailsResponse placesDetailsResponse = GsonUtils.GSON.fromJson(placesDetailsListJson,
						PlaceDetailsResponse.class);
				// An empty or unusable answer is treated like a failed key: the exception is
				// caught below and the next key is tried.
				if (placesDetailsResponse == null || placesDetailsResponse.getResult() == null) {
					throw new PluginException("Google API returned no place details");
				}
				return placesDetailsResponse.getResult();
			} catch (Exception e) {
				logger.error("Google API key probably not valid. Trying to use the next key");
				if (!apiKeyFactory.isApiKeysEnded()) {
					apiKeyFactory.obtainNextApiKey();
				} else {
					String message = "There is no more api keys. All are not valid. Use the other keys.";
					logger.error(message);
					throw new PluginException(message);
				}
			}
		}
	}

	/**
	 * Haversine distance in metres between the cell's south-west and north-east corners, halved so
	 * that a circle around the cell centre reaches the corners. Example at the equator with
	 * 0.01-degree steps: each side is about 1112 m and the diagonal about 1572 m, and the int cast
	 * truncates half of that to 786.
	 */
	private Integer countRadiusToSearch(Double currentWLng, Double currentSLat, Double currentELng, Double currentNLat) {
		double latDistance = Math.toRadians(currentNLat - currentSLat);
		double lonDistance = Math.toRadians(currentELng - currentWLng);

		Double currentSLatRad = Math.toRadians(currentSLat);
		Double currentNLatRad = Math.toRadians(currentNLat);

		double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) + Math.sin(lonDistance / 2)
				* Math.sin(lonDistance / 2) * Math.cos(currentSLatRad) * Math.cos(currentNLatRad);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return (int) (EARTH_RADIUS * c / 2);

	}

	/**
	 * Created on first call, so KeywordPlugin can add to it without a setup step.
	 */
	public List<String> getKeywordList() {
		if (keywordList == null) {
			keywordList = new ArrayList<String>();
		}
		return keywordList;
	}

	public List<String> getApiKeyList() {
		if (apiKeyList == null) {
			apiKeyList = new ArrayList<String>();
		}
		return apiKeyList;
	}

	public String[] getValidAttributes() {
		String attributes[] = { ZIP };
		return attributes;
	}

	@Override
	public String[] getRequiredAttributes() {
		String attributes[] = { ZIP };
		return attributes;
	}

	public Class[] getDependantProcessors() {
		Class[] processors = { KeywordPlugin.class, ApiKeyPlugin.class };
		return processors;
	}

	/**
	 * Walks the key list in order. index counts the keys handed out so far, and current holds the
	 * key in use. isApiKeysEnded becomes true as soon as the last key is handed out, while that
	 * key is still in use.
	 */
	private static class ApiKeyFactory {
		private final List<String> apiKeyList;
		private int index = 0;
		private String current;

		private ApiKeyFactory(List<String> apiKeyList) {
			this.apiKeyList = apiKeyList;
		}

		public boolean isApiKeysEnded() {
			return apiKeyList.size() == index;
		}

		public void obtainNextApiKey() {
			current = apiKeyList.get(index);
			index++;
		}

		public String getCurrent() {
			// getCurrent takes the first key lazily; executePlugin's empty-list check means a
			// first key is always there.
			if (current == null) {
				obtainNextApiKey();
			}
			return current;
		}
	}
}
