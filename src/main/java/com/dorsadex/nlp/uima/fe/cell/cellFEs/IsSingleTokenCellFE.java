/*
 * Flags focus annotations whose cell holds exactly one token, through two interfaces. The UIMA
 * path precomputes in onStart a position-to-"1" map from the cell-to-token index; extract reads it
 * and onComplete clears it. The SDK extract computes the flag on demand from the element's cell.
 * In both paths a cell with zero or several tokens produces no feature at all, rather than a false
 * value.
 */
package com.dorsadex.nlp.uima.fe.cell.cellFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

/**
 *
 * This is the feature that will specify if a particular cell has only 1 token or not.
 *
 */

@DependsOn({Cell.class, com.dorsadex.vds.sdk.api.nlp.model.Token.class})
public class IsSingleTokenCellFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element>
{
    // Holds only positive entries: each key is a one-token cell or an annotation inside one, and
    // the value is always "1".
    private Map<Position, String> featureMap = new TreeMap<>();

    public IsSingleTokenCellFE()
    {
        super("IsSingleTokenCell");
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass)
    {
        super.onStart(doc, focusClass);
        Map<Annotation, Collection<? extends Annotation>> cellMap = (Map) doc.indexCovered(CellAnnotation.class, Token.class);
        for (Map.Entry<Annotation, Collection<? extends Annotation>> entry : cellMap.entrySet())
        {
            CellAnnotation cell = (CellAnnotation) entry.getKey();
            Collection<Token> cellTokens = (Collection<Token>) entry.getValue();
            // A cell with 0 or 2+ tokens gets no entry, so extract returns an empty list for it.
            if (cellTokens.size() == 1)
            {
                // A cell focus type keys the flag by the cell; otherwise every focus annotation
                // inside the cell receives it.
                if (CellAnnotation.class.isAssignableFrom(focusClass))
                {
                    featureMap.put(Position.of(cell), "1");
                }
                else
                {
                    Collection<? extends Annotation> tokens = doc.selectCovered(focusClass, entry.getKey());
                    for (Annotation anno : tokens)
                    {
                        featureMap.put(Position.of(anno), "1");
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
        String signature = featureMap.get(pos);
        if (signature == null)
        {
            return Collections.emptyList();
        }
        // The value is the string "1", the only value ever stored in featureMap.
        return Collections.singletonList(new Feature(getName(), signature));
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        featureMap.clear();
    }

    /**
     * The same flag for the cell of an SDK element.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        // A null cell short-circuits before findCovered is called. A match carries the flag as the
        // name suffix "=1" with value 1.
        Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
        return cell != null && document.findCovered(com.dorsadex.vds.sdk.api.nlp.model.Token.class, cell).size() == 1
                ? Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=1", 1)) : Collections.emptyList();
    }
}
