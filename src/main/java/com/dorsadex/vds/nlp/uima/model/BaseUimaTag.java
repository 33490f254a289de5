/*
 * Adds a map of string attributes to an element, loaded lazily from the underlying tag annotation
 * and written back to the CAS only when the map reports a change. Reads go through getAttributes,
 * which builds the map once; setAttributes swaps in a new map; syncWithAnnotation runs the
 * element-level sync first and then flushes attributes.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.dorsadex.nlp.uima.types.TagAnnotation;
import com.dorsadex.nlp.uima.util.TagUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Tag;
import com.dorsadex.vds.util.ChangesAwareConcurrentHashMap;

import java.util.Map;

public abstract class BaseUimaTag<T extends Element.ElementDescriptor, A extends TagAnnotation> extends UimaElement<T, A> implements Tag {
	
	/**
	 * Volatile so that the double-checked locking in getAttributes publishes a fully built map to
	 * other threads.
	 */
	private volatile Map<String, String> attributes;

	protected BaseUimaTag(UimaDocument doc, A annotation) {
		super(doc, annotation);
	}

	/**
	 * The null check is repeated inside the lock so two threads racing here build the map only
	 * once.
	 */
	public Map<String, String> getAttributes() {
		if (attributes == null) {
			synchronized (this) {
				if (attributes == null) {
					attributes = new ChangesAwareConcurrentHashMap<>(TagUtils.getAttributes(annotation));
				}
			}
		}
		return attributes;
	}

	protected synchronized void setAttributes(Map<String, String> attributes) {
		this.attributes = new ChangesAwareConcurrentHashMap<>(attributes);
	}

	@Override
	protected synchronized void syncWithAnnotation() {
		super.syncWithAnnotation();
		// A map that was never loaded or set is null and skipped, leaving the annotation's
		// attributes untouched.
		if (attributes != null && ((ChangesAwareConcurrentHashMap)attributes).isChanged()) {
			TagUtils.insertAttributes(((UimaDocument) getDocument()).getCas(), annotation, attributes);
		}
	}

}
