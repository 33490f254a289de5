/*
 * Tells, for a cell or an annotation inside it, how many cells of the same table share its text
 * after trimming and lower-casing. onStart tallies the normalized texts of the cells under each
 * table in a multiset and stores each cell's tally by position. extract reads the tally back and
 * onComplete clears it. The SDK extract recounts over the cells of the element's table on demand.
 * In the UIMA path the tally includes the cell itself, so a unique cell gets 1.
 */
package com.dorsadex.nlp.uima.fe.cell.cellFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Table;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

@DependsOn({Cell.class, Table.class})
public class NumberOfRepeatedCellsInTableFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element>
{
    // Tally per position; cells listed under no table get no entry.
    private Map<Position, Integer> featureMap = new TreeMap<>();

    public NumberOfRepeatedCellsInTableFE()
    {
        super("NumberOfRepeatedCellsInTable");
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass)
    {
        super.onStart(doc, focusClass);
        Map<Annotation, Collection<? extends Annotation>> tableMap = (Map) doc.indexCovered(TableAnnotation.class, CellAnnotation.class);
        for (Map.Entry<Annotation, Collection<? extends Annotation>> entry : tableMap.entrySet())
        {
            Collection<CellAnnotation> cellAnnos = (Collection<CellAnnotation>) entry.getValue();
            // Normalization is trim plus default-locale lower-casing, so " Total" and "total"
            // match but "Total:" does not.
            List<String> normalizedCellAnnos = cellAnnos.stream().map(cell -> cell.getCoveredText().trim().toLowerCase()).collect(
                    Collectors.toList());
            // The multiset counts every text in one pass over the table, instead of comparing each
            // pair of cells.
            Multiset<String> cellText = HashMultiset.create(normalizedCellAnnos);
            for (CellAnnotation cell : cellAnnos)
            {
                String normCellText = cell.getCoveredText().trim().toLowerCase();
                // For example, cells "Qty", " qty " and "Price" give counts 2, 2 and 1.
                int count = cellText.count(normCellText);//number of occurrences
                // Cell focus types key the count by the cell; others give it to each focus
                // annotation in the cell. A position reached from two tables keeps the count from
                // the table visited last.
                if (CellAnnotation.class.isAssignableFrom(focusClass))
                {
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
        // Without an entry no feature is returned; a stored count is never 0, since it includes
        // the cell itself.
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

    /**
     * The same count for the cell of an SDK element, among the cells of its table.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
        // getFocusTable is asked only once a cell is found; a missing cell or table returns an
        // empty list.
        Table table = cell == null ? null : FeatureExtractorsUtils.getFocusTable(document, cell);
        if (table == null) {
            return Collections.emptyList();
        }
        String normCellText = cell.getText().trim().toLowerCase();
        // Compares with the same trim and lower-case normalization as onStart. Unlike the UIMA
        // path, the result is emitted even when the count is 0.
        long count = document.findCovered(Cell.class, table).stream()
                .filter(other -> normCellText.equals(other.getText().trim().toLowerCase()))
                .count();
        // The count goes into the name suffix, with value 1.
        return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=" + count, 1));
    }
}
