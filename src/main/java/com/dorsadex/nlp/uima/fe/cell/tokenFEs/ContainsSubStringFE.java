/*
 * Emits a single feature per annotation that tells whether its trimmed covered text contains any
 * of the configured substrings; case sensitivity is chosen at construction.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class ContainsSubStringFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "CtnSubStr_";

    private List<String> subStrings;
    private boolean isCaseSensitive;

    public ContainsSubStringFE(List<String> subStrings, boolean isCaseSensitive){
        super(FEATURE_NAME);
        this.subStrings = subStrings;
        this.isCaseSensitive = isCaseSensitive;
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {

        String token = annotation.getCoveredText().trim();

        boolean contains = false;

        // Substrings are trimmed before matching and the loop stops at the first hit; in the
        // insensitive branch both sides are lowercased, so "ab" matches the token "xABy".
        if(isCaseSensitive){

            for(String subString : subStrings){
                if(token.contains(subString.trim())){
                    contains = true;
                    break;
                }
            }
        } else {
            for(String subString : subStrings){
                if(token.toLowerCase().contains(subString.toLowerCase().trim())){
                    contains = true;
                    break;
                }
            }
        }

        // The value is "1" or "0", and the feature is always returned; an empty substring list
        // gives "0", and the name joins all substrings, so ab and cd end the name with _ab_cd.
        return Collections.singletonList(new Feature( getName() + "_" + StringUtils.join(subStrings, "_"),  (contains) ? "1" : "0" )) ;

    }

}
