/*
 * Keeps character data from every tag, including the tags whose text the parent handler drops.
 */
package com.dorsadex.nlp.uima.annotator.ie;

/**
 * Handler for reading html
 *
 */
public class InsertMetadataTagHandler extends TagHandler {
	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

}
