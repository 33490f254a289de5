/*
 * Filters gold field descriptors in place, judging each one by the text its span covers rather
 * than by a stored value.
 */
package com.dorsadex.nlp.automl.docparser;

import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.GoldField;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Drops the gold field descriptors whose text matches the given pattern as a whole (by default:
 * empty, or only punctuation, control characters and spaces), so no gold is learnt from them.
 */
public class GoldFieldDescriptorProcessor implements ElementDescriptorProcessor {

    private final Pattern emptyValuePattern;

    public GoldFieldDescriptorProcessor(String emptyValueRegex) {
        // An invalid regex fails here, at construction.
        this.emptyValuePattern = Pattern.compile(emptyValueRegex);
    }

    @Override
    public void process(List<Element.ElementDescriptor> descriptors, String documentText) {
        // The list must allow removal; descriptors of any other kind are kept whatever they cover.
        descriptors.removeIf(descriptor -> descriptor instanceof GoldField.Descriptor
                && isEmpty(textOf(descriptor, documentText)));
    }

    private boolean isEmpty(String text) {
        // matches() needs the whole text to fit, so "-- " is dropped by a pattern of punctuation
        // and spaces while "-- 5" is kept.
        return emptyValuePattern.matcher(text).matches();
    }

    private static String textOf(Element.ElementDescriptor descriptor, String documentText) {
        // Offsets are clamped to the text, e.g. a length of 10 with span [8, 15) reads [8, 10),
        // and an inverted span reads as empty.
        int begin = Math.max(0, Math.min(descriptor.getBegin(), documentText.length()));
        int end = Math.max(begin, Math.min(descriptor.getEnd(), documentText.length()));
        return documentText.substring(begin, end);
    }
}
