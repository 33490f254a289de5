/*
 * Holds the default config context name; the private constructor prevents instances.
 */
package com.dorsadex.nlp.uima.workflow.languageModel;

public class LanguageModelConstants {
	
	public static final String DEFAULT_CONFIG_CONTEXT = "default";

	private LanguageModelConstants() {
		
	}

}
