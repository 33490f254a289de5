/*
 * Document element that holds a checker model's result name and value, copied from the descriptor
 * when it is constructed. All other element state goes to the AutoMLElement constructor.
 */
package com.dorsadex.nlp.automl.checkermodel;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.document.elements.AutoMLElement;
import com.google.common.base.MoreObjects;

public class AutoMLCheckerModelResult extends AutoMLElement implements CheckerModelResult {

    /**
     * Set only in the constructor, with no setters, so later changes to the descriptor do not
     * reach the element.
     */
    private String name;
    private String value;

    public AutoMLCheckerModelResult(AutoMLDocument document, CheckerModelResult.Descriptor descriptor) {
        super(document, descriptor);
        this.name = descriptor.getName();
        this.value = descriptor.getValue();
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
    public String toString() {
        // Lists the element's own fields first and then the parent's text under the key super.
        return MoreObjects.toStringHelper(AutoMLCheckerModelResult.class)
                .add("name", name)
                .add("value", value)
                .add("super", super.toString())
                .toString();
    }
}
