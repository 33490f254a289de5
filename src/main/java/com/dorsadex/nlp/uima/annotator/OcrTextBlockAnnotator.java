/*
 * Groups OCR line annotations on each page into text block annotations by chaining lines that sit
 * at about the same height, each one further right than the last. Lines on a page are sorted by
 * their top pixel, and each unused non-blank line starts a block. findNextBlock then keeps picking
 * the nearest line to the right within a vertical tolerance, and each merged line widens the
 * block's right edge and text span. One used-set per page means each line is visited at most once,
 * so it starts or joins at most one block. Every block holds one child text block per merged
 * non-blank line, stored in an FSArray.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.nlp.uima.types.TextBlockAnnotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.FSArray;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;

/**
 * Detects text blocks - group of line annotations that are related with each other
 */
public class OcrTextBlockAnnotator extends JCasAnnotator_ImplBase {

    /**
     * Builds the engine description with a type system loaded from the two named type descriptors.
     */
    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        TypeSystemDescription typeSystemDescription = TypeSystemDescriptionFactory
                .createTypeSystemDescription(
                        TextBlockAnnotation.class.getName(),
                        "com.dorsadex.nlp.uima.types.TableAnnotations"
                );
        return AnalysisEngineFactory.createEngineDescription(OcrTextBlockAnnotator.class, typeSystemDescription);
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {

        final Collection<PageAnnotation> pages = JCasUtil.select(jCas, PageAnnotation.class);
        for (PageAnnotation pageAnnotation : pages) {
            // Lines are sorted by pixelTop so that blocks are started from the topmost lines
            // first.
            final Collection<LineAnnotation> lines = JCasUtil.selectCovered(jCas, LineAnnotation.class, pageAnnotation)
                    .stream()
                    .sorted(Comparator.comparingInt(LineAnnotation::getPixelTop))
                    .collect(Collectors.toList());

            // add returns false for a line already visited, so a line taken into one block can
            // neither start nor join another.
            final Set<LineAnnotation> usedAnnotations = new HashSet<>();

            for (LineAnnotation line : lines) {
                // A blank line is still marked as used here, but it starts no block.
                if (usedAnnotations.add(line) && !StringUtils.isBlank(line.getCoveredText())) {
                    // The parent block starts with the trimmed span and pixel box of its first
                    // line; its top and bottom are never changed afterwards, so the search height
                    // stays fixed for the whole chain.
                    final TextBlockAnnotation textBlockAnnotation = lineToTextBlock(jCas, line);

                    textBlockAnnotation.setPageNumber(pageAnnotation.getPageNumber());

                    final List<TextBlockAnnotation> children = new ArrayList<>();
                    // The first child is a separate TextBlockAnnotation built from the same line,
                    // not the parent object itself.
                    children.add(lineToTextBlock(jCas, line));

                    // The tolerance is 90% of the first line's height, truncated: top 100 and
                    // bottom 120 give (int) (20 * 0.9) = 18, so a candidate needs its pixelTop in
                    // 82..118.
                    LineAnnotation nextBlock = findNextBlock(lines,
                            textBlockAnnotation.getPixelTop(),
                            //break the block if lines are separated where bottom line's pixelTop is > current line pixelBottom
                            (int) ((textBlockAnnotation.getPixelBottom() - textBlockAnnotation.getPixelTop()) * 0.9),
                            textBlockAnnotation.getPixelRight()
                    );

                    // The search moves right from the last line visited, even a blank one, while
                    // the block's right edge only grows for non-blank lines.
                    int searchRight = textBlockAnnotation.getPixelRight();
                    // The chain ends when no candidate lies to the right or when the nearest
                    // candidate was already used by this or an earlier block.
                    while (nextBlock != null && usedAnnotations.add(nextBlock)) {
                        if (!StringUtils.isBlank(nextBlock.getCoveredText())) {
                            textBlockAnnotation.setPixelRight(nextBlock.getPixelRight());
                            // min and max keep the span covering all merged lines even when a
                            // later line's text sits earlier in the document; each line's leading
                            // and trailing whitespace is left out.
                            textBlockAnnotation.setBegin(
                                    Math.min(textBlockAnnotation.getBegin(), nextBlock.getBegin() + countLeadingSpaces(nextBlock)));
                            textBlockAnnotation.setEnd(
                                    Math.max(textBlockAnnotation.getEnd(), nextBlock.getEnd() - countTrailingSpaces(nextBlock)));

                            children.add(lineToTextBlock(jCas, nextBlock));
                        }
                        searchRight = nextBlock.getPixelRight();
                        nextBlock = findNextBlock(lines,
                                textBlockAnnotation.getPixelTop(),
                                //break the block if lines are separated where bottom line's pixelTop is > current line pixelBottom
                                (int) ((textBlockAnnotation.getPixelBottom() - textBlockAnnotation.getPixelTop()) * 0.9),
                                searchRight
                        );
                    }

                    // Children are indexed and stored in the order they were merged, which runs
                    // left to right, starting with the first line.
                    textBlockAnnotation.addToIndexes();
                    textBlockAnnotation.setChildren(new FSArray(jCas, children.size()));
                    for (int i = 0; i < children.size(); i++) {
                        final TextBlockAnnotation childBlockAnnotation = children.get(i);
                        childBlockAnnotation.setPageNumber(pageAnnotation.getPageNumber());
                        childBlockAnnotation.addToIndexes();
                        textBlockAnnotation.getChildren().set(i, childBlockAnnotation);
                    }
                }
            }
        }
    }

