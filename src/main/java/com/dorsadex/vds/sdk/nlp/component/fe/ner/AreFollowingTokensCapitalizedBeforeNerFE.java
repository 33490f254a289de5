/*
 * Capitalization-before-entity feature. onStart walks every line of the document and, for each
 * focus element of the line that does not exactly match a named entity, finds the next named
 * entity on that line. It marks the element when every focus element from it up to that entity
 * starts capitalized or with a number. extract reports membership in the marked set, and
 * onComplete clears it, so the calls must come in that order for each document.
 */
package com.dorsadex.vds.sdk.nlp.component.fe.ner;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Marks the focus elements of a line from which every element up to the next named entity of the line starts with an
 * upper case letter or a digit. Elements with exactly the span of a named entity are not marked.
 * <p>
 * Feature format: <b>AreAllFollowingTokensCapitalizedBeforeNer</b> with value 1.
 */
@DependsOn({Line.class, NamedEntity.class})
@FeatureName(AreFollowingTokensCapitalizedBeforeNerFE.FEATURE_NAME)
public class AreFollowingTokensCapitalizedBeforeNerFE<F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "AreAllFollowingTokensCapitalizedBeforeNer";

    // Per-document marks shared from onStart to extract, keyed by the elements' equality.
    private final Set<F> marked = new HashSet<>();

    @OnDocumentStart
    public void onStart(Document document, Class<F> focusClass) {
        for (Line line : document.findAll(Line.class)) {
            List<NamedEntity> ners = document.findCovered(NamedEntity.class, line);
            List<F> lineElements = document.findCovered(focusClass, line);
            for (F element : lineElements) {
                // An element with exactly an entity's span is skipped, but the loop goes on with
                // the later elements.
                if (ners.stream().anyMatch(ner -> ner.getBegin() == element.getBegin() && ner.getEnd() == element.getEnd())) {
                    continue;
                }
                // The first entity, in the order findCovered returns, that starts at or after the
                // element's end.
                NamedEntity ner = ners.stream().filter(n -> n.getBegin() >= element.getEnd()).findFirst().orElse(null);
                if (ner == null) {
                    // no named entity follows, so neither does one for the later elements of the line
                    break;
                }
                // The element itself is checked too. Example: line "Paid To ACME" with entity ACME
                // marks "Paid" because "Paid" and "To" both qualify, while a lower-case "to" would
                // block "Paid" and not be marked itself.
                boolean allCapitalized = lineElements.stream()
                        .filter(e -> e.getBegin() >= element.getBegin() && e.getEnd() <= ner.getBegin())
                        .allMatch(e -> isCapitalizedOrNumber(e.getText()));
                if (allCapitalized) {
                    marked.add(element);
                }
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        if (marked.contains(element)) {
            return Collections.singletonList(new Feature(FEATURE_NAME, 1D));
        }
        return Collections.emptyList();
    }

    @OnDocumentComplete
    public void onComplete() {
        marked.clear();
    }

    private static boolean isCapitalizedOrNumber(String text) {
        String trimmed = text.trim();
        // Blank text never counts, so one blank element in the range blocks the mark.
        if (trimmed.isEmpty()) {
            return false;
        }
        char type = Utilities.getCharType(trimmed.charAt(0));
        // Only the first non-blank character is checked.
        return type == 'X' || type == 'N';
    }
}
