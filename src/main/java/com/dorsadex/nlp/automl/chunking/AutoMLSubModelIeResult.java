/*
 * Document element for a value that one sub-model extracted. Sub-model, field name, value and
 * score are copied from the descriptor and never change afterwards, since the class has no
 * setters.
 */
package com.dorsadex.nlp.automl.chunking;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.document.elements.AutoMLElement;
import com.google.common.base.MoreObjects;

public class AutoMLSubModelIeResult extends AutoMLElement implements SubModelIeResult {

    private String subModel;
    private String name;
    private String value;
    /**
     * A score never set on the descriptor arrives as 0.0, the default of its primitive double
     * field.
     */
    private double score;

    public AutoMLSubModelIeResult(AutoMLDocument document, SubModelIeResult.Descriptor descriptor) {
        super(document, descriptor);
        this.subModel = descriptor.getSubModel();
        this.name = descriptor.getName();
        this.value = descriptor.getValue();
        // Copied once, so later changes to the descriptor do not reach this element.
        this.score = descriptor.getScore();
    }

    @Override
    public String getSubModel() {
        return subModel;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public double getScore() {
        return score;
    }

    @Override
    public String toString() {
        // Lists all four fields and then the parent's text under the key super.
        return MoreObjects.toStringHelper(AutoMLSubModelIeResult.class)
                .add("subModel", subModel)
                .add("name", name)
                .add("value", value)
                .add("score", score)
                .add("super", super.toString())
                .toString();
    }
}
