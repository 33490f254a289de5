package com.dorsadex.vds.nlp.uima.model;

import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import org.apache.uima.jcas.tcas.DocumentAnnotation;

/**
 * Exposes the CAS document annotation as the document's Content element, with no state or
 * behaviour of its own beyond UimaElement.
 */
public class UimaContent extends UimaElement<UimaContent.Descriptor, DocumentAnnotation> implements Content {

	protected UimaContent(UimaDocument doc, DocumentAnnotation annotation) {
		super(doc, annotation);
	}

	/**
	 * Empty descriptor type that binds the generic descriptor to Content.
	 */
	public static class Descriptor extends Element.ElementDescriptor<Content, Descriptor> {
	}

}
