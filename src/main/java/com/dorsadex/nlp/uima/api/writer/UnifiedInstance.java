/*
 * Holds one line of the unified training file. Gson maps the public fields to short keys and,
 * since null serialization is not enabled, drops any left null, so unset optional fields leave no
 * key. Writers fill it through the constructors, and the converter reads it back with the same
 * GSON and the getters.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Instance, содержащий набор Feature, outcome (String), опциональное текстовое поле (смотри@{@link InstanceWithText}).
 * Сериализуется в виде json строки при записи в файл обучения отдельной строкой.
 */
public class UnifiedInstance {
    @SerializedName("t")
    public  String text;   // optional

    /**
     * "v" here is the instance's data value; a feature's value also uses "v", but inside each "fs"
     * element, so the two do not collide.
     */
    @SerializedName("v")
    public  String dataValue;     // optional

    @SerializedName("o")
    public  String outcome;

    @SerializedName("b")
    public  Integer begin;   // begin position in text (optional)

    /**
     * Likewise, "e" is the end position here and the extractor code inside each feature.
     */
    @SerializedName("e")
    public  Integer end;     // end position in text (optional)

    @SerializedName("w")
    public  Double weight;   // instance weight (optional)

    @SerializedName("fs")
    public  List<UnifiedFeature> features;

    /**
     * When true, UnifiedInstanceToInstanceConverter returns an empty Optional for this line; null
     * or false keeps it.
     */
    @SerializedName("sT")
    public Boolean skipOnTrain;

    /**
     * Gson can build instances through this no-argument constructor when reading lines.
     */
    public UnifiedInstance() {

    }

    /**
     * With outcome "" and an empty list, this constructor forms the separator line written after
     * each batch.
     */
    public UnifiedInstance(String outcome, List<UnifiedFeature> features) {
        this.outcome = outcome;
        this.features = features;
    }

    public UnifiedInstance(String outcome, List<UnifiedFeature> features, String text) {
        this.outcome = outcome;
        this.features = features;
        this.text = text;
    }

    public UnifiedInstance(String outcome, List<UnifiedFeature> features, String text, String dataValue) {
        this.outcome = outcome;
        this.features = features;
        this.text = text;
        this.dataValue = dataValue;
    }

    /**
     * The only constructor that copies begin, end, weight and skipOnTrain. getOutcome must not
     * return null, because toString is called on it.
     */
    public UnifiedInstance(InstanceWithText instance, List<UnifiedFeature> features) {
        this.outcome = instance.getOutcome().toString();
        this.features = features;
        this.text = instance.getText();
        this.dataValue = instance.getDataValue();
        this.begin = instance.getBegin();
        this.end = instance.getEnd();
        this.weight = instance.getWeight();
        this.skipOnTrain = instance.getSkipOnTrain();
    }

    public String getOutcome() {
        return outcome;
    }

    public void setOutcome(String outcome) {
        this.outcome = outcome;
    }

    public List<UnifiedFeature> getFeatures() {
        return features;
    }

    public void setFeatures(List<UnifiedFeature> features) {
        this.features = features;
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
