/*
 * Collects the extraction and manual-answer tag annotations of a CAS view into one result and
 * writes it as JSON to a target view. convertToResult reads the tagged text from a separate view.
 * It turns each tag into a field map with name, escaped text, offsets, score, optional tab number
 * and estimated accuracy. It also gathers tag names into the result's group, sums the scores and
 * stores their average as the final score. process adds an empty meta-info object and stores the
 * JSON, using "taggedDocumentView" and "finalResults" as view names unless the parameters set
 * others. createCombinedGroupStr separately turns a list of field maps into a sorted count string.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.types.BaseExtractionTagAnnotation;
import com.dorsadex.nlp.uima.types.ExtractionTagAnnotation;
import com.dorsadex.nlp.uima.types.ManualAnswerTagAnnotation;
import com.dorsadex.nlp.uima.util.TagUtils;
import com.dorsadex.vds.nlp.component.ModelMetaInfo;
import com.dorsadex.vds.nlp.component.ResultMetaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class FinalResultsAnnotator extends JCasAnnotator_ImplBase {
    private static final String FIELD_ESTIMATED_ACCURACY = "estimatedAccuracy";
    private static final String PARAM_EGID = "egid";
    private static final String PARAM_TARGET_VIEW = "targetView";
    private static final String PARAM_TAGGED_TEXT_VIEW = "taggedTextView";

    /**
     * Keys of each field map for the tag name and its text; they are package-visible.
     */
    static final String FIELD_TAG_ATTRIBUTE = "tag";
    static final String FIELD_TEXT_ATTRIBUTE = "text";

    @ConfigurationParameter(name = PARAM_EGID, description = "experiment group ID", mandatory = false)
    protected String egid;

    @ConfigurationParameter(name = PARAM_TAGGED_TEXT_VIEW, description = "view with tagged text", mandatory = false)
    protected String taggedTextView;

    @ConfigurationParameter(name = PARAM_TARGET_VIEW, description = "view to store results", mandatory = false)
    protected String targetView;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
    }

    @Override
    public void process(JCas jCas) {
        IeCompositeAnnotatorResult result = convertToResult(jCas);

        ResultMetaInfo metaInfo = new ResultMetaInfo();
        metaInfo.setModel(new ModelMetaInfo());
        result.setMetaInfo(metaInfo);

        String finalView = targetView != null ? targetView : "finalResults";
        // The target view is created when missing.
        JCasUtil.getView(jCas, finalView, true).setDocumentText(result.toJson());
    }

    public IeCompositeAnnotatorResult convertToResult(JCas jCas) {
        IeCompositeAnnotatorResult result = new IeCompositeAnnotatorResult();
        String taggedDocument = taggedTextView != null ? taggedTextView : "taggedDocumentView";
        // Unlike the target view, the tagged text view is not created here when absent.
        String taggedText = JCasUtil.getView(jCas, taggedDocument, false).getDocumentText();
        result.setTaggedText(taggedText);

        // Extraction tags come first, then manual answers, and the tags list of the result keeps
        // that order.
        List<BaseExtractionTagAnnotation> annotations = new ArrayList<>();
        annotations.addAll(JCasUtil.select(jCas, ExtractionTagAnnotation.class));
        annotations.addAll(JCasUtil.select(jCas, ManualAnswerTagAnnotation.class));
        annotations.forEach(annotation -> {
            Map<String, Object> field = convertField(annotation);
            // For manual-answer tags this is the data-code attribute, not the annotation name.
            String tagName = (String) field.get(FIELD_TAG_ATTRIBUTE);
            result.getTags().add(field);
            result.setSumScore(result.getSumScore() + annotation.getScore());
            result.getGroup().add(tagName);
        });

        result.setTagsCounter(annotations.size());
        // Two tags scoring 0.8 and 0.6 give a sum of 1.4, a counter of 2 and a final score of 0.7.
        // With no tags the final score is 0.0 rather than a division by zero.
        result.setFinalScore(result.getTagsCounter() == 0.0 ? 0.0 : (result.getSumScore() / result.getTagsCounter()));

        return result;
    }

    private Map<String, Object> convertField(BaseExtractionTagAnnotation tag) {
        Map<String, Object> result = new HashMap<>();
        String name;
        // A tag named "meta-manual-answer" reports its data-code attribute as its tag name.
        if ("meta-manual-answer".equals(tag.getName())) {
            name = TagUtils.getAttributeValue(tag, "data-code");
        } else {
            name = tag.getName();
        }
        result.put(FIELD_TAG_ATTRIBUTE, name);
        // The text is XML 1.1-escaped first and then Java-escaped. For example, a<b becomes
        // a&lt;b.
        result.put(FIELD_TEXT_ATTRIBUTE, StringEscapeUtils.escapeJava(StringEscapeUtils.escapeXml11(TagUtils.getAttributeValue(tag, "data-value"))));
        result.put("begin", tag.getBegin());
        result.put("end", tag.getEnd());
        result.put("score", tag.getScore());
        // The tabnumber key appears only when the tag has that attribute.
        String tabNumber = TagUtils.getAttributeValue(tag, "tabnumber");
        if (tabNumber != null) {
            result.put("tabnumber", tabNumber);
        }
        result.put(FIELD_ESTIMATED_ACCURACY, tag.getEstimatedAccuracy());
        return result;
    }

    /**
     * Counts each tag name and joins "name(count)" entries in string order with "|". For example,
     * tags A, B, A give "A(2)|B(1)", and an empty list gives "O".
     */
    protected String createCombinedGroupStr(List<Map<String, Object>> tags) {
        Multiset<String> multiset = HashMultiset.create();
        tags.stream().map(tag -> (String) tag.get(FIELD_TAG_ATTRIBUTE)).forEach(multiset::add);
        TreeSet<String> combinedGroup = new TreeSet<>();
        multiset.elementSet().forEach(tag -> combinedGroup.add(tag + "(" + multiset.count(tag) + ")"));
        String combinedGroupStr;
        if (!combinedGroup.isEmpty()) {
            combinedGroupStr = StringUtils.join(combinedGroup, "|");
        } else {
            combinedGroupStr = "O";
        }
        return combinedGroupStr;
    }

    /**
     * The no-argument constructor passes a null name to the other constructor.
     */
    public static class Builder extends DescriptionBuilder<FinalResultsAnnotator> {
        public Builder() {
            this(null);
        }

        public Builder(String name) {
            super(FinalResultsAnnotator.class, name);
        }

        public Builder egid(String egid) {
            return (Builder) addParam(PARAM_EGID, egid);
        }

        public Builder targetView(String targetView) {
            return (Builder) addParam(PARAM_TARGET_VIEW, targetView);
        }

        public Builder taggedTextView(String taggedTextView) {
            return (Builder) addParam(PARAM_TAGGED_TEXT_VIEW, taggedTextView);
        }
    }
}
