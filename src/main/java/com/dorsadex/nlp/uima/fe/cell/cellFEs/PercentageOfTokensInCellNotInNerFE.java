/*
 * Gives the percentage of a cell's tokens that touch no named-entity mention, truncated to a whole
 * number, for the cell or for each focus annotation inside it. onStart indexes the mentions
 * covering each token, computes one percentage per cell and stores it by position. extract reads
 * the percentage and drops zeros, and onComplete clears the map. The SDK extract computes the same
 * ratio on demand with the same two mention tests, and both paths emit nothing when the percentage
 * is 0.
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
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;
import org.cleartk.token.type.Token;

/**
 * This is the feature that will specify the percentage of tokens in a cell that are not found inside of a ner.
 */

@DependsOn({Cell.class, com.dorsadex.vds.sdk.api.nlp.model.Token.class, NamedEntity.class})
public class PercentageOfTokensInCellNotInNerFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element>
{
    public static final String FEATURE_NAME = "PercentageOfTokensInCellNotInNer";

    // Whole-number percentage, from 0 to 100, per position.
    private Map<Position, Integer> featureMap = new TreeMap<>();

    public PercentageOfTokensInCellNotInNerFE()
    {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass)
    {
        super.onStart(doc, focusClass);
        // The covering mentions of every token are indexed once here instead of being queried per
        // token.
        Map<Token, Collection<NamedEntityMention>> tokenNerMap =
                doc.indexCovering(Token.class, NamedEntityMention.class);
        Map<Annotation, Collection<? extends Annotation>> cellMap = (Map) doc.indexCovered(CellAnnotation.class, Token.class);
        for (Map.Entry<Annotation, Collection<? extends Annotation>> entry : cellMap.entrySet())
        {
            CellAnnotation cell = (CellAnnotation) entry.getKey();
            Collection<Token> cellTokens = (Collection<Token>) entry.getValue();
            // The returned value is the percentage, not a count, despite the method name.
            int percentage = getNotInNerTokenCount(doc, tokenNerMap, cellTokens);
            // Cell focus types key the value by the cell; others copy it to each focus annotation
            // in the cell, with the last cell visited winning at a shared position.
            if (CellAnnotation.class.isAssignableFrom(focusClass))
            {
                featureMap.put(Position.of(cell), percentage);
            }
            else
            {
                Collection<? extends Annotation> tokens = doc.selectCovered(focusClass, entry.getKey());
                for (Annotation anno : tokens)
                {
                    featureMap.put(Position.of(anno), percentage);
                }
            }
        }
    }

    // Counts all tokens, and those whose getTokenNers result is empty, then returns 100 * free /
    // total with integer division: 2 free tokens out of 3 gives 200 / 3 = 66. Multiplying before
    // dividing keeps the fraction, where dividing first would give 0 for anything below 100%. An
    // empty collection returns 0 instead of dividing by zero.
    public int getNotInNerTokenCount(Document doc, Map<Token, Collection<NamedEntityMention>> tokenNerMap, Collection<Token> cellTokens)
    {
        int count = 0;
        int totalCount = 0;
        for (Token ct : cellTokens)
        {
            totalCount++;
            Collection<NamedEntityMention> ners = getTokenNers(doc, tokenNerMap, ct);
            if (ners.isEmpty())
            {
                count++;
            }
        }
        return totalCount > 0 ? (count * 100 / totalCount) : 0;
    }

    // Mentions covering the token come from the index; only when there are none is the document
    // asked for mentions inside the token, so either kind marks the token as inside a mention.
    public Collection<NamedEntityMention> getTokenNers(Document doc, Map<Token,
            Collection<NamedEntityMention>> tokenNerMap, Token ct)
    {
        Collection<NamedEntityMention> ners = tokenNerMap.get(ct);
        // A null result (token not in the index) and an empty one both fall back.
        if(ners == null || ners.isEmpty())
        {
            ners = doc.selectCovered(NamedEntityMention.class, ct);
        }
        return ners;
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T focus)
            throws FeatureExtractorException
    {
        Position pos = Position.of(focus);
        Integer notInNerPercentage = featureMap.get(pos);
        // A 0% cell and a missing entry both give no feature.
        if (notInNerPercentage == null || notInNerPercentage == 0)
        {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Feature(getName(), notInNerPercentage));
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        featureMap.clear();
    }

    /**
     * The same percentage for the cell of an SDK element.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
        if (cell == null) {
            return Collections.emptyList();
        }
        List<com.dorsadex.vds.sdk.api.nlp.model.Token> cellTokens = document.findCovered(com.dorsadex.vds.sdk.api.nlp.model.Token.class, cell);
        // A token counts as free only when no mention covers it and none lies inside it.
        long count = cellTokens.stream()
                .filter(token -> document.findCovering(NamedEntity.class, token).isEmpty()
                        && document.findCovered(NamedEntity.class, token).isEmpty())
                .count();
        // Uses the same truncating formula as getNotInNerTokenCount, in long arithmetic, with 0
        // for a cell without tokens.
        long percentage = cellTokens.isEmpty() ? 0 : count * 100 / cellTokens.size();
        // The percentage goes into the name suffix, with value 1.
        return percentage == 0 ? Collections.emptyList()
                : Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=" + percentage, 1));
    }
}
