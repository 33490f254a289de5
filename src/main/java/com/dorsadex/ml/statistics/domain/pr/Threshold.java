/*
 * Ties a required score and an optional accuracy to both a Field and a Point. Both joins are
 * required, so each row links exactly one field to one point, and the setters return the instance
 * for chaining.
 */
package com.dorsadex.ml.statistics.domain.pr;

import com.google.common.base.MoreObjects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "threshold")
public class Threshold {

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private Long id;

    @Column(name = "score", nullable = false)
    private Double score;

    @Column(name = "accuracy")
    private Double accuracy;

    /**
     * Both joins use JPA's default eager fetch, so loading thresholds also loads their Field and
     * Point rows.
     */
    @JoinColumn(name = "field_id", nullable = false)
    @ManyToOne
    private Field field;

    @JoinColumn(name = "point_id", nullable = false)
    @ManyToOne
    private Point point;

    public Long getId() {
        return id;
    }

    public Threshold setId(Long id) {
        this.id = id;
        return this;
    }

    public Double getScore() {
        return score;
    }

    public Threshold setScore(Double score) {
        this.score = score;
        return this;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public Threshold setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
        return this;
    }

    public Field getField() {
        return field;
    }

    public Threshold setField(Field field) {
        this.field = field;
        return this;
    }

    public Point getPoint() {
        return point;
    }

    public Threshold setPoint(Point point) {
        this.point = point;
        return this;
    }

    /**
     * Shows the field and the score but not the accuracy or the point. Two thresholds that differ
     * only in those values print the same.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("Field", field)
                .add("Score", score)
                .toString();
    }
}
