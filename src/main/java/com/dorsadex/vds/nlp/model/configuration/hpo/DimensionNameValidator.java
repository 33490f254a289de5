/*
 * Tracks dimension names marked as used and tests whether a name has the shape of a generated
 * default, such as DIMENSION7.
 */
package com.dorsadex.vds.nlp.model.configuration.hpo;

import java.util.HashSet;
import java.util.Set;

public class DimensionNameValidator {

    public static final String DEFAULT_NAME_PATTERN = "DIMENSION[0-9]+";

    private Set<String> usedNames = new HashSet<>();

    public boolean isUsed(String name) {
        return usedNames.contains(name);
    }

    public boolean isLikeDefaultName(String name) {
        // String.matches requires the whole name to match, so DIMENSION3x or myDIMENSION3 are not
        // default-like.
        return name.matches(DEFAULT_NAME_PATTERN);
    }

    public DimensionNameValidator markNameAsUsed(String name) {
        this.usedNames.add(name);
        return this;
    }
}
