/*
 * Produces a date count for a focus annotation. With no NER type it scans the annotation's text
 * with Utilities.getDateCountInString; with a NER type it counts covered named-entity mentions of
 * that type. The UIMA path computes every count up front in onStart, reads it back in extract and
 * empties it in onComplete, so onStart must run for a document before extract is called on its
 * annotations. The SDK path computes the same count on each call without any cache.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

@FeatureName(DateTokensCountFE.FEATURE_NAME)
public class DateTokensCountFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements FeatureExtractor<Element> {
    public static final String FEATURE_NAME = "DateTokensCount";
    /**
     * Holds one count per annotation of the focus class, for the current document only.
     */
    private Map<Annotation, Integer> cache = new HashMap<>();
    /**
     * Null selects text-based date counting; otherwise the value is compared exactly with mention
     * types.
     */
    private String dateNerType;

    public DateTokensCountFE(String dateNerType) {
        this();
        this.dateNerType = dateNerType;
    }

    public DateTokensCountFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document dataPoint, Class<FOCUS_T> annClass) {
        super.onStart(dataPoint, annClass);

        dataPoint.select(annClass).forEach(ann -> {
            int count;

            if (dateNerType == null) {
                count = Utilities.getDateCountInString(ann.getCoveredText());
            } else {
                count = (int) dataPoint.selectCovered(NamedEntityMention.class, ann).stream()
                    .filter(nem -> nem.getMentionType().equals(dateNerType)).count();
            }

            cache.put(ann, count);
        });
    }


    @Override
    public Collection<Feature> extract(final Document dataPoint, final FOCUS_T focusAnnotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();

        Integer datesCount = cache.get(focusAnnotation);

        // A zero count produces no feature, so a missing feature stands for "no dates".
        if (datesCount > 0) {
            features.add(new Feature(getName(), datesCount));
        }

        return features;
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // Clearing here keeps annotations of one document from leaking into the next.
        cache.clear();
    }

    /**
     * SDK form: counts dates in the element text, or named entities of the given type inside the element.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        int count = dateNerType == null
                ? Utilities.getDateCountInString(element.getText())
                : (int) document.findCovered(NamedEntity.class, element).stream()
                        .filter(namedEntity -> dateNerType.equals(namedEntity.getType())).count();
        return count > 0 ? Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(FEATURE_NAME, count)) : Collections.emptyList();
    }
}
