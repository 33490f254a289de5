/*
 * Defines a named field element with a string value, a BigDecimal confidence score and string
 * attributes, plus a fluent descriptor that gathers these values before Document.add turns it into
 * an element. Each new descriptor starts with score zero and a preset class attribute, and every
 * setter returns the descriptor so calls can be chained.
 */
package com.dorsadex.vds.sdk.api.nlp.model;

import com.google.common.base.Preconditions;
import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link IeDocument} field element contains a field name and corresponding field value.
 */
@Api
@Experimental
public interface Field extends Element {

    /**
     * @return field name
     */
    String getName();

    /**
     * @return field value
     */
    String getValue();

    /**
     * Replaces field value with the given one.
     */
    void setValue(String value);

    /**
     * @return field score
     */
    BigDecimal getScore();

    /**
     * Sets confidence score of field.
     *
     * @param score confidence score
     */
    void setScore(BigDecimal score);

    /**
     * @return attributes of the field
     */
    Map<String, String> getAttributes();

    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor extends ElementDescriptor<Field, Descriptor> {

        private String name;
        private String value;
        /**
         * Zero default keeps the score non-null when no score setter is called.
         */
        private BigDecimal score = BigDecimal.ZERO;
        private Map<String, String> attributes = new HashMap<>();

        private Descriptor() {
            // Every new descriptor carries this class attribute; calling setAttribute with the key
            // class replaces it rather than adding a second entry.
            attributes.put("class", "extraction-tag ml-tag");
        }

        public String getName() {
            return name;
        }

        public Descriptor setName(String name) {
            this.name = name;
            return this;
        }

        public String getValue() {
            return value;
        }

        public Descriptor setValue(String value) {
            this.value = value;
            return this;
        }

        public BigDecimal getScore() {
            return score;
        }

        public Descriptor setScore(BigDecimal score) {
            this.score = score;
            return this;
        }

        /**
         * Returns the live map, so entries put into it directly skip the null checks in
         * setAttribute.
         */
        public Map<String, String> getAttributes() {
            return attributes;
        }

        /**
         * Guava Preconditions throws NullPointerException for a null name or value before anything
         * is stored; an existing key is overwritten.
         */
        public Descriptor setAttribute(String attributeName, String attributeValue) {
            Preconditions.checkNotNull(attributeName, "Attribute's name must not be null.");
            Preconditions.checkNotNull(attributeValue, "Attribute's value must not be null.");

            attributes.put(attributeName, attributeValue);
            return this;
        }

        /**
         * new BigDecimal(double) keeps the exact binary value, so 0.5 stays 0.5 while 0.1 becomes
         * a long expansion slightly above 0.1; a null Double throws NullPointerException when
         * unboxed.
         */
        public Descriptor setScore(Double score) {
            this.score = new BigDecimal(score);
            return this;
        }
    }

}
