/*
 * Marks a token or element whose normalized text equals the normalized text of a named-entity
 * mention in the same document, emitting one feature per entity type that text was seen with. A
 * per-document cache maps trimmed, lowercased entity text to its types; it is filled at document
 * start, read by the extract methods, and cleared when the document completes. There are two
 * parallel lifecycles: onStart, extract and onComplete for cleartk annotations, and
 * onDocumentStart, the SDK extract and onDocumentComplete for SDK elements.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

@DependsOn(NamedEntity.class)
@FeatureName(StringValueInNerTypeFE.FEATURE_NAME)
public class StringValueInNerTypeFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements FeatureExtractor<Element> {
    public static final String FEATURE_NAME = "SVInNer_";
    /**
     * TreeMultimap keeps each key's types sorted and drops repeats, so a text tagged with the same
     * type twice yields one feature; its natural ordering needs non-null texts and types.
     */
    private Multimap<String, String> nerTextCache;

    public StringValueInNerTypeFE() {
        super(FEATURE_NAME);
        this.nerTextCache = TreeMultimap.create();
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> focusType) {
        super.onStart(document, focusType);
        document.select(NamedEntityMention.class).forEach(namedEntityMention ->
                nerTextCache.put(normalizeText(namedEntityMention.getCoveredText()), namedEntityMention.getMentionType())
        );
    }

    /**
     * Used both when filling the cache and when looking it up, so both sides compare the same
     * form: " New York " and "new york" meet at the key "new york".
     */
    protected String normalizeText(String str) {
        return str.trim().toLowerCase();
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();
        String value = normalizeText(focusAnnotation.getCoveredText());
        // Only whole-text equality counts: a token "york" does not match the entity "new york". An
        // unseen text gives an empty collection and so no features.
        final Collection<String> nerTypes = nerTextCache.get(value);
        if (nerTypes != null) {
            // The type is appended to the name, so "SVInNer_" plus "PERSON" gives
            // "SVInNer_PERSON", with value "1".
            nerTypes.forEach(type -> features.add(new Feature(getName()+type, "1")));
        }
        return features;
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // Clearing keeps entity texts from one document from producing features in the next.
        nerTextCache.clear();
    }

    @OnDocumentStart
    public void onDocumentStart(com.dorsadex.vds.sdk.api.nlp.model.Document document) {
        document.findAll(NamedEntity.class).forEach(namedEntity ->
                nerTextCache.put(normalizeText(namedEntity.getText()), namedEntity.getType())
        );
    }

    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        List<com.dorsadex.vds.sdk.api.nlp.fe.Feature> features = new ArrayList<>();
        nerTextCache.get(normalizeText(element.getText())).forEach(type -> features.add(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(FEATURE_NAME + type, 1.0)));
        return features;
    }

    @OnDocumentComplete
    public void onDocumentComplete() {
        nerTextCache.clear();
    }
}
