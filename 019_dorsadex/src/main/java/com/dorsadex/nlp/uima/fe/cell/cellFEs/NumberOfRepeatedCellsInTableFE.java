package com.dorsadex.nlp.uima.fe.cell.cellFEs;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * For each cell, emits how many cells of the same table share its text after trimming and
 * lowercasing. A unique cell gives 1.
 */
public class NumberOfRepeatedCellsInTableFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
{
    private Map<Position, Integer> featureMap = new TreeMap<>();

    public NumberOfRepeatedCellsInTableFE()
    {
        super("NumberOfRepeatedCellsInTable");
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass)
    {
        super.onStart(doc, focusClass);
        Map<Annotation, Collection<? extends Annotation>> tableMap = doc.indexCovered(TableAnnotation.class, CellAnnotation.class);
        for (Map.Entry<Annotation, Collection<? extends Annotation>> entry : tableMap.entrySet())
        {
            Collection<CellAnnotation> cellAnnos = (Collection<CellAnnotation>) entry.getValue();
            // This normalisation must match the one inside the loop below, or lookups return 0.
            List<String> normalizedCellAnnos = cellAnnos.stream().map(cell -> cell.getCoveredText().trim().toLowerCase()).collect(
                    Collectors.toList());
            Multiset<String> cellText = HashMultiset.create(normalizedCellAnnos);
            for (CellAnnotation cell : cellAnnos)
            {
                String normCellText = cell.getCoveredText().trim().toLowerCase();
                // Cells " Total", "total " and "TOTAL" each get 3; "Net" in the same table gets 1.
                // Empty cells count one another in the same way.
                int count = cellText.count(normCellText);//number of occurrences
                if (CellAnnotation.class.isAssignableFrom(focusClass))
                {
                    // A cell covered by several tables keeps the count from the table visited
                    // last.
                    featureMap.put(Position.of(cell), count);
                }
                else
                {
                    Collection<? extends Annotation> tokens = doc.selectCovered(focusClass, cell);
                    for (Annotation anno : tokens)
                    {
                        featureMap.put(Position.of(anno), count);
                    }
                }
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T focus)
            throws FeatureExtractorException
    {
        Position pos = Position.of(focus);
        Integer count = featureMap.get(pos);
        // Cells outside every table get no feature.
        if (count == null)
        {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Feature(getName(), count));
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        featureMap.clear();
    }
}
