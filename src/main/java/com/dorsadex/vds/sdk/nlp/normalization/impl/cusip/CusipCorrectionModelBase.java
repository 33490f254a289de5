/*
 * Mutable bean holding the left and right context sizes and the confusion matrices, one per CUSIP
 * position, exposed through plain getters and setters.
 */
package com.dorsadex.vds.sdk.nlp.normalization.impl.cusip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * State shared by the CUSIP correction model and its corrector: the context sizes around a
 * character and one confusion matrix per CUSIP position (extracted context -> golden character ->
 * frequency).
 */
public class CusipCorrectionModelBase {

    protected int leftContext;
    protected int rightContext;
    /**
     * Entry i of the list is the matrix for CUSIP position i. The getter returns the live list and
     * the setter stores the list it is given, so callers share and can change the same maps.
     */
    protected List<Map<String, Map<Character, MutableInt>>> confusionMatrices = new ArrayList<>();

    public int getLeftContext() {
        return leftContext;
    }

    public void setLeftContext(int leftContext) {
        this.leftContext = leftContext;
    }

    public int getRightContext() {
        return rightContext;
    }

    public void setRightContext(int rightContext) {
        this.rightContext = rightContext;
    }

    public List<Map<String, Map<Character, MutableInt>>> getConfusionMatrices() {
        return confusionMatrices;
    }

    public void setConfusionMatrices(List<Map<String, Map<Character, MutableInt>>> confusionMatrices) {
        this.confusionMatrices = confusionMatrices;
    }
}
