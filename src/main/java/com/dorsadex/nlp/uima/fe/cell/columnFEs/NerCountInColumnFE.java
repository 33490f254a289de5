/*
 * Emits, per named-entity mention type, the share of the focus cell's column taken by that type,
 * computed fresh on every call. It walks neighbour links up and then down from the focus cell,
 * counting the cells and collecting their mentions into a Set. The Set keeps a mention reached
 * through two cells from being counted twice. Mentions are grouped by type, and each group size is
 * divided by the cell count and rounded HALF_UP to scale decimals. For example, 1 mention in 3
 * cells is 0.3333, which becomes 0.33. No result is cached, so each call walks the whole column.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

@Deprecated
public class NerCountInColumnFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "NERCC";
    public static final int DEFAULT_SCALE = 2;

    private final int scale;

    public NerCountInColumnFE() {
        this(DEFAULT_SCALE);
    }

    public NerCountInColumnFE(int scale) {
        super(FEATURE_NAME);
        this.scale = scale;
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {

        List<Feature> features = new ArrayList<>();
        JCas jCas = document.getJCas();
        // retrieve the deepest parent table cell annotation for first occurrence, if cell or any of it sub-children annotation passed
        CellAnnotation annotation = SingleCoveringAnnotationCache.getFocusCell(jCas, focusAnnotation);
        if (annotation == null) {
            return Collections.emptyList();
        }
        Set<NamedEntityMention> columnNers = new HashSet<>();
        columnNers.addAll(SingleCoveringAnnotationCache.getCellNers(jCas, annotation));
        // Starts at one to count the focus cell itself.
        int cellCount = 1;

        // navigate UP through all cells
        CellAnnotation upNeighbour = annotation.getNeighborUp();
        // Covers every cell above the focus cell, adding each to the count and its mentions to the
        // set.
        while (upNeighbour != null) {
            cellCount++;
            columnNers.addAll(SingleCoveringAnnotationCache.getCellNers(jCas, upNeighbour));
            upNeighbour = upNeighbour.getNeighborUp();
        }
        // navigate DOWN through all cells
        CellAnnotation downNeighbour = annotation.getNeighborDown();
        // Covers every cell below. Together with the upward walk, this spans the full column as
        // linked by neighbours.
        while (downNeighbour != null) {
            cellCount++;
            columnNers.addAll(SingleCoveringAnnotationCache.getCellNers(jCas, downNeighbour));
            downNeighbour = downNeighbour.getNeighborDown();
        }
        // Groups the distinct mentions by type. Only types that actually occur get an entry, so
        // absent types produce no feature.
        Map<String, List<NamedEntityMention>> columbnNersMap = columnNers.stream().collect(Collectors.groupingBy(NamedEntityMention::getMentionType));
        for (Map.Entry<String, List<NamedEntityMention>> entry : columbnNersMap.entrySet()) {
            String name = entry.getKey();
            int counts = entry.getValue().size();
            double percent = (double) counts / cellCount;
            // Rounding uses BigDecimal with HALF_UP at scale places: 2 mentions over 8 cells is
            // 0.25 and stays 0.25, and 5 over 6 is 0.8333, which becomes 0.83.
            features.add(new Feature(this.getName() + "_" + name, BigDecimal.valueOf(percent).setScale(scale, RoundingMode.HALF_UP).doubleValue()));
        }
        return features;
    }
}
