/*
 * Emits one feature when the line at the same index in the nearest non-blank block to the left of
 * the focus block contains the keyword, compared in lower case as a substring. Unlike the
 * map-based block extractors, each call works everything out again from the CAS and keeps no
 * per-document state. A missing line, block, index or neighbour ends in an empty list.
 */
package com.dorsadex.nlp.uima.fe.cell.blockFEs;

import com.dorsadex.nlp.uima.types.BlockAnnotation;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

@Deprecated
public class PreviousBlockSameLineKeywordMatchFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "PBlkSLKM";

    private final String keyword;

    public PreviousBlockSameLineKeywordMatchFE(String keyword) {
        super(FEATURE_NAME);
        // The keyword is lower-cased once here, so each call lower-cases only the line text.
        this.keyword = keyword.toLowerCase();
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T ann) throws FeatureExtractorException {

        List<Feature> features = new ArrayList<>();

        // Get the focus line
        LineAnnotation focusLine = SingleCoveringAnnotationCache.getFocusLine(doc.getJCas(), ann);
        if (focusLine == null) {
            return Collections.emptyList();
        }

        // Get the focus block
        BlockAnnotation focusBlock = SingleCoveringAnnotationCache.getFocusBlock(doc.getJCas(), ann);
        if (focusBlock == null) {
            return Collections.emptyList();
        }

        // get the corresponding line index
        int focusLineIndex = JCasUtil.selectCovered(LineAnnotation.class, focusBlock).indexOf(focusLine);
        // A negative index means the focus line is not among the lines the block covers.
        if (focusLineIndex < 0) {
            return Collections.emptyList();
        }

        // Blank blocks are skipped, as in the other previous-block extractors.
        BlockAnnotation nonBlankLeftNeighbour = findNonBlankNeighborLeft(focusBlock);
        if (nonBlankLeftNeighbour == null) {
            return Collections.emptyList();
        }

        List<LineAnnotation> prevBlockLines = JCasUtil.selectCovered(LineAnnotation.class, nonBlankLeftNeighbour);
        if (prevBlockLines.isEmpty() || prevBlockLines.size() == 0) {
            return Collections.emptyList();
        }
        // The neighbour block must have a line at the focus line's index: a focus on the third
        // line (index 2) of its block finds nothing next to a two-line block.
        if (prevBlockLines.size() <= focusLineIndex) {
            return Collections.emptyList();
        }

        LineAnnotation prevBlockLineNeighbour = prevBlockLines.get(focusLineIndex);
        if (prevBlockLineNeighbour == null) {
            return Collections.emptyList();
        }
        String coveredText = prevBlockLineNeighbour.getCoveredText().toLowerCase();
        // This is a plain substring test, so the keyword "total" also matches the line
        // "Subtotal:".
        if (coveredText.contains(keyword)) {
            // The name is the base name, an underscore and the lower-case keyword, and the value
            // is "1".
            features.add(new Feature(getName() + "_" + keyword, "1"));
        }

        return features;
    }

    private static BlockAnnotation findNonBlankNeighborLeft(BlockAnnotation blockAnnotation) {
        BlockAnnotation prevBlock = blockAnnotation.getNeighborLeft();
        while (prevBlock != null && !StringUtils.isNotBlank(prevBlock.getCoveredText())) {
            prevBlock = prevBlock.getNeighborLeft();
        }
        return prevBlock;
    }
}
