/*
 * Preceding context over lines laid out on a page. Instead of text order, it picks lines whose
 * vertical extent spans the given line's top or bottom edge and whose left edge is at or left of
 * the given line's left edge. It searches the line's page, or the whole document when no page is
 * found.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.vds.nlp.fe.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Extracts features from the first n horizontal neighbors of a line to the left.
 */
public class LineNeighborLeft extends Preceding {
    public LineNeighborLeft(int chunks) {
        super("LNL", chunks);
    }

    public LineNeighborLeft(int begin, int end) {
        super("LNL",  begin, end);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T extends Annotation> List<T> select(Document document, Annotation annotation,
                                                    Class<T> annotationClass, int chunks) {
        // Any annotation that is not a LineAnnotation raises IllegalArgumentException; the results
        // are always LineAnnotations cast to T.
        if (annotation instanceof LineAnnotation) {
            LineAnnotation line = (LineAnnotation) annotation;

            // Keeps candidates on the line's own page; falls back to the document annotation when
            // no page is found.
            PageAnnotation page = SingleCoveringAnnotationCache.getFocusPage(document.getJCas(), line);
            Annotation focus = page == null ? document.getDocumentAnnotaion() : page;

            int annotationTopY = line.getPixelTop();
            int annotationBottomY = line.getPixelBottom();
            int annotationLeftX = line.getPixelLeft();

            Map<Integer, Annotation> map = new HashMap<>();

            List<LineAnnotation> candidates = document.selectCovered(LineAnnotation.class, focus);
            for (LineAnnotation candidate : candidates) {
                // Skips the line itself.
                if (!candidate.equals(line)) {
                    final int candidateTopY = candidate.getPixelTop();
                    final int candidateBottomY = candidate.getPixelBottom();
                    final int candidateLeftX = candidate.getPixelLeft();

                    // A candidate must span the line's bottom edge or its top edge. For a line
                    // from 100 to 120, a candidate from 110 to 130 qualifies, but one from 105 to
                    // 115 does not, because it spans neither edge.
                    if (((candidateTopY <= annotationBottomY && candidateBottomY >= annotationBottomY) || (candidateTopY <= annotationTopY && candidateBottomY >= annotationTopY)) && candidateLeftX <= annotationLeftX) {
                        // Candidates are keyed by left x, so of two candidates with the same left
                        // edge only the last one put is kept.
                        map.put(candidateLeftX, candidate);
                    }
                }
            }

            //Sorts the left positions of the candidates in ascending order
            TreeSet<Integer> similarities = new TreeSet<>(map.keySet());

            // i counts taken candidates up to chunks; for example, candidates at left x 10, 50 and
            // 80 with chunks 2 give [50, 80].
            int i = 0;
            List<T> lines = new ArrayList<>();
            // Descending left x takes the nearest chunks candidates; each is inserted at the front,
            // so the list ends with the nearest, as the preceding positions expect.
            for (Integer f : similarities.descendingSet()) {
                if (i++ < chunks) {
                    lines.add(0, (T) map.get(f));
                } else {
                    break;
                }
            }

            return lines;
        }

        throw new IllegalArgumentException();
    }
}
