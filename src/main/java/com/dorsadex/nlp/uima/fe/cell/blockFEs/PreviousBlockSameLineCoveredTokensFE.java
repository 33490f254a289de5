/*
 * For an annotation on a line of a block, emits one feature per distinct token text found on the
 * line at the same index in the nearest non-blank block to the left. The legacy path builds a map
 * from position to texts in onStart, looks it up in extract and clears it in onComplete. The SDK
 * extract works out the same pairing again for each element, from layout blocks, lines and tokens.
 */
package com.dorsadex.nlp.uima.fe.cell.blockFEs;

import com.dorsadex.nlp.uima.types.BlockAnnotation;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;
import com.dorsadex.vds.sdk.api.nlp.model.Line;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

/**
 * The SDK extract below reads these element types: blocks, their lines and the tokens on a line.
 */
@DependsOn({LayoutBlock.class, Line.class, com.dorsadex.vds.sdk.api.nlp.model.Token.class})
public class PreviousBlockSameLineCoveredTokensFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {
    public static final String FEATURE_NAME = "PBSLCT";

    public PreviousBlockSameLineCoveredTokensFE() {
        super(FEATURE_NAME);
    }

    // Maps positions to token texts; it is filled per document in onStart and emptied in
    // onComplete.
    private Map<Position, Set<String>> featureMap = new TreeMap<>();

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass) {
        super.onStart(doc, focusClass);

        Map<BlockAnnotation, Collection<LineAnnotation>> containerToCovered = doc.indexCovered(BlockAnnotation.class, LineAnnotation.class);

        for (Map.Entry<BlockAnnotation, Collection<LineAnnotation>> entry : containerToCovered.entrySet()) {
            BlockAnnotation currentBlock = entry.getKey();

            // Blank blocks are skipped; a block with no non-blank block to its left gets no
            // features.
            BlockAnnotation prevBlock = findNonBlankNeighborLeft(currentBlock);

            if (prevBlock == null) {
                continue;
            }

            Collection<LineAnnotation> currentLineAnns = entry.getValue();
            Collection<LineAnnotation> prevBlockLinesAnns = containerToCovered.get(prevBlock);

            // Lines are paired by iteration order, and pairing stops at the end of the shorter
            // block: with current lines L0, L1, L2 and previous lines P0, P1, L0 takes P0, L1
            // takes P1, and L2 gets nothing.
            Iterator<LineAnnotation> matchedItr = prevBlockLinesAnns.iterator();
            Iterator<LineAnnotation> currentItr = currentLineAnns.iterator();

            while (matchedItr.hasNext() && currentItr.hasNext()) {
                LineAnnotation matchedLineAnn = matchedItr.next();
                LineAnnotation currentLineAnn = currentItr.next();

                Set<String> tokenTexts = getTokenTexts(matchedLineAnn);
                // A previous line with no tokens records nothing, so annotations on the paired
                // current line get no feature.
                if (tokenTexts.isEmpty()) {
                    continue;
                }

                // As in BlockSizeFE, a focus of the line type is the key itself; for other focus
                // types, each annotation the line covers is a key.
                if (LineAnnotation.class.isAssignableFrom(focusClass)) {
                    featureMap.put(Position.of(currentLineAnn), tokenTexts);
                } else {
                    List<? extends Annotation> covered = doc.selectCovered(focusClass, currentLineAnn);
                    for (Annotation coveredAnn : covered) {
                        featureMap.put(Position.of(coveredAnn), tokenTexts);
                    }
                }

            }
        }
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T ann) throws FeatureExtractorException {
        Set<String> tokenTexts = featureMap.get(Position.of(ann));
        if (tokenTexts == null) {
            // Positions not recorded in onStart give no features.
            return Collections.emptyList();
        }
        // Each text becomes a feature named with createName and valued "1";
        // FeatureExtractorAdapter would turn it into name=1 with weight 1.0, the same form the SDK
        // extract builds directly.
        return tokenTexts.stream()
                .map(text -> new Feature(Feature.createName(getName(), text), "1"))
                .collect(Collectors.toList());
    }

    @Override
    public void onComplete() {
        super.onComplete();
        featureMap.clear();
    }

    // Walks left through the neighbours until one has non-blank covered text, and returns null if
    // the chain runs out first.
    private static BlockAnnotation findNonBlankNeighborLeft(BlockAnnotation blockAnnotation) {
        BlockAnnotation prevBlock = blockAnnotation.getNeighborLeft();
        while (prevBlock != null && !StringUtils.isNotBlank(prevBlock.getCoveredText())) {
            prevBlock = prevBlock.getNeighborLeft();
        }
        return prevBlock;
    }

    private static Set<String> getTokenTexts(LineAnnotation lineAnn) {
        // Texts are trimmed and collected into a set, so a token such as "USD" that appears twice
        // gives one feature.
        return JCasUtil.selectCovered(Token.class, lineAnn).stream()
                .map(t -> t.getCoveredText().trim())
                .collect(Collectors.toSet());
    }

    /**
     * The same features for an SDK element, over layout blocks: the line of the element's block
     * that holds it is paired with the line at the same index in the nearest non-blank block on its
     * left.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        // A block element is its own block; for any other element the first covering layout block
        // is used, and if there is none the result is no features.
        LayoutBlock block = element instanceof LayoutBlock ? (LayoutBlock) element
                : document.findCovering(LayoutBlock.class, element).stream().findFirst().orElse(null);
        LayoutBlock prevBlock = block == null ? null : ElementExtractorUtil.findPreviousNonBlankElement(document, block);
        if (prevBlock == null) {
            return Collections.emptyList();
        }
        List<Line> currentLines = document.findCovered(Line.class, block);
        List<Line> prevBlockLines = document.findCovered(Line.class, prevBlock);
        // Lines are paired by index up to the shorter list, the same pairing the legacy iterators
        // make.
        for (int i = 0; i < Math.min(currentLines.size(), prevBlockLines.size()); i++) {
            Line line = currentLines.get(i);
            // The element must lie wholly inside the current line, and the first such line decides
            // the result; an element on an unpaired line, such as the third line when the left
            // block has two, falls through to an empty list.
            if (line.getBegin() <= element.getBegin() && element.getEnd() <= line.getEnd()) {
                // distinct drops repeats among the trimmed texts, as the set does on the legacy
                // path.
                return document.findCovered(com.dorsadex.vds.sdk.api.nlp.model.Token.class, prevBlockLines.get(i)).stream()
                        .map(token -> token.getText().trim())
                        .distinct()
                        .map(text -> new com.dorsadex.vds.sdk.api.nlp.fe.Feature(Feature.createName(getName(), text) + "=1", 1))
                        .collect(Collectors.toList());
            }
        }
        return Collections.emptyList();
    }
}
