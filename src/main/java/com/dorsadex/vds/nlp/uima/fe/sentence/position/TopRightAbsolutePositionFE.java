/*
 * Adds named-entity and layout-position features for an element. It first checks for named
 * entities inside the element and whether the first of them is the document's last entity. It then
 * adds one top and one right feature for each layout block covering the element, numbered by the
 * block's place in the covering list. All features are collected in one list that is returned, or
 * an empty list if none apply.
 */
package com.dorsadex.vds.nlp.uima.fe.sentence.position;

import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.Index;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.IndexType;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.Indexes;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Determines the top right corner absolute position for the sentence.
 */
@DependsOn({LayoutBlock.class, NamedEntity.class, Token.class})
@Indexes({
        @Index(
                covered = NamedEntity.class,
                covering = Token.class,
                type = IndexType.COVERED
        ),
        @Index(
                covering = LayoutBlock.class,
                covered = Token.class,
                type = IndexType.COVERING
        )
})
@FeatureName(TopRightAbsolutePositionFE.FEATURE_NAME)
public class TopRightAbsolutePositionFE<T extends Element> implements FeatureExtractor<T> {
    public static final String FEATURE_NAME = "absolute_pos";
    public static final String TOP_FEATURE_NAME = "top";
    public static final String RIGHT_FEATURE_NAME = "right";
    public static final String NEM_FEATURE_NAME = "named_entity_ann";
    public static final String NEMLAST_FEATURE_NAME = "named_entity_is_last";

    @Override
    public Collection<Feature> extract(Document document, T element) {
        final List<Feature> features = new ArrayList<>();

        // named entity features
        List<NamedEntity> annotations = document.findCovered(NamedEntity.class, element);
        if (!annotations.isEmpty()) {
            features.add(new Feature(NEM_FEATURE_NAME, 1.0));
            // Gathers every named entity over the whole document text, so the last list item is
            // the document's final entity; comparing it with the element's first covered entity
            // flags an element that holds that final entity.
            List<NamedEntity> allAnnotations = document.findCovered(NamedEntity.class, 0, document.getText().length());
            if (allAnnotations.get(allAnnotations.size() - 1).equals(annotations.get(0))) {
                features.add(new Feature(NEMLAST_FEATURE_NAME, 1.0));
            }
        }

        // position features
        final List<LayoutBlock> blocks = document.findCovering(LayoutBlock.class, element);
        for (int i = 0; i < blocks.size(); i++) {
            final LayoutBlock block = blocks.get(i);
            // Position values go into the feature name with weight 1, so a first block with top
            // 120 and right 450 yields top0=120 and right0=450.
            features.add(new Feature(StringUtils.join(new String[]{TOP_FEATURE_NAME + i, "=", String.valueOf(block.getTopPosition())}), 1));
            features.add(new Feature(StringUtils.join(new String[]{RIGHT_FEATURE_NAME + i, "=", String.valueOf(block.getRightPosition())}), 1));
        }

        // When no entity and no block was found, the shared empty list is returned instead of the
        // new one.
        if (features.isEmpty()) {
            return Collections.emptyList();
        } else {
            return features;
        }
    }
}
