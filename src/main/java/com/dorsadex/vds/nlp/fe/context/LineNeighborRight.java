/*
 * Preceding context over lines: it picks lines whose vertical extent spans the given line's top or
 * bottom edge and whose left edge is at or beyond the given line's right edge. It searches the
 * line's page, or the whole document when no page is found.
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
 * Extracts features from the first n horizontal neighbors of a line to the right.
 */
public class LineNeighborRight extends Preceding {
    public LineNeighborRight(int chunks) {
        super("LNR", chunks);
    }

    public LineNeighborRight(int begin, int end) {
        super("LNR",  begin, end);
    }

    @Override
    protected <T extends Annotation> List<T> select(Document document, Annotation annotation,
                                                    Class<T> annotationClass, int chunks) {
        // Any annotation that is not a LineAnnotation raises IllegalArgumentException; the results
        // are always LineAnnotations cast to T.
        if (annotation instanceof LineAnnotation) {
            LineAnnotation line = (LineAnnotation) annotation;

            PageAnnotation page = SingleCoveringAnnotationCache.getFocusPage(document.getJCas(), line);
            // Keeps candidates on the line's own page; falls back to the document annotation when
            // no page is found.
            Annotation focus = page == null ? document.getDocumentAnnotaion() : page;

            int annotationTopY = line.getPixelTop();
            int annotationBottomY = line.getPixelBottom();
            int annotationRightX = line.getPixelRight();

            Map<Integer, Annotation> map = new HashMap<>();

            List<LineAnnotation> candidates = document.selectCovered(LineAnnotation.class, focus);
            for (LineAnnotation candidate : candidates) {
                if (!candidate.equals(line)) {
                    final int candidateTopY = candidate.getPixelTop();
                    final int candidateBottomY = candidate.getPixelBottom();
                    final int candidateLeftX = candidate.getPixelLeft();

                    // The vertical test matches LineNeighborLeft's. A candidate whose left edge
                    // equals the line's right edge still counts as being to the right.
                    if (((candidateTopY <= annotationBottomY && candidateBottomY >= annotationBottomY) || (candidateTopY <= annotationTopY && candidateBottomY >= annotationTopY)) && candidateLeftX >= annotationRightX) {
                        // Keyed by left x, so candidates with the same left edge keep only the
                        // last one put.
                        map.put(candidateLeftX, candidate);
                    }
                }
            }

            //Sorts the left positions of the candidates in ascending order
            TreeSet<Integer> similarities = new TreeSet<>(map.keySet());

            int i = 0;
            List<T> lines = new ArrayList<>();
            // Ascending left x takes the nearest chunks candidates first, and each is inserted at
            // the front, so the nearest ends up last. For example, left x 300, 400 and 500 with
            // chunks 2 give [400, 300].
            for (Integer f : similarities) {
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
