/*
 * Gold-outcome element: reads the outcome name and value from a GoldOutcome.Descriptor once, at
 * construction, and returns them unchanged.
 */
package com.dorsadex.document.result;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.document.elements.AutoMLElement;
import com.google.common.base.MoreObjects;

public class AutoMLGoldOutcome extends AutoMLElement implements GoldOutcome {

    private String name;
    private String value;

    /**
     * The descriptor's getters return plain fields, so both may be null when the builder never set
     * them.
     */
    public AutoMLGoldOutcome(AutoMLDocument document, GoldOutcome.Descriptor descriptor) {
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

    /**
     * Prints name, value, then the AutoMLElement string under super.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AutoMLGoldOutcome.class)
                .add("name", name)
                .add("value", value)
                .add("super", super.toString())
                .toString();
    }
}
