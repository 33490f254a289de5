/*
 * Holds a variable's fixed name and its mutable range, size and type. These are set through
 * setters after construction; until then min and max are both 0 and type is null.
 */
package com.dorsadex.nlp.uima.api.hpo.model;

/**
 * A searched hyper-parameter: an integer index from min to max (both inclusive).
 */
public class Variable {

    private final String name;

    private int min;

    private int max;

    private int size;

    private VariableType type;

    public Variable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public VariableType getType() {
        return type;
    }

    public void setType(VariableType type) {
        this.type = type;
    }

    /**
     * A value is valid when it parses as this variable's type and lies within min..max.
     */
    public boolean isValidValue(String value) {
        try {
            // Only FLOAT accepts decimals; any other type, including an unset one, needs an
            // integer string. Example: with range 1..5 and a non-FLOAT type, 3 and 5 pass, while 6
            // and 2.5 fail.
            double number = type == VariableType.FLOAT ? Double.parseDouble(value) : Integer.parseInt(value);
            return number >= min && number <= max;
        } catch (NumberFormatException e) {
            // Unparseable text gives false instead of an exception.
            return false;
        }
    }

    @Override
    public String toString() {
        return name + "[" + min + ".." + max + "]";
    }
}
