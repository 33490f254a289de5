/*
 * Holds the name part each operation adds and extends incoming prefix strings with it. For
 * example, "PR_0_2_1" passed through an operation whose part is "C_Token" becomes
 * "PR_0_2_1_C_Token".
 */
package com.dorsadex.nlp.uima.fe.context.operation;

import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Provides implementation of common methods
 */
public abstract class BaseOperation<I extends Element, O extends Element> implements Operation<I, O> {

    /**
     * Set by each subclass constructor; getOperationPrefix returns it unchanged.
     */
    protected String featureNamePrefix;

    @Override
    public String getOperationPrefix() {
        return featureNamePrefix;
    }

    protected String getCommonFeatureNamePrefix(String prefix) {
        return String.join("_", prefix, featureNamePrefix);
    }

    protected List<String> generateNewPrefixes(Collection<String> prefixes) {
        final List<String> newPref = new ArrayList<>();
        for (String pref : prefixes) {
            newPref.add(getCommonFeatureNamePrefix(pref));
        }
        return newPref;
    }

}
