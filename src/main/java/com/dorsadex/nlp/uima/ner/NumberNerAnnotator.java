/*
 * Finds numbers, negative or not, written in comma-thousands or dot-thousands style by passing a
 * pattern and the "number" mention type to the inherited Re2jBasedNerAnnotator setup; the
 * one-argument factory keeps that type and annotation class but uses the caller's pattern.
 */
package com.dorsadex.nlp.uima.ner;

import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

@Deprecated
public class NumberNerAnnotator extends Re2jBasedNerAnnotator {

    public static final String MENTION_TYPE = "number";
    /**
     * A number must follow the start of the text, whitespace or an opening bracket, quote or
     * colon; "1,234.56" fills group 1, "1.234,56" fills group 2, and "12.5" matches neither
     * because its fraction does not have two digits.
     */
    public static final String REGEXP = "(?i)(?:(?:^|\\s|[(\"'\\[{:])((?:-\\s*)?(?:\\d+(?:[,]\\d{3})*(?:[.]\\d{2})?))(?:$|\\s|[,.]\\s|[.]$|[)\"'\\]}])|(?:^|\\s|[(\"'\\[{:])((?:-\\s*)?(?:\\d+(?:[.]\\d{3})*(?:[,]\\d{2})?))(?:$|\\s|[,.]\\s|[.]$|[)\"'\\]}]))";

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return getDescription(NumberNerAnnotator.class, false, REGEXP, MENTION_TYPE, EntityBoundaryAnnotation.class);
    }

    public static AnalysisEngineDescription getDescription(String regexp) throws ResourceInitializationException {
        return getDescription(NumberNerAnnotator.class, false, regexp, MENTION_TYPE, EntityBoundaryAnnotation.class);
    }

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        this.setMandatorySearchAnnotation(true);
    }
}
