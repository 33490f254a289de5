/*
 * Registers one API key with the enclosing google-places-scanner element. When run, it evaluates
 * its required value attribute and appends the result to that parent's key list, which the parent
 * later tries in order. It produces no output of its own.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.gscanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.EmptyVariable;
import org.dorsatix.runtime.variables.Variable;

/**
 * Web-harvest plugin for api key of Google Scanner
 */
public class ApiKeyPlugin extends DorsaTixPlugin {

	private static final Logger logger = LoggerFactory.getLogger(ApiKeyPlugin.class);

	private static final String PLUGIN_NAME = "api-key";
	private static final String VALUE = "value";

	/**
	 * Fixed name of this plugin
	 */
	public String getName() {
		return PLUGIN_NAME;
	}

	@Override
	public Variable executePlugin(Scraper scraper, ScraperContext context) {
		logger.debug(PLUGIN_NAME + " plugin started...");

		// Finds the scanner currently executing around this element. Null means the element sits
		// outside one, and the run stops with a PluginException.
		GooglePlacesScannerPlugin googlePlacesScannerPlugin = (GooglePlacesScannerPlugin) scraper
				.getRunningProcessorOfType(GooglePlacesScannerPlugin.class);

		if (googlePlacesScannerPlugin != null) {
			String apiKey = evaluateAttribute(VALUE, scraper);
			// getApiKeyList creates the list on first use, so the first key added here starts it.
			googlePlacesScannerPlugin.getApiKeyList().add(apiKey);
			logger.debug("Added " + PLUGIN_NAME + " to search data");
		} else {
			String message = "keyword" + " should have parent plugin " + "google-places-scanner"
					+ "!!!";
			logger.error(message);
			throw new PluginException(message);
		}
		return new EmptyVariable();
	}

	public String[] getValidAttributes() {
		String attributes[] = { VALUE };
		return attributes;
	}

	@Override
	public String[] getRequiredAttributes() {
		String attributes[] = { VALUE };
		return attributes;
	}

}
