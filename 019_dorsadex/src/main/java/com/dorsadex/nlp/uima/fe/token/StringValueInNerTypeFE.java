package com.dorsadex.nlp.uima.fe.token;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Adds a feature named "SVInNer_" plus the mention type for every named-entity type whose
 * normalized text equals the focus text.
 */
public class StringValueInNerTypeFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    private static final String FEATURE_NAME = "SVInNer_";
    private Multimap<String, String> nerTextCache;

    public StringValueInNerTypeFE() {
        super(FEATURE_NAME);
        // A TreeMultimap keeps one sorted entry per text and type, so repeated mentions of the
        // same text and type give only one feature.
        this.nerTextCache = TreeMultimap.create();
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> focusType) {
        super.onStart(document, focusType);
        // The cache is filled once per document and emptied in onComplete; without the clear,
        // mentions from earlier documents would still match.
        document.select(NamedEntityMention.class).forEach(namedEntityMention ->
                nerTextCache.put(normalizeText(namedEntityMention.getCoveredText()), namedEntityMention.getMentionType())
        );
    }

    /**
     * Used on both the mention text and the focus text, so any override keeps both sides
     * comparable.
     */
    protected String normalizeText(String str) {
        return str.trim().toLowerCase();
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();
        String value = normalizeText(focusAnnotation.getCoveredText());
        final Collection<String> nerTypes = nerTextCache.get(value);
        if (nerTypes != null) {
            nerTypes.forEach(type -> features.add(new Feature(getName()+type, "1")));
        }
        return features;
    }

    @Override
    public void onComplete() {
        super.onComplete();
        nerTextCache.clear();
    }
}
