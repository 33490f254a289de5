/*
 * Counts the tokens of a cell that touch no named-entity mention, for the cell or for each focus
 * annotation inside it. onStart indexes the mentions covering each token once. For each cell it
 * then counts the tokens with no covering mention and no mention inside them, and stores that
 * count by position. extract reads the count, skipping zeros, and onComplete clears the map. The
 * SDK extract applies the same two tests to each token of the element's cell on demand, and both
 * paths emit no feature when the count is 0.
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
 * This is the feature that will specify the count of tokens in a cell that are not found inside of a ner.
 */

@DependsOn({Cell.class, com.dorsadex.vds.sdk.api.nlp.model.Token.class, NamedEntity.class})
public class NumberOfTokensInCellNotInNerFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element>
{
    public static final String FEATURE_NAME = "NumberOfTokensInCellNotInNer";

    // Count per cell or per focus annotation inside a cell; zeros are stored but dropped in
    // extract.
    private Map<Position, Integer> featureMap = new TreeMap<>();

    public NumberOfTokensInCellNotInNerFE()
    {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass)
    {
        super.onStart(doc, focusClass);
        // Building one covering index up front replaces a covering query for each token in the
        // loop below.
        Map<Token, Collection<NamedEntityMention>> tokenNerMap =
                doc.indexCovering(Token.class, NamedEntityMention.class);
        Map<Annotation, Collection<? extends Annotation>> cellMap = (Map) doc.indexCovered(CellAnnotation.class, Token.class);
        for (Map.Entry<Annotation, Collection<? extends Annotation>> entry : cellMap.entrySet())
        {
            CellAnnotation cell = (CellAnnotation) entry.getKey();
            Collection<Token> cellTokens = (Collection<Token>) entry.getValue();
            // An empty token collection gives 0.
            int count = getNotInNerTokenCount(doc, tokenNerMap, cellTokens);
            // Cell focus types key the count by the cell; others copy it to each focus annotation
            // in the cell, with the last cell visited winning at a shared position.
            if (CellAnnotation.class.isAssignableFrom(focusClass))
            {
                featureMap.put(Position.of(cell), count);
            }
            else
            {
                Collection<? extends Annotation> tokens = doc.selectCovered(focusClass, entry.getKey());
                for (Annotation anno : tokens)
                {
                    featureMap.put(Position.of(anno), count);
                }
            }
        }
    }

    // Counts the tokens whose getTokenNers result is empty. For example, with tokens "Acme",
    // "Corp" and "total" and one mention spanning the first two, the result is 1.
    public int getNotInNerTokenCount(Document doc, Map<Token, Collection<NamedEntityMention>> tokenNerMap, Collection<Token> cellTokens)
    {
        int count = 0;
        for (Token ct : cellTokens)
        {
            Collection<NamedEntityMention> ners = getTokenNers(doc, tokenNerMap, ct);
            if (ners.isEmpty())
            {
                count++;
            }
        }
        return count;
    }

    // Takes the mentions covering the token from the prebuilt index, and only when there are none
    // asks for mentions lying inside the token, so a mention shorter than its token still marks
    // it.
    public Collection<NamedEntityMention> getTokenNers(Document doc, Map<Token,
            Collection<NamedEntityMention>> tokenNerMap, Token ct)
    {
        Collection<NamedEntityMention> ners = tokenNerMap.get(ct);
        // Both null (token absent from the index) and empty trigger the fallback query.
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
        Integer notInNerCount = featureMap.get(pos);
        // Zero is treated like a missing entry, so a cell whose tokens all fall in mentions gives
        // no feature.
        if (notInNerCount == null || notInNerCount == 0)
        {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Feature(getName(), notInNerCount));
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        featureMap.clear();
    }

    /**
     * The same count for the cell of an SDK element: tokens neither inside nor around a named
     * entity.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
        if (cell == null) {
            return Collections.emptyList();
        }
        List<com.dorsadex.vds.sdk.api.nlp.model.Token> cellTokens = document.findCovered(com.dorsadex.vds.sdk.api.nlp.model.Token.class, cell);
        // Same rule as getTokenNers: a token counts only if no mention covers it and none lies
        // inside it.
        long count = cellTokens.stream()
                .filter(token -> document.findCovering(NamedEntity.class, token).isEmpty()
                        && document.findCovered(NamedEntity.class, token).isEmpty())
                .count();
        // The count is encoded in the name suffix, with value 1.
        return count == 0 ? Collections.emptyList()
                : Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=" + count, 1));
    }
}
