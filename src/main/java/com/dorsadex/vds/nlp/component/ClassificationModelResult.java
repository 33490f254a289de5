/*
 * Holds scores per category name; Gson reads and writes the map under the JSON key "scores".
 */
package com.dorsadex.vds.nlp.component;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ClassificationModelResult {
    @SerializedName("scores")
    private Map<String, Double> categoriesScores;

    public ClassificationModelResult() {
    }

    /**
     * The map is stored as given, not copied.
     */
    public ClassificationModelResult(Map<String, Double> categoriesScores) {
        this.categoriesScores = categoriesScores;
    }

    public Map<String, Double> getCategoriesScores() {
        return categoriesScores;
    }

    public void setCategoriesScores(Map<String, Double> categoriesScores) {
        this.categoriesScores = categoriesScores;
    }
}
