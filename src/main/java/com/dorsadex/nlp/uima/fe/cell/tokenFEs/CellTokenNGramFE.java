/*
 * Builds token n-grams for every cell and emits each one as a binary feature on the focus
 * annotations tied to that cell. onStart groups tokens by covering cell and builds the n-grams. It
 * stores them keyed by the begin/end span of the cell itself when the focus class is a cell type,
 * or of each focus annotation the cell covers otherwise. extract looks up the focus span, and
 * onComplete clears the map.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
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

public class CellTokenNGramFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "TokenNGramInCell";
    /**
     * Keyed by span rather than by annotation, so any focus with the same offsets shares an entry;
     * a later cell writing the same span replaces the earlier list.
     */
    private Map<Pair<Integer, Integer>, List<String>> featureMap = new TreeMap<>();

    public CellTokenNGramFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> focusClass) {

        super.onStart(document, focusClass);

        Map<Annotation, Collection<Token>> cellTokenMap = document.indexCovered(CellAnnotation.class, Token.class);

        for(Map.Entry<Annotation, Collection<Token>> entry : cellTokenMap.entrySet()){

            CellAnnotation cell = (CellAnnotation) entry.getKey();

            List<Token> tokens = new ArrayList<>(entry.getValue());

            List<String> nGrams = buildNGrams(tokens);

            if(nGrams == null){
                continue;
            }

            // If the cell is the focus then we will map it
            if(CellAnnotation.class.isAssignableFrom(focusClass)) {
                featureMap.put(Pair.of(cell.getBegin(), cell.getEnd()), nGrams);
                // otherwise we'll map whatever is covered by the cell
            } else {
                Collection<FOCUS_T> focusList = document.selectCovered(focusClass, cell);
                for (FOCUS_T focus : focusList) {
                    featureMap.put(Pair.of(focus.getBegin(), focus.getEnd()), nGrams);
                }
            }
        }

    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {

        List<String> nGrams;

        // Each n-gram becomes a feature named with the extractor name plus the n-gram, valued "1".
        if ((nGrams = featureMap.get(Pair.of(focus.getBegin(), focus.getEnd()))) != null) {
            return nGrams.stream()
                    .map(nGram -> new Feature(getName() + "_" + nGram, "1"))
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    private static List<String> buildNGrams(List<Token> tokens){

        if(tokens == null){
            return null;
        }

        List<String> ngrams = new ArrayList<>();

        // Lengths run from 2 up to one less than the token count, so tokens a, b, c give a_b and
        // b_c; a cell with two or fewer tokens yields an empty list.
        for(int i =2; i<tokens.size(); i++){
            for(int j=0; j<=(tokens.size()- i); j++){
                String ngram = tokens.get(j).getCoveredText().trim();
                for(int k=1; k<i; k++){
                    ngram += "_" + tokens.get(j+k).getCoveredText().trim();
                }
                ngrams.add(ngram);
            }
        }
        return ngrams;
    }


    @Override
    public void onComplete() {
        super.onComplete();
        this.featureMap.clear();
    }

}
