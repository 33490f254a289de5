/*
 * Registers one search keyword with the enclosing google-places-scanner element. When run, it
 * evaluates its required value attribute and appends it to the parent's keyword list. The parent
 * runs a full grid search for each keyword in the order they were added. It outputs nothing
 * itself.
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
 * Web-harvest plugin for 'keyword' for Google Scanner
 */
public class KeywordPlugin extends DorsaTixPlugin {

	private static final Logger logger = LoggerFactory.getLogger(KeywordPlugin.class);

	private static final String PLUGIN_NAME = "keyword";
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

		// Null here means the element is not nested inside a running scanner, and the run stops
		// with a PluginException.
		GooglePlacesScannerPlugin googlePlacesScannerPlugin = (GooglePlacesScannerPlugin) scraper
				.getRunningProcessorOfType(GooglePlacesScannerPlugin.class);

		if (googlePlacesScannerPlugin != null) {
			String keywordValue = evaluateAttribute(VALUE, scraper);
			// Duplicates are not filtered, so a keyword added twice is searched twice.
			googlePlacesScannerPlugin.getKeywordList().add(keywordValue);
			logger.debug("Added " + PLUGIN_NAME + " to search data: '" + keywordValue + "'");
		} else {
			String message = "keyword" + " should have parent plugin " + "google-places-scanner" + "!!!";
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
