package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

public class CellFirstTwoTokensNoCaseFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    /**
     * Ends in an underscore because extract appends the token texts directly after it.
     */
    public static final String FEATURE_NAME = "FirstTwoCaseInsensitiveTokensInCell_";

    /**
     * Map from (begin,end) to pair&lt;left,right&gt; token values
     */
    private Map<Pair<Integer, Integer>, Pair<String, String>> featureMap = new TreeMap<>();

    public CellFirstTwoTokensNoCaseFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass) {
        super.onStart(doc, focusClass);
        Map<CellAnnotation, Collection<Token>> cellToLines = doc.indexCovered(CellAnnotation.class, Token.class);
        for (Map.Entry<CellAnnotation, Collection<Token>> entry : cellToLines.entrySet()) {
            CellAnnotation cell = entry.getKey();
            Collection<Token> tokens = entry.getValue();
            Pair<String, String> firstTwoTokens = firstTwoNonBlankTokens(tokens);

            // Cells whose tokens are all blank get no entry.
            if (firstTwoTokens == null) continue;

            // A cell focus is keyed by the cell span itself. Any other focus type gets the cell's
            // pair stored under each focus annotation inside the cell.
            if (CellAnnotation.class.isAssignableFrom(focusClass))
                featureMap.put(Pair.of(cell.getBegin(), cell.getEnd()), firstTwoTokens);
            else
                for (Annotation token : doc.selectCovered(focusClass, cell))
                    featureMap.put(Pair.of(token.getBegin(), token.getEnd()), firstTwoTokens);
        }
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T annot) throws FeatureExtractorException {
        // The lookup needs exact begin and end offsets. A focus annotation whose span matches no
        // stored key gets no feature.
        Pair<String, String> pair = featureMap.get(Pair.of(annot.getBegin(), annot.getEnd()));
        if (pair != null) {
            // With tokens "net" and "amount" the name is
            // "FirstTwoCaseInsensitiveTokensInCell_net_amount".
            return Collections.singletonList(new Feature(
                    this.getName() + pair.getLeft() + "_" + pair.getRight(),
                    "1"
            ));
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns null when every token is blank. With a single non-blank token the right part is
     * empty, so the name ends in "_".
     */
    private static Pair<String, String> firstTwoNonBlankTokens(Collection<Token> tokens) {
        List<String> textualTokens =
                tokens.stream()
                        .filter(token -> {
                            String txt = token.getCoveredText().trim().toLowerCase();
                            return !txt.isEmpty();
                        })
                        .limit(2)
                        .map(token -> token.getCoveredText().trim().toLowerCase())
                        .collect(Collectors.toList());
        if (textualTokens.size() <= 0) return null;
        String left = textualTokens.get(0);
        String right = "";
        if (textualTokens.size() == 2) right = textualTokens.get(1);
        return Pair.of(left, right);
    }

    @Override
    public void onComplete() {
        super.onComplete();
        featureMap.clear();
    }
}
