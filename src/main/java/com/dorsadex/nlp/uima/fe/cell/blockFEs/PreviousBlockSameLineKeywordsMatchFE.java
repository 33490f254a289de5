/*
 * Gives each focus annotation on a line one feature for every keyword found in the line at the
 * same index in the nearest non-blank block to the left; matching is a case-insensitive substring
 * test. The work is done once per document: onStart pairs each block's lines with those of its
 * left neighbour and maps positions to the matched keywords, extract looks them up, and onComplete
 * clears the map.
 */
package com.dorsadex.nlp.uima.fe.cell.blockFEs;

import com.dorsadex.nlp.uima.types.BlockAnnotation;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

@Deprecated
public class PreviousBlockSameLineKeywordsMatchFE<T extends Annotation> extends BaseFeatureExtractor<T> {

    public static final String FEATURE_NAME = "PBlkSLKM";

    private final Set<String> keywords;

    public PreviousBlockSameLineKeywordsMatchFE(Collection<String> keywords) {
        super(FEATURE_NAME);
        // Keywords are lower-cased and put into a set, so "Total" and "TOTAL" count once.
        this.keywords = keywords.stream().map(String::toLowerCase).collect(Collectors.toSet());
    }

    /**
     * Maps positions to matched keywords; it is valid only between onStart and onComplete.
     */
    private Map<Position, Set<String>> featureMap = new TreeMap<>();

    @Override
    public void onStart(Document doc, Class<T> focusClass) {
        super.onStart(doc, focusClass);

        Map<BlockAnnotation, Collection<LineAnnotation>> containerToCovered = doc.indexCovered(BlockAnnotation.class, LineAnnotation.class);

        for (Map.Entry<BlockAnnotation, Collection<LineAnnotation>> entry : containerToCovered.entrySet()) {
            BlockAnnotation currentBlock = entry.getKey();

            // A block with no non-blank left neighbour records nothing.
            BlockAnnotation prevBlock = findNonBlankNeighborLeft(currentBlock);

            if (prevBlock == null) {
                continue;
            }

            Collection<LineAnnotation> currentLineAnns = entry.getValue();
            Collection<LineAnnotation> prevBlockLinesAnns = containerToCovered.get(prevBlock);

            // Lines are paired by iteration order up to the end of the shorter block, as in
            // PreviousBlockSameLineCoveredTokensFE.
            Iterator<LineAnnotation> matchedItr = prevBlockLinesAnns.iterator();
            Iterator<LineAnnotation> currentItr = currentLineAnns.iterator();

            while (matchedItr.hasNext() && currentItr.hasNext()) {
                LineAnnotation matchedLineAnn = matchedItr.next();
                LineAnnotation currentLineAnn = currentItr.next();

                String matchedLineAnnText = matchedLineAnn.getCoveredText().toLowerCase();

                // Each keyword is tested as a substring of the lower-cased line: keywords
                // {"total","vat"} against "VAT Total: 20" both match, which later gives two
                // features.
                Set<String> matched = keywords.stream()
                        .filter(matchedLineAnnText::contains)
                        .collect(Collectors.toSet());

                // An empty match set is still stored, unlike in the covered-tokens extractor; such
                // positions then give an empty list.
                if (LineAnnotation.class.isAssignableFrom(focusClass)) {
                    featureMap.put(Position.of(currentLineAnn), matched);
                } else {
                    List<? extends Annotation> covered = doc.selectCovered(focusClass, currentLineAnn);
                    for (Annotation coveredAnn : covered) {
                        featureMap.put(Position.of(coveredAnn), matched);
                    }
                }

            }
        }
    }

    @Override
    public List<Feature> extract(Document doc, T ann) throws FeatureExtractorException {
        Set<String> matched = featureMap.get(Position.of(ann));
        if (matched == null) {
            return Collections.emptyList();
        }
        // Gives one feature per matched keyword, named with createName from the base name and
        // valued "1".
        return matched.stream().map(s -> new Feature(Feature.createName(getName(), s), "1"))
            .collect(Collectors.toList());
    }

    @Override
    public void onComplete() {
        super.onComplete();
        featureMap.clear();
    }

    /**
     * Walks left past blocks whose covered text is blank, and returns null when no block is left.
     */
    private static BlockAnnotation findNonBlankNeighborLeft(BlockAnnotation blockAnnotation) {
        BlockAnnotation prevBlock = blockAnnotation.getNeighborLeft();
        while (prevBlock != null && !StringUtils.isNotBlank(prevBlock.getCoveredText())) {
            prevBlock = prevBlock.getNeighborLeft();
        }
        return prevBlock;
    }

}
