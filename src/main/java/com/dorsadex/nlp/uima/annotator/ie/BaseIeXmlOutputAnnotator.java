/*
 * Renders the tag annotations of one CAS view back into marked-up text and stores that text as the
 * document of another view. process reads the source view's text and TagAnnotations, converts them
 * to Tag objects and sorts them with the insertion-order comparator. TaggedTextService then
 * inserts the tags into the text, and the result becomes the target view's document text. If
 * tagging throws, the plain source text is written instead, so a tagging failure still produces a
 * target view.
 */
package com.dorsadex.nlp.uima.annotator.ie;

import com.dorsadex.nlp.uima.annotator.relations.TaggedTextService;
import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.docparser.IeTagAnnotator;
import com.dorsadex.nlp.uima.types.TagAnnotation;
import com.dorsadex.nlp.uima.util.DocumentUtils;
import com.dorsadex.nlp.uima.util.Tag;
import com.dorsadex.nlp.uima.util.TagUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base annotator to convert tag annotations of source view into its target view representation.
 */
public class BaseIeXmlOutputAnnotator extends JCasAnnotator_ImplBase {
	
    private static final Logger logger = LoggerFactory.getLogger(BaseIeXmlOutputAnnotator.class);

    public static final String PARAM_SOURCE_VIEW_NAME = "sourceViewName";
    public static final String PARAM_TARGET_VIEW_NAME = "targetViewName";

    @ConfigurationParameter(name = PARAM_SOURCE_VIEW_NAME, description = "source view name")
    private String sourceViewName;
    @ConfigurationParameter(name = PARAM_TARGET_VIEW_NAME, description = "target view name")
    private String targetViewName;

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        // Defaults: read tags from the initial view and write the tagged text to
        // taggedDocumentView.
        return getDescription("_InitialView", "taggedDocumentView");
    }

    public static AnalysisEngineDescription getDescription(final String sourceViewName, final String targetViewName)
            throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(
                BaseIeXmlOutputAnnotator.class,
                PARAM_SOURCE_VIEW_NAME, sourceViewName,
                PARAM_TARGET_VIEW_NAME, targetViewName
        );
    }

    @Override
    public void process(final JCas jCas) throws AnalysisEngineProcessException {
        // create is false, so the source view is looked up but never created here.
        final JCas sourceView = JCasUtil.getView(jCas, sourceViewName, false);
        final String text = sourceView.getDocumentText();
        final Collection<TagAnnotation> tagAnnotations = JCasUtil.select(sourceView, TagAnnotation.class);
        final List<Tag> tags = TagUtils.convertToTags(tagAnnotations);
        // Tags are inserted in this order. For example, an extraction tag starting at 5 and a
        // plain tag starting at 10 sort as plain first, then extraction, because the first key
        // outranks the start index.
        tags.sort(getInsertionOrderComparator());
        final TaggedTextService taggedTextService = new TaggedTextService();
        String taggedText;
        try {
            taggedText = taggedTextService.tagDocument(text, tags);
        } catch (Exception ex) {
            // Only the document name is logged, not the exception. The untagged text is then used
            // so processing continues.
            logger.error("error on tag doc: {}", DocumentUtils.getDocumentName(jCas));
            taggedText = text;
        }
        // create is true, so the target view is made if it does not yet exist.
        final JCas targetView = JCasUtil.getView(jCas, targetViewName, true);
        targetView.setDocumentText(taggedText);
    }
    
    /**
     * Orders tags so that tags which are neither extraction tags nor group tab positions come first,
     * then by start index, then by the artificial sequence order attribute.
     */
    public static Comparator<Tag> getInsertionOrderComparator() {
        // Key 0 for ordinary tags and key 1 for extraction or groupTabPosition tags. Ties on both
        // the key and the start index fall to the sequence attribute.
        return Comparator
                .<Tag>comparingInt(tag -> {
                    if (IeTagAnnotator.isExtractionTag(tag) || IeTagAnnotator.hasStyleClass(tag, "groupTabPosition")) {
                        return 1;
                    }
                    return 0;
                })
                .thenComparing(Tag::getStartIndex)
                .thenComparing(BaseIeXmlOutputAnnotator::getArtificialSequenceOrder);
    }

    /**
     * A tag without the attribute returns Integer.MAX_VALUE and so sorts after numbered tags at
     * the same position. A non-numeric value makes Integer.valueOf throw NumberFormatException,
     * which escapes the sort in process because the sort sits outside the try.
     */
    private static int getArtificialSequenceOrder(final Tag tag) {
        final String seq = tag.getAttribute("tag-sequence-order-artificial");
        if (seq == null) {
            return Integer.MAX_VALUE;
        }
        return Integer.valueOf(seq);
    }

    /**
     * Fluent alternative to getDescription; each setter casts addParam's result back to Builder so
     * the calls can be chained.
     */
    public static class Builder extends DescriptionBuilder<BaseIeXmlOutputAnnotator> {

        public Builder() {
            this(null);
        }

        public Builder(final String name) {
            super(BaseIeXmlOutputAnnotator.class, name);
        }

        public Builder sourceViewName(final String viewName) {
            return (Builder) addParam(PARAM_SOURCE_VIEW_NAME, viewName);
        }

        public Builder targetViewName(final String viewName) {
            return (Builder) addParam(PARAM_TARGET_VIEW_NAME, viewName);
        }
    }
}