    /**
     * Callers pass only non-blank lines; for an all-whitespace line the trimmed begin would pass
     * the end. For covered text "  ab " at 10..15 there are 2 leading and 1 trailing spaces, so
     * the block spans 12..14.
     */
    protected TextBlockAnnotation lineToTextBlock(final JCas jCas, final LineAnnotation line) {
        final TextBlockAnnotation tba = new TextBlockAnnotation(jCas, (line.getBegin() + countLeadingSpaces(line)),
                (line.getEnd() - countTrailingSpaces(line)));
        tba.setPixelLeft(line.getPixelLeft());
        tba.setPixelRight(line.getPixelRight());
        tba.setPixelBottom(line.getPixelBottom());
        tba.setPixelTop(line.getPixelTop());
        return tba;
    }

    /**
     * Matches need a pixelTop within ±tolerance and a pixelLeft strictly greater than minLeft.
     * Returns the match with the smallest pixelLeft, or null if none.
     */
    public static LineAnnotation findNextBlock(Collection<LineAnnotation> lines, int pixelTop, int tolerance, int minLeft) {
        // Example: pixelTop 100, tolerance 18, minLeft 300, and lines (top 95, left 320), (top
        // 110, left 310), (top 130, left 305). The third line is out of range, and the second wins
        // with the smallest left, 310.
        return lines.stream()
                .filter(line ->
                        line.getPixelTop() >= pixelTop - tolerance
                                && line.getPixelTop() <= pixelTop + tolerance
                                && line.getPixelLeft() > minLeft)
                .min(Comparator.comparingInt(LineAnnotation::getPixelLeft))
                .orElse(null);
    }

    private static int countTrailingSpaces(LineAnnotation annotation) {
        String text = annotation.getCoveredText();
        // Trailing whitespace is counted by stripping it and comparing lengths: "ab  " gives 4 - 2
        // = 2.
        return text.length() - text.replaceAll("\\s+$", "").length();

    }

    private static int countLeadingSpaces(LineAnnotation annotation) {
        String text = annotation.getCoveredText();
        // Leading whitespace is counted the same way: "  ab" gives 4 - 2 = 2.
        return text.length() - text.replaceAll("^\\s+", "").length();
    }
}
