package com.dorsadex.vds.nlp.uima.annotator;

import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;
import com.dorsadex.vds.sdk.api.nlp.model.Page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Per page, joins OCR blocks that sit side by side on a row into text blocks.
 */
public class OcrTextBlockAnnotator implements Annotator {

    @Override
    public void process(Document doc) {
        for (Page page : doc.findAll(Page.class)) {
            List<LayoutBlock.Descriptor> textBlocks = new ArrayList<>();

            // Sorted by top, so chains start from the highest lines.
            Collection<LayoutBlock> lines = doc.findCovered(LayoutBlock.class, page)
                    .stream()
                    .sorted(Comparator.comparingInt(LayoutBlock::getTopPosition))
                    .collect(Collectors.toList());

            // block should be use only once
            Set<LayoutBlock> usedBlocks = new HashSet<>();

            for (LayoutBlock block : lines) {
                // create new text block from the first found line
                if (!StringUtils.isBlank(block.getText()) && usedBlocks.add(block)) {
                    LayoutBlock.Descriptor textBlock = fillTextBlockDescriptor(block);

                    // The search always uses the first line's top and bottom; only the right edge
                    // grows. A blank block is consumed without widening, but the next search
                    // starts right of it.
                    for ( LayoutBlock nextBlock = findNextBlock(lines, textBlock, textBlock.getRight());
                          nextBlock != null && usedBlocks.add(nextBlock);
                          nextBlock = findNextBlock(lines, textBlock, nextBlock.getRightPosition()) ) {

                        if (!StringUtils.isBlank(nextBlock.getText())) {
                            // Candidates lie right of the current edge, so this only widens the
                            // block.
                            textBlock.setRight(nextBlock.getRightPosition());
                            textBlock.setBegin(Math.min(textBlock.getBegin(), nextBlock.getBegin() + leadingWhitespace(nextBlock)));
                            textBlock.setEnd(Math.max(textBlock.getEnd(), nextBlock.getEnd() - trailingWhitespace(nextBlock)));
                        }
                    }

                    textBlocks.add(textBlock);
                }
            }

            // replace OCR leaf blocks with merged text blocks
            lines.forEach(doc::remove);

            // Blank blocks were removed above and never re-added.
            textBlocks.forEach(doc::add);
        }
    }


    protected LayoutBlock.Descriptor fillTextBlockDescriptor(LayoutBlock block) {
        LayoutBlock.Descriptor descriptor = LayoutBlock.descriptor();

        descriptor.setBegin(block.getBegin() + leadingWhitespace(block));
        descriptor.setEnd(block.getEnd() - trailingWhitespace(block));
        descriptor.setLeft(block.getLeftPosition());
        descriptor.setRight(block.getRightPosition());
        descriptor.setTop(block.getTopPosition());
        descriptor.setBottom(block.getBottomPosition());

        return descriptor;
    }

    private static LayoutBlock findNextBlock(Collection<LayoutBlock> sorted, LayoutBlock.Descriptor from, int right) {
        // tops may differ by up to 90% of the line height
        int dist = (int) ((from.getBottom() - from.getTop()) * 0.9);

        // E.g. top 100, bottom 120 gives dist 18 (truncated), so tops 82..118 match if left >
        // right; the nearest match, with the smallest left, is taken.
        return sorted.stream()
                .filter(b -> b.getTopPosition() >= from.getTop() - dist
                        && b.getTopPosition() <= from.getTop() + dist
                        && b.getLeftPosition() > right)
                .min(Comparator.comparingInt(LayoutBlock::getLeftPosition))
                .orElse(null);
    }

    /**
     * Only called on non-blank text here; for all-whitespace text both helpers return the full
     * length.
     */
    private static int trailingWhitespace(LayoutBlock block) {
        String text = block.getText();

        return text.length() - text.replaceAll("\\s+$", "").length();
    }

    private static int leadingWhitespace(LayoutBlock block) {
        String text = block.getText();

        return text.length() - text.replaceAll("^\\s+", "").length();
    }

}
