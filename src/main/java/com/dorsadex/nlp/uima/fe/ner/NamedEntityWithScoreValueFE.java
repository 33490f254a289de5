/*
 * Turns each named entity mention into one feature named from the extractor name and the mention
 * type, whose value is the mention's score.
 */
package com.dorsadex.nlp.uima.fe.ner;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Named Entity FE
 */
public class NamedEntityWithScoreValueFE extends BaseFeatureExtractor<NamedEntityMention> {

    private static final String FEATURE_NAME = "NER";

    public NamedEntityWithScoreValueFE() {
        super(FEATURE_NAME);
    }

    /**
     * The value is the mention's score rather than a 1 flag, so mentions of the same type share a
     * feature name but carry their own values.
     */
    @Override
    public Collection<Feature> extract(Document document, NamedEntityMention mention) throws FeatureExtractorException {
        String featureName = Feature.createName(FEATURE_NAME, mention.getMentionType());
        return Collections.singletonList(new Feature(featureName, mention.getScore()));
    }
}
