/*
 * Finds the cell of the focus element through the shared utility, then checks whether any named
 * entity covering that cell or covered by it has the configured type, ignoring case.
 */
package com.dorsadex.nlp.uima.fe.cell.typeFEs;

import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.Collection;
import java.util.Collections;

/**
 * Emits "CllCntnsNr_&lt;NER_TYPE&gt;" with value 1 when the cell of the focus element holds a named
 * entity of the given type, or lies inside one. Case is ignored, as in CellTypeAddressFE.
 */
@DependsOn({Cell.class, NamedEntity.class})
@FeatureName(CellContainsNerFE.FEATURE_NAME)
public class CellContainsNerFE<F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "CllCntnsNr";

    // Compared without regard to case, but passed as given to the feature name builder.
    private final String nerType;

    public CellContainsNerFE(String nerType) {
        this.nerType = nerType;
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
        // Elements outside any cell give no feature.
        if (cell == null) {
            return Collections.emptyList();
        }
        // Entities whose type is null simply fail the match.
        boolean containsNer = ElementExtractorUtil
                .findFocusElementsCoveringOrCoveredByElement(document, NamedEntity.class, cell)
                .stream()
                .anyMatch(ner -> nerType.equalsIgnoreCase(ner.getType()));
        // Presence only: one matching entity or ten give the same single feature with value 1.
        return containsNer
                ? Collections.singletonList(new Feature(FeatureExtractorsUtils.createFeatureName(FEATURE_NAME, nerType), 1))
                : Collections.emptyList();
    }
}
