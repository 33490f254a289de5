/*
 * Holds the span, name and score shared by every AutoML meta data entry and gives them value
 * semantics through equals, hashCode and toString. The self-referencing type parameter lets each
 * setter return the subclass, so a chain such as setName(..).setBegin(..).setValue(..) keeps the
 * subclass type. The unchecked cast to T holds only when a subclass binds T to itself, as the
 * subclasses shown do.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.data;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Span, name and score of one element of an AutoML document, as written to and read from the JSON
 * meta data files. Setters return the concrete type so calls can be chained.
 */
@SuppressWarnings("unchecked")
public class AutoMLMetaData<T extends AutoMLMetaData<T>> {
    private String name;
    private int begin;
    private int end;
    /**
     * Boxed so that an entry without a score keeps null; both setters below store a double.
     */
    private Double score;

    public String getName() {
        return name;
    }

    public T setName(String name) {
        this.name = name;
        return (T) this;
    }

    public int getBegin() {
        return begin;
    }

    public T setBegin(int begin) {
        this.begin = begin;
        return (T) this;
    }

    public int getEnd() {
        return end;
    }

    public T setEnd(int end) {
        this.end = end;
        return (T) this;
    }

    public Double getScore() {
        return score;
    }

    /**
     * A null BigDecimal clears the score. Any other value goes through doubleValue, so digits
     * beyond double precision are lost.
     */
    public T setScore(BigDecimal score) {
        this.score = score == null ? null : score.doubleValue();
        return (T) this;
    }

    public T setScore(double score) {
        this.score = score;
        return (T) this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes rather than using instanceof keeps a checker entry and a
        // classification entry with the same span, name and score unequal. Only the four base
        // fields take part, here and in hashCode.
        if (o == null || getClass() != o.getClass()) return false;
        AutoMLMetaData<?> that = (AutoMLMetaData<?>) o;
        return begin == that.begin &&
                end == that.end &&
                Objects.equals(name, that.name) &&
                Objects.equals(score, that.score);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, begin, end, score);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("begin", begin)
                .add("end", end)
                .add("score", score)
                .toString();
    }
}
