/*
 * Wraps the model's meta info for a result; the model is null until set.
 */
package com.dorsadex.vds.nlp.component;

public class ResultMetaInfo {
    private ModelMetaInfo model;

    public ModelMetaInfo getModel() {
        return model;
    }

    public void setModel(final ModelMetaInfo model) {
        this.model = model;
    }
}
