/*
 * Immutable pair of model alias and hypermodel class with value equality, so duplicate
 * declarations collapse in sets and the pair can serve as a map key.
 */
package com.dorsadex.nlp.uima.workflow.model.grouping;

import java.util.Objects;

/**
 * One group of a grouping hypermodel: the model (alias) it maps and the hypermodel that trains it,
 * as declared by a {@code @Group} of {@code @GroupMapping}.
 */
public class Grouping {
    private final String model;
    private final Class<?> hypermodel;

    public Grouping(String model, Class<?> hypermodel) {
        this.model = model;
        this.hypermodel = hypermodel;
    }

    public String getModel() {
        return model;
    }

    public Class<?> getHypermodel() {
        return hypermodel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Grouping)) {
            return false;
        }
        Grouping grouping = (Grouping) o;
        // For Class objects, equals means the same class from the same class loader.
        return Objects.equals(model, grouping.model) && Objects.equals(hypermodel, grouping.hypermodel);
    }

    @Override
    public int hashCode() {
        // Built from both fields, consistent with equals.
        return Objects.hash(model, hypermodel);
    }
}
