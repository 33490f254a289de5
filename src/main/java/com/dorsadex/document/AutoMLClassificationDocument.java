/*
 * Adds label lookups to an AutoMLDocument for classification. findLabels returns every Label
 * sorted by score with the highest first, and findLabel returns the first Label whose name matches
 * exactly. The nested builder validates its state, constructs the document and then attaches
 * descriptors.
 */
package com.dorsadex.document;

import com.dorsadex.vds.sdk.api.nlp.model.ClassificationDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Label;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Collectors;

public class AutoMLClassificationDocument extends AutoMLDocument implements ClassificationDocument {

	private AutoMLClassificationDocument(final Builder builder) {
		super(builder);
	}

	@Override
	public Collection<Label> findLabels() {
		// For label scores 0.2 and 0.9, the label with 0.9 comes first.
		return findAll(Label.class).stream()
				.sorted(Comparator.comparing(Label::getScore).reversed())
				.collect(Collectors.toList());
	}

	public Optional<Label> findLabel(String labelName) {
		// An empty Optional is returned when no label has this name.
		return findAll(Label.class).stream()
				.filter(label -> label.getName().equals(labelName))
				.findFirst();
	}

	public static final class Builder extends AutoMLDocument.Builder<Builder> {
		@Override
		public final AutoMLClassificationDocument build() {
			// Validation happens before construction, and descriptors are added only afterwards,
			// once the document exists.
			validate();

			AutoMLClassificationDocument document = new AutoMLClassificationDocument(this);
			addDescriptors(document);

			return document;
		}
	}
}
