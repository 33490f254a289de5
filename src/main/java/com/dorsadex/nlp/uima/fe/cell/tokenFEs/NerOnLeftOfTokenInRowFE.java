/*
 * For each covering row it scans the named entities covered by that row and keeps the trimmed
 * types of those lying wholly on one side of the focus element. The side is fixed by a constructor
 * flag, so the right-hand subclass reuses the same code. Each distinct type yields one feature of
 * value 1.0, in first-seen order.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Row;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * For a token in a table row, one feature "NerOnLeftOfTokenInRow_&lt;type&gt;" (value 1) for each
 * type of the named entities that lie in the same row and end before the token begins.
 */
@DependsOn({NamedEntity.class, Row.class})
@FeatureName(NerOnLeftOfTokenInRowFE.FEATURE_NAME)
public class NerOnLeftOfTokenInRowFE<F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "NerOnLeftOfTokenInRow";

    private final String featureName;
    // True picks entities ending at or before the focus begin; false picks entities starting at or
    // after the focus end.
    private final boolean left;

    public NerOnLeftOfTokenInRowFE() {
        this(FEATURE_NAME, true);
    }

    /**
     * For NerOnRightOfTokenInRowFE: left false looks at the entities that begin after the token
     * ends.
     */
    protected NerOnLeftOfTokenInRowFE(String featureName, boolean left) {
        this.featureName = featureName;
        this.left = left;
    }

    @OnInit
    public void init(CacheBuilder builder, Class<F> focusClass) {
        builder.bidirectional(focusClass, Row.class);
        builder.covered(NamedEntity.class, Row.class);
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        // The LinkedHashSet removes repeated types and keeps first-seen order, so two DATE
        // entities give one feature.
        Set<String> types = new LinkedHashSet<>();
        for (Row row : document.findCovering(Row.class, element)) {
            for (NamedEntity ner : document.findCovered(NamedEntity.class, row)) {
                // Touching bounds count: an entity ending at offset 10 is left of a token that
                // begins at 10. An entity overlapping the token is on neither side.
                boolean onSide = left ? ner.getEnd() <= element.getBegin() : ner.getBegin() >= element.getEnd();
                // Entities with no type are skipped.
                if (onSide && ner.getType() != null) {
                    types.add(ner.getType().trim());
                }
            }
        }
        // E.g. PERSON, DATE and PERSON to the left yield the features NerOnLeftOfTokenInRow_PERSON
        // and NerOnLeftOfTokenInRow_DATE, each 1.0.
        return types.stream()
                .map(type -> new Feature(featureName + "_" + type, 1.0))
                .collect(Collectors.toList());
    }
}
