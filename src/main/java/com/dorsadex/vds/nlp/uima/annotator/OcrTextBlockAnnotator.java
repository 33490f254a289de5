/*
 * Joins OCR layout blocks that sit side by side on a line into wider text blocks, page by page.
 * Blocks are sorted by top position, and each non-blank block not yet used starts a descriptor.
 * findNextBlock then repeatedly picks the nearest block to the right whose top is near the
 * starting block's top, widening the descriptor. A per-page processed set keeps every block in at
 * most one chain. Finally the page's layout blocks are removed and the merged descriptors are
 * added.
 */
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
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class OcrTextBlockAnnotator implements Annotator {


    @Override
    public void process(Document document) {

        Collection<Page> pages = document.findAll(Page.class);

        for (Page page : pages) {
            List<LayoutBlock.Descriptor> textBlocks = new ArrayList<>();

            Collection<LayoutBlock> layoutBlocks = document.findCovered(LayoutBlock.class, page);
            // Sorted by top position, so chains start from the highest block.
            layoutBlocks = layoutBlocks.stream()
                    .sorted(Comparator.<LayoutBlock>comparingInt(b -> b.getTopPosition()))
                    .collect(Collectors.toList());
            Set<LayoutBlock> processedLayoutBlocks = new HashSet<>();

            for (LayoutBlock currentBlock : layoutBlocks) {
                // The blank test comes first, so a blank block is skipped without being marked
                // processed: it never starts a chain but can still be absorbed into one. A block
                // already taken by an earlier chain is skipped here.
                if (StringUtils.isBlank(currentBlock.getText()) || !processedLayoutBlocks.add(currentBlock)) {
                    continue;
                }
                LayoutBlock.Descriptor textBlockDescriptor = fillTextBlockDescriptor(currentBlock);
                // we have not processed this layout block yet

                LayoutBlock nextBlock = findNextBlock(layoutBlocks, textBlockDescriptor, textBlockDescriptor.getRight());
                // Each block can be added only once, so the loop always ends. A blank next block
                // does not change the descriptor, but the next search starts right of it.
                while (nextBlock != null && processedLayoutBlocks.add(nextBlock)) {
                    if (!StringUtils.isBlank(nextBlock.getText())) {
                        //extend layout block
                        //expand right bound
                        textBlockDescriptor.setRight(nextBlock.getRightPosition());

                        // Offsets are trimmed before merging, e.g. a next block from 50 to 56 with
                        // text "  foo " offers begin 52 and end 55; the descriptor keeps the
                        // smaller begin and the larger end.
                        int leadingWhitespaceLength = leadingWhitespaceLength(nextBlock);
                        int trailingWhitespaceLength = trailingWhitespaceLength(nextBlock);
                        textBlockDescriptor.setBegin(Math.min(textBlockDescriptor.getBegin(), nextBlock.getBegin()+leadingWhitespaceLength));
                        textBlockDescriptor.setEnd(Math.max(textBlockDescriptor.getEnd(), nextBlock.getEnd()-trailingWhitespaceLength));
                    }
                    // The search continues from this block's own right edge, because a blank block
                    // leaves the descriptor's right unchanged. Top and bottom are never updated,
                    // so the height window stays that of the starting block. If the nearest block
                    // to the right is already used, add fails and the chain ends even when unused
                    // blocks lie further right.
                    nextBlock = findNextBlock(layoutBlocks, textBlockDescriptor, nextBlock.getRightPosition());
                }
                textBlocks.add(textBlockDescriptor);
            }

            // Every covered block is removed, including blank ones and those that joined no chain.
            layoutBlocks.forEach(b -> document.remove(b));
            textBlocks.forEach(b -> document.add(b));
        }
    }

    protected LayoutBlock.Descriptor fillTextBlockDescriptor(LayoutBlock layoutBlock) {
        LayoutBlock.Descriptor textBlockDescriptor = LayoutBlock.descriptor();
        int leadingWhitespaceLength = leadingWhitespaceLength(layoutBlock);
        int trailingWhitespaceLength = trailingWhitespaceLength(layoutBlock);
        textBlockDescriptor.setBegin(layoutBlock.getBegin()+leadingWhitespaceLength);
        textBlockDescriptor.setEnd(layoutBlock.getEnd()-trailingWhitespaceLength);
        textBlockDescriptor.setLeft(layoutBlock.getLeftPosition());
        textBlockDescriptor.setRight(layoutBlock.getRightPosition());
        textBlockDescriptor.setTop(layoutBlock.getTopPosition());
        textBlockDescriptor.setBottom(layoutBlock.getBottomPosition());
        return textBlockDescriptor;
    }

    private static LayoutBlock findNextBlock(Collection<LayoutBlock> blocks, LayoutBlock.Descriptor block, int right) {
        // The tolerance is 90% of the descriptor height, cut to an int: top 100 and bottom 120
        // give 18, so candidate tops from 82 to 118 qualify. Among those starting strictly right
        // of right, the smallest left wins; if there is none, the result is null.
        int heightTolerance = (int)((block.getBottom()-block.getTop())*0.9);

        Optional<LayoutBlock> layoutBlockOptional = blocks.stream()
                // Make sure top is at a similar height
                .filter(b -> b.getTopPosition() >= block.getTop()-heightTolerance && b.getTopPosition() <= block.getTop()+heightTolerance)
                // Make sure it's to the right
                .filter(b -> b.getLeftPosition() > right)
                .min(Comparator.comparingInt(LayoutBlock::getLeftPosition));
        return  layoutBlockOptional.orElse(null);
    }
    private static int trailingWhitespaceLength(LayoutBlock block) {
        String text = block.getText();
        // Counts trailing whitespace by stripping it and comparing lengths: "ab  " gives 4 - 2 =
        // 2.
        return text.length() - text.replaceAll("\\s+$", "").length();
    }

    private static int leadingWhitespaceLength(LayoutBlock block) {
        String text = block.getText();
        return text.length() - text.replaceAll("^\\s+", "").length();
    }
}
