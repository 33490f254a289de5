/*
 * Extends the mlbridge Instance with the text and position data a writer needs next to the outcome
 * and features. Every extra field is boxed, so null means not set. The short constructor sets only
 * the text, and the longer one adds the data value and span. The weight and the skip flag are set
 * only through their setters.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.util.List;

/**
 * An instance that also carries the text of its focus element, the field value, its span in the
 * document, a weight and whether training skips it.
 */
public class InstanceWithText<O> extends Instance<O> {

    private String text;
    private String dataValue;
    /**
     * Begin and end offsets of the focus element; both stay null when the short constructor was
     * used.
     */
    private Integer begin;
    private Integer end;
    private Double weight;
    /**
     * Three states, not two: null is distinct from false, so readers must check for null before
     * unboxing.
     */
    private Boolean skipOnTrain;

    public InstanceWithText(O outcome, List<Feature> features, String text) {
        super(outcome, features);
        this.text = text;
    }

    public InstanceWithText(O outcome, List<Feature> features, String text, String dataValue, Integer begin, Integer end) {
        this(outcome, features, text);
        this.dataValue = dataValue;
        this.begin = begin;
        this.end = end;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDataValue() {
        return dataValue;
    }

    public void setDataValue(String dataValue) {
        this.dataValue = dataValue;
    }

    public Integer getBegin() {
        return begin;
    }

    public void setBegin(Integer begin) {
        this.begin = begin;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Boolean getSkipOnTrain() {
        return skipOnTrain;
    }

    public void setSkipOnTrain(Boolean skipOnTrain) {
        this.skipOnTrain = skipOnTrain;
    }
}
