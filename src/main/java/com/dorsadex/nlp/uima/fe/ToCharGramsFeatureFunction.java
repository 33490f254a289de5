/*
 * Expands a string-valued feature into character n-grams with lengths from nMin to nMax, one
 * feature per gram. Values that are not strings pass through as one string feature.
 */
package com.dorsadex.nlp.uima.fe;

import com.dorsadex.vds.nlp.fe.function.FeatureFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.cleartk.ml.Feature;

public class ToCharGramsFeatureFunction implements FeatureFunction {

    private Integer nMin = 0;
    private Integer nMax = 0;

    public ToCharGramsFeatureFunction(Integer nMin, Integer nMax) {
        this.nMin = nMin;
        this.nMax = nMax;
    }

    public List<String> characterGrams(String str) {
        List<String> retval = new ArrayList<String>();
        String substr;
        for(int idx = 0; idx < str.length(); idx++)
        {
            // len is an exclusive end index, so gram lengths run from nMin to nMax and stop at the
            // end of the string: with nMin 1 and nMax 2, "ab" yields "a", "ab", "b". An nMin of 0
            // first gives an empty substring, which the blank check drops.
            for(int len = idx + nMin; len <= idx + nMax && len <= str.length(); len++)
            {
                substr = str.substring(idx, len);
                // Grams made only of whitespace are dropped, so "a b" with lengths 1 to 1 yields
                // only "a" and "b".
                if (StringUtils.isNotBlank(substr)){
                    retval.add(substr);
                }
            }
        }
        return retval;
    }



    @Override
    public List<Feature> apply(Feature feature) {
        Object value = feature.getValue();
        if (value instanceof String) {
            // Every gram gets the same name, built from "CG", both bounds and the source name; an
            // empty string gives an empty list.
            return characterGrams((String) value).stream()
                    .map(n -> new Feature(Feature.createName("CG", nMin.toString(), nMax.toString(), feature.getName()), n))
                    .collect(Collectors.toList());
        }
        // Values that are not strings keep their name and become their string form; a null value
        // stays null.
        return Collections.singletonList(new Feature(feature.getName(), value != null ? value.toString() : null));
    }
}
