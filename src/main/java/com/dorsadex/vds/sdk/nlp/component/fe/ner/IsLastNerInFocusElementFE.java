/*
 * Picks, among the named entities covered by a search element, the last one of each type by begin
 * offset; the base class does the rest of the feature work with this class's feature name.
 */
package com.dorsadex.vds.sdk.nlp.component.fe.ner;

import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Feature prefix "LNIFA". For each named entity type, only the last named entity inside the search element counts.
 */
@FeatureName(IsLastNerInFocusElementFE.FEATURE_NAME)
public class IsLastNerInFocusElementFE<S extends Element, F extends Element> extends BaseNerInFocusElementFE<S, F> {

    public static final String FEATURE_NAME = "LNIFA";

    public IsLastNerInFocusElementFE(Class<S> searchClass) {
        super(FEATURE_NAME, searchClass);
    }

    @Override
    protected Set<NamedEntity> getSearchElementNers(Collection<NamedEntity> coveredNers) {
        // Reversing the comparator makes minBy keep the largest begin: DATE entities at begin 10
        // and 40 leave only the one at 40.
        return coveredNers.stream()
                .collect(Collectors.groupingBy(NamedEntity::getType,
                        Collectors.minBy(Comparator.comparingInt(NamedEntity::getBegin).reversed())))
                .values().stream().map(Optional::get).collect(Collectors.toSet());
    }
}
