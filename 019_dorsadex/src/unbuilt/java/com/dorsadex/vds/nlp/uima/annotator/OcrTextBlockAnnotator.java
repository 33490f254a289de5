/*
 * Groups OCR lines on each page into layout blocks by chaining lines that sit side by side. For
 * each page the lines are sorted by top, and every unprocessed non-blank line starts a block whose
 * text bounds and box come from fillTextBlockDescriptor. findNextBlockLine then repeatedly picks
 * the nearest line to the right within a vertical window of the starting line, and each non-blank
 * pick widens the block. A processedLines set shared across the page keeps each non-blank line in
 * at most one block, and each finished block is added to the document.
 */
package com.dorsadex.vds.nlp.uima.annotator;

import com.dorsadex.vds.nlp.uima.model.UimaLine;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.Page;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class OcrTextBlockAnnotator implements Annotator {

    @Override
    public void process(Document document) {
        Collection<Page> pages = document.findAll(Page.class);
        for (Page page : pages) {
            // Lines are cast to UimaLine for their geometry and sorted by top so blocks are
            // started from the upper lines first.
            Collection<UimaLine> lines = document.findCovered(Line.class, page).stream()
                    .map((l) -> (UimaLine) l)
                    .sorted(Comparator.comparingInt(UimaLine::getTop))
                    .collect(Collectors.toList());

            Set<UimaLine> processedLines = new HashSet<>();
            for (UimaLine line : lines) {
                // A line already absorbed into an earlier block is not started again.
                if (!processedLines.add(line)) {
                    continue;
                }

                // A blank line is marked processed before being skipped, so a later block whose
                // next candidate is that line stops there.
                if (StringUtils.isBlank(line.getText())) {
                    continue;
                }

                LayoutBlock.Descriptor currentBlockDesc = fillTextBlockDescriptor(line);
                //example of Line annotation text, that needs to be excluded from block:
                // ""                              (11, 12)"

                UimaLine nextLine = findNextBlockLine(lines, currentBlockDesc, currentBlockDesc.getRight());
                // The loop ends when no line lies further right in the window, or when the nearest
                // one already belongs to a block.
                while(nextLine != null && processedLines.add(nextLine)) {
                    UimaLine nextLineLocal = nextLine;
                    if (StringUtils.isBlank(nextLineLocal.getText())) {
                        //skip empty rows, searching on right of them
                        nextLine = findNextBlockLine(lines, currentBlockDesc, nextLineLocal.getRight());
                        continue;
                    }

                    currentBlockDesc.setRight(nextLineLocal.getRight());
                    currentBlockDesc.setBegin(Math.min(currentBlockDesc.getBegin(), nextLineLocal.getBegin() + countLeadingWhitespace(nextLineLocal)));
                    currentBlockDesc.setEnd(Math.max(currentBlockDesc.getEnd(), nextLineLocal.getEnd() - countTrailingWhitespace(nextLineLocal)));

                    nextLine = findNextBlockLine(lines, currentBlockDesc, nextLineLocal.getRight());
                }

                LayoutBlock.Descriptor block = currentBlockDesc;
                document.add(block);
            }
        }
    }

    /**
     * Geometry is copied unchanged, while begin and end skip the line's leading and trailing
     * whitespace, so a line at 10 to 15 with text "  ab " gives 12 to 14.
     */
    protected LayoutBlock.Descriptor fillTextBlockDescriptor(UimaLine line) {
        LayoutBlock.Descriptor descriptor = LayoutBlock.descriptor();
        descriptor.setBegin(line.getBegin() + countLeadingWhitespace(line));
        descriptor.setEnd(line.getEnd() - countTrailingWhitespace(line));
        descriptor.setLeft(line.getLeft());
        descriptor.setRight(line.getRight());
        descriptor.setTop(line.getTop());
        descriptor.setBottom(line.getBottom());
        return descriptor;
    }

    private static UimaLine findNextBlockLine(Collection<UimaLine> lines, LayoutBlock.Descriptor currentBlockDesc, int right) {
        // The window is ±90% of the block height around its top. For example, top 100 and bottom
        // 120 give a shift of 18, accepting tops from 82 to 118. Candidates must start strictly
        // right of the given right edge; the nearest such line, with the smallest left, is taken.
        int shift = (int) ((currentBlockDesc.getBottom() - currentBlockDesc.getTop()) * 0.9);
        return lines.stream()
                .filter(l -> l.getTop() >= currentBlockDesc.getTop() - shift
                        && l.getTop() <= currentBlockDesc.getTop() + shift
                        && l.getLeft() > right)
                .min(Comparator.comparingInt(UimaLine::getLeft)).orElse(null);
    }

    /**
     * Compares the text length before and after stripping trailing whitespace; "ab  " gives 2, and
     * text that is all whitespace gives its full length.
     */
    private static int countTrailingWhitespace(Line line) {
        String lineText = line.getText();
        return lineText.length() - lineText.replaceAll("\\s+$", "").length();
    }

    /**
     * Same count for the start of the text; "  ab" gives 2.
     */
    private static int countLeadingWhitespace(Line line) {
        String lineText = line.getText();
        return lineText.length() - lineText.replaceAll("^\\s+", "").length();
    }
}
