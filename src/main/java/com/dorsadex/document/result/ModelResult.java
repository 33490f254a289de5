/*
 * Declares the per-element model result and the Descriptor that fills AutoMLModelResult. Unlike
 * the other result types here, it has setters for name and score on the element itself, so both
 * can change after construction while classes, scores and value stay fixed by the descriptor.
 */
package com.dorsadex.document.result;

import com.dorsadex.vds.sdk.api.nlp.model.Element;
import java.util.List;

/**
 * Scores of every class the model gave one focus element, and the outcome chosen for it.
 */
public interface ModelResult extends Element {

    List<String> getClasses();

    List<Double> getScores();

    String getValue();

    String getName();

    void setName(String name);

    double getScore();

    void setScore(double score);

    /**
     * Returns a fresh Descriptor: lists, value and name start null and score starts 0.0, so unset
     * values reach the element that way.
     */
    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor extends ElementDescriptor<ModelResult, Descriptor> {
        private List<String> classes;
        private List<Double> scores;
        private String value;
        private String name;
        private double score;

        private Descriptor() {
        }

        public List<String> getClasses() {
            return classes;
        }

        /**
         * The list is kept as passed; later changes to it show in the element built from this
         * descriptor.
         */
        public Descriptor setClasses(List<String> classes) {
            this.classes = classes;
            return this;
        }

        public List<Double> getScores() {
            return scores;
        }

        public Descriptor setScores(List<Double> scores) {
            this.scores = scores;
            return this;
        }

        public String getValue() {
            return value;
        }

        public Descriptor setValue(String value) {
            this.value = value;
            return this;
        }

        public String getName() {
            return name;
        }

        public Descriptor setName(String name) {
            this.name = name;
            return this;
        }

        public double getScore() {
            return score;
        }

        public Descriptor setScore(double score) {
            this.score = score;
            return this;
        }
    }
}
