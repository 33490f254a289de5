/*
 * Per-element model result: the constructor reads class names, per-class scores, value, name and
 * score from a ModelResult.Descriptor. Of these, only name and score can change afterwards,
 * through setName and setScore; classes, scores and value stay as read.
 */
package com.dorsadex.document.result;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.document.elements.AutoMLElement;
import com.google.common.base.MoreObjects;
import java.util.List;

public class AutoMLModelResult extends AutoMLElement implements ModelResult {

    private List<String> classes;
    private List<Double> scores;
    private String value;
    private String name;
    /**
     * Primitive, so it is 0.0 when the descriptor's score was never set.
     */
    private double score;

    public AutoMLModelResult(AutoMLDocument document, ModelResult.Descriptor descriptor) {
        super(document, descriptor);
        this.classes = descriptor.getClasses();
        this.scores = descriptor.getScores();
        this.value = descriptor.getValue();
        this.name = descriptor.getName();
        this.score = descriptor.getScore();
    }

    @Override
    public List<String> getClasses() {
        return classes;
    }

    @Override
    public List<Double> getScores() {
        return scores;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Overwrites the name read from the descriptor; the descriptor itself is not changed.
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public double getScore() {
        return score;
    }

    /**
     * As with setName, only this element's score changes; getScores still returns the list read
     * from the descriptor.
     */
    @Override
    public void setScore(double score) {
        this.score = score;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AutoMLModelResult.class)
                .add("classes", classes)
                .add("scores", scores)
                .add("value", value)
                .add("name", name)
                .add("score", score)
                .add("super", super.toString())
                .toString();
    }
}
