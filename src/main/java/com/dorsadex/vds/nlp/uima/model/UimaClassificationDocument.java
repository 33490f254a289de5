/*
 * Wraps a JCas as a document whose Label elements can be listed by score or looked up by name. The
 * static fromCas factories create the wrapper, the one-argument form passing true for the
 * synchronized flag, and toCas writes the document's state back through writeToCas after a null
 * check.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.Preconditions;
import com.dorsadex.vds.sdk.api.nlp.model.ClassificationDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Label;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.uima.jcas.JCas;

public class UimaClassificationDocument extends UimaDocument implements ClassificationDocument {

	protected UimaClassificationDocument(JCas cas) throws Exception {
		super(cas);
	}

	protected UimaClassificationDocument(JCas cas, boolean isSynchronizedDocument) throws Exception {
		super(cas, isSynchronizedDocument);
	}

	public Collection<Label> findLabels() {
		// Sorts by score descending; the stream sort is stable, so labels with equal scores keep
		// the order findAll gives them.
		return findAll(Label.class).stream().sorted(Comparator.comparing(Label::getScore).reversed()).collect(Collectors.toList());
	}

	public Optional<Label> findLabel(final String name) {
		// Returns the first label whose name equals the argument in findAll order, or an empty
		// Optional when none match.
		return findAll(Label.class).stream().filter(l -> l.getName().equals(name)).findFirst();
	}

	@Override
	public <T extends Element> T add(Element.ElementDescriptor desc) {
		return super.add(desc);
	}

	public static UimaClassificationDocument fromCas(JCas cas) throws Exception {
		// Defaults to a synchronized document.
		return fromCas(cas, true);
	}
	
	public static UimaClassificationDocument fromCas(JCas cas, boolean isSynchronizedDocument) throws Exception {
		return new UimaClassificationDocument(cas, isSynchronizedDocument);
	}
	
	public static void toCas(UimaClassificationDocument doc) throws Exception {
		// Throws NullPointerException for a null document before any write is attempted.
		Preconditions.checkNotNull(doc);
		doc.writeToCas();
	}

}
