/*
 * A Feature copy with an optional extractor code serialized under key "e"; both constructors take
 * the original's name and value, so extractorCode stays null and is omitted unless given.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.google.gson.annotations.SerializedName;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

public class UnifiedFeature extends Feature {

    @SerializedName("e")
    private String extractorCode;

    public UnifiedFeature(Feature original) {
        super(original.getName(), original.getValue());
    }

    public UnifiedFeature(Feature original, String extractorCode) {
        this(original);
        this.extractorCode = extractorCode;
    }

    public String getExtractorCode() {
        return extractorCode;
    }

}
