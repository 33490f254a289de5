/*
 * Immutable, serializable pair whose equality and hash cover both name and value, so it can serve
 * as a set element or map key.
 */
package com.dorsadex.nlp.uima.vowpal;

import java.io.Serializable;
import java.util.Objects;

/**
 * One encoded Vowpal Wabbit feature: its name and its value.
 */
public class NameNumber implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Number number;

    public NameNumber(String name, Number number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public Number getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NameNumber)) {
            return false;
        }
        NameNumber that = (NameNumber) o;
        // Objects.equals on Number also compares the boxed types, so Integer 1 and Long 1 are not
        // equal.
        return Objects.equals(name, that.name) && Objects.equals(number, that.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, number);
    }

    @Override
    public String toString() {
        // Example: name w with value 1.5 prints as w:1.5.
        return name + ":" + number;
    }
}
