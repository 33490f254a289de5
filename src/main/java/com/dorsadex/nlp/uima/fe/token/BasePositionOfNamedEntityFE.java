/*
 * For each named entity covering the focus element, finds where the element sits among the
 * elements of its own class covered by that entity. A subclass turns that position into a feature.
 * onInit registers a bidirectional cache between the focus type and NamedEntity with the cache
 * builder before extraction begins.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("serial")
public abstract class BasePositionOfNamedEntityFE<T extends Element> implements FeatureExtractor<T> {
    public static final String FEATURE_NAME_DELIMITER = "_";
    public static final String FEATURE_VALUE_DELIMITER = "=";

    @OnInit
    public void onInit(CacheBuilder cacheBuilder, Class<T> elementClass) {
        cacheBuilder.bidirectional(elementClass, NamedEntity.class);
    }

    @Override
    public Collection<Feature> extract(Document doc, T focusAnnotation) {
        ArrayList<Feature> features = new ArrayList<>();

        List<NamedEntity> namedEntities = doc.findCovering(NamedEntity.class, focusAnnotation);
        namedEntities.forEach(namedEntity -> {
            // Uses the runtime class of the focus. For example, the second of three tokens in an
            // entity gives position 1 and count 3.
            List<? extends Element> tokensInNER = doc.findCovered(focusAnnotation.getClass(), namedEntity);
            // indexOf relies on equals; if the focus is not in the list, position -1 is passed.
            features.add(getFeatureByPosition(tokensInNER.indexOf(focusAnnotation), tokensInNER.size(), namedEntity.getType()));
        });

        // Empty when no named entity covers the focus; otherwise one feature per covering entity.
        return features;
    }

    protected abstract Feature getFeatureByPosition(int tokenPosition, int tokensCount, String namedEntityType);
}
