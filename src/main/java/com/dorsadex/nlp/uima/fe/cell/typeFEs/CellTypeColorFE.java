/*
 * Marks a focus element with the "CllTpClr" feature when a named entity of type "color" lies
 * inside it. At document start it goes cell by cell, takes each cell's focus elements through
 * ElementExtractorUtil, and stores the feature for each qualifying element. Unlike the
 * all-or-nothing cell checks, each element is judged on its own. extract reads the map, and
 * documentComplete clears it.
 */
package com.dorsadex.nlp.uima.fe.cell.typeFEs;

import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FeatureName("CllTpClr")
@DependsOn({Cell.class, NamedEntity.class})
public class CellTypeColorFE<T extends Element> implements FeatureExtractor<T> {

    public static final String FEATURE_NAME = "CllTpClr";

    private static final Feature EXISTING_FEATURE = new Feature(FEATURE_NAME, 1.0);

    private Map<T, List<Feature>> focusedElementsFeatures;

    @OnInit
    public void init(CacheBuilder cache, Class<T> targetAnnotationClass) {
        // Created in init, so the map is null until init runs.
        focusedElementsFeatures = new HashMap<>();

        // Registers covered lookups against Cell for both the target type and NamedEntity.
        cache.covered(targetAnnotationClass, Cell.class);
        cache.covered(NamedEntity.class, Cell.class);
    }

    @OnDocumentStart
    public void documentStart(Document document, Class<T> targetAnnotationClass) {
        document.findAll(Cell.class).forEach(cell -> {
            List<T> allFocusElements = ElementExtractorUtil
                    .findAllFocusElements(document, targetAnnotationClass, cell);
            for (T element : allFocusElements) {
                // These are the entities lying inside the element's span, not the ones around it.
                List<NamedEntity> entities = document.findCovered(NamedEntity.class, element);
                if (!hasColorEntity(entities)) {
                    continue;
                }

                // An element reached twice is stored again under the same key with the same value,
                // so duplicates do no harm.
                focusedElementsFeatures.put(element, Collections.singletonList(EXISTING_FEATURE));

            }
        });
    }

    @Override
    public Collection<Feature> extract(Document document, T focusElement) {
        return focusedElementsFeatures.getOrDefault(focusElement, Collections.emptyList());

    }

    @OnDocumentComplete
    public void documentComplete() {
        focusedElementsFeatures.clear();
    }

    private static boolean hasColorEntity(List<NamedEntity> entities) {
        // Case is ignored, so "Color" matches; an entity with a null type does not.
        return entities.stream().anyMatch(ne -> "color".equalsIgnoreCase(ne.getType()));
    }
}
