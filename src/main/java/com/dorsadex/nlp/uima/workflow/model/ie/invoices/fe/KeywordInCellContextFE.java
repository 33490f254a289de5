/*
 * Turns keywords found in table cells into ClearTK features for a focus annotation. extract first
 * looks up the cell that covers the focus annotation through SingleCoveringAnnotationCache, then
 * matches every keyword against that cell's normalized text and against each cell in the left,
 * right, up and down neighbour chains. getContextFeatures walks one chain, and getNormalizedText
 * supplies the shared lower-case, whitespace-free form that all matching uses.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.invoices.fe;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * The feature extractor class. Extracts keywords by checking the whole focus cell text, as well as the surrounding cells.
 *
 * @param <FOCUS_T> - type of the focus annotation.
 * @see CellAnnotation
 */
public class KeywordInCellContextFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "KWRD";
    /**
     * Keywords are tested as substrings of normalized cell text, so only entries that are
     * lower-case and contain no whitespace can ever match.
     */
    private final Collection<String> keywords;

    /**
     * Constructs an instance of this class with provided keywords list.
     *
     * @param keywords - keywords list.
     */
    public KeywordInCellContextFE(final Collection<String> keywords) {
        super(FEATURE_NAME);
        this.keywords = keywords;
    }

    /**
     * Returns an empty list when no cell covers the focus annotation. Otherwise it returns the
     * focus-cell features followed by the L, R, U and D context features, in that order.
     */
    public Collection<Feature> extract(final Document doc, final FOCUS_T focusAnnotation) throws FeatureExtractorException {
        final List<Feature> features = new ArrayList<>();
        final JCas jCas = doc.getJCas();
        final CellAnnotation focusCell = SingleCoveringAnnotationCache.getFocusCell(jCas, focusAnnotation);
        if (focusCell == null) {
            return features;
        }
        final String normalizedCellText = getNormalizedText(focusCell);

        // Each keyword contained in the focus cell gives one "F" feature whose value is the
        // keyword itself. For example, cell text " Total Due " normalizes to "totaldue", so the
        // keywords "total" and "due" both match.
        features.addAll(keywords.stream()
                .filter(normalizedCellText::contains)
                .map(keyword -> new Feature(Feature.createName(getName(), "F"), keyword))
                .collect(Collectors.toList()));

        features.addAll(getContextFeatures(focusCell, "L", CellAnnotation::getNeighborLeft));
        features.addAll(getContextFeatures(focusCell, "R", CellAnnotation::getNeighborRight));
        features.addAll(getContextFeatures(focusCell, "U", CellAnnotation::getNeighborUp));
        features.addAll(getContextFeatures(focusCell, "D", CellAnnotation::getNeighborDown));
        return features;
    }

    private List<Feature> getContextFeatures(final CellAnnotation focusCell, final String contextEncode,
                                             final Function<CellAnnotation, CellAnnotation> getNeighbor) {
        // Follows the getter from cell to cell until it returns null. The index is 0 for the
        // adjacent cell and grows by one at each further step.
        final ArrayList<Feature> result = new ArrayList<>();
        CellAnnotation neighbor = getNeighbor.apply(focusCell);
        int neighborsCount = 0;
        while (neighbor != null) {
            final String normalizedCellText = getNormalizedText(neighbor);
            // The lambda needs an effectively final copy, because neighborsCount changes on every
            // pass.
            final int neighborNumber = neighborsCount;
            result.addAll(keywords.stream()
                    .filter(normalizedCellText::contains)
                    .map(keyword -> new Feature(Feature.createName(getName(), contextEncode, String.valueOf(neighborNumber)), "1"))
                    .collect(Collectors.toList()));
            neighbor = getNeighbor.apply(neighbor);
            neighborsCount++;
        }
        return result;
    }

    private String getNormalizedText(final CellAnnotation currentCell) {
        // "  Net\tAmount " becomes "netamount". Trimming, lower-casing and removing every run of
        // whitespace make matching insensitive to case and spacing.
        return currentCell.getCoveredText().trim().toLowerCase().replaceAll("\\s+", "");
    }
}
