/*
 * Holds one sub-model's score for one category as an element of an AutoML document. The
 * constructor copies the sub-model name, category name and score out of the descriptor once, so
 * later setter calls on that descriptor do not reach this label, and the base class receives the
 * same descriptor for the rest.
 */
package com.dorsadex.nlp.automl.classification;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.document.elements.AutoMLElement;
import com.google.common.base.MoreObjects;

public class AutoMLSubModelLabel extends AutoMLElement implements SubModelLabel {

    private String subModel;
    private String name;
    private double score;

    public AutoMLSubModelLabel(AutoMLDocument document, SubModelLabel.Descriptor descriptor) {
        super(document, descriptor);
        this.subModel = descriptor.getSubModel();
        this.name = descriptor.getName();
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
    public double getScore() {
        return score;
    }

    @Override
    public String toString() {
        // Prints the three own values first, then the base element's string under "super".
        return MoreObjects.toStringHelper(AutoMLSubModelLabel.class)
                .add("subModel", subModel)
                .add("name", name)
                .add("score", score)
                .add("super", super.toString())
                .toString();
    }
}
