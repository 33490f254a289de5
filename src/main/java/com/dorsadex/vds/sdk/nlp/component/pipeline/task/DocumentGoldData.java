/*
 * Holds the list of gold tags of one training document, stored as given.
 */
package com.dorsadex.vds.sdk.nlp.component.pipeline.task;

import java.util.List;

/**
 * The gold tags of one training document.
 */
public class DocumentGoldData {

    private final List<GoldData> goldData;

    public DocumentGoldData(List<GoldData> goldData) {
        this.goldData = goldData;
    }

    public List<GoldData> getGoldData() {
        return goldData;
    }
}
