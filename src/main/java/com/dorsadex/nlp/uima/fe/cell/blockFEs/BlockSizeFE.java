/*
 * Gives each focus annotation the number of tokens in the block that holds it. onStart builds a
 * map from annotation position to that count for the whole document, extract only looks the count
 * up, and onComplete clears the map, so each document needs these calls in that order.
 */
package com.dorsadex.nlp.uima.fe.cell.blockFEs;

import com.dorsadex.nlp.uima.types.BlockAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

public class BlockSizeFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "BlockSize";

    public BlockSizeFE() {
        super(FEATURE_NAME);
    }

    /**
     * Keyed by Position in a TreeMap, so lookups match by position, not by annotation identity.
     */
    private Map<Position, Integer> featureMap = new TreeMap<>();

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass) {
        super.onStart(doc, focusClass);

        // Each block's count is the size of its collection of covered tokens.
        Map<BlockAnnotation, Collection<Token>> containerToCovered = doc.indexCovered(BlockAnnotation.class, Token.class);

        for (Map.Entry<BlockAnnotation, Collection<Token>> entry : containerToCovered.entrySet()) {
            BlockAnnotation block = entry.getKey();
            Collection<Token> value = entry.getValue();
            Integer size = value.size();

            // When the focus type is the block type or a subtype, the block itself is the key;
            // otherwise each focus annotation inside the block is a key, so each of the 5 tokens
            // in a 5-token block maps to 5.
            if (BlockAnnotation.class.isAssignableFrom(focusClass)) {
                featureMap.put(Position.of(block), size);
            } else {
                List<? extends Annotation> covered = doc.selectCovered(focusClass, block);
                for (Annotation coveredAnn : covered) {
                    // An annotation that lies inside two blocks keeps the count of the block
                    // visited last.
                    featureMap.put(Position.of(coveredAnn), size);
                }
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document doc,
            FOCUS_T ann) throws FeatureExtractorException {
        Integer size = featureMap.get(Position.of(ann));
        // An annotation not recorded in onStart gets no feature, not a zero.
        if (size == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Feature(getName(), size));
    }

    @Override
    public void onComplete() {
        super.onComplete();
        featureMap.clear();
    }
}
