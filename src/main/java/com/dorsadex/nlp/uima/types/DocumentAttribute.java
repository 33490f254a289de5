package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.apache.uima.jcas.tcas.Annotation;

/**
 * Annotation span with two string features, name and value. Both read as null until set.
 */
public class DocumentAttribute extends Annotation {
    /**
     * These statics hide Annotation's own typeIndexID and type. JCasRegistry.register gives this
     * class its own slot, which the JCas uses to find DocumentAttribute_Type.
     */
    @SuppressWarnings("hiding")
    public final static int typeIndexID = JCasRegistry.register(DocumentAttribute.class);
    /**
     * Type code.
     */
    @SuppressWarnings("hiding")
    public final static int type = typeIndexID;

    /**
     * Must return this class's slot. Without the override the inherited slot would resolve to the
     * plain Annotation type.
     */
    @Override
    public int getTypeIndexID() {
        return typeIndexID;
    }

    /**
     * Never called. Disable default constructor.
     */
    protected DocumentAttribute() {
        /* intentionally empty block */
    }

    /**
     * Internal - constructor used by generator.
     */
    public DocumentAttribute(final int addr, final TOP_Type type) {
        super(addr, type);
    }

    public DocumentAttribute(final JCas jcas) {
        super(jcas);
    }

    /**
     * Sets the span only. Nothing is added to an index here, so callers must call addToIndexes()
     * before iteration can find it.
     */
    public DocumentAttribute(final JCas jcas, final int begin, final int end) {
        super(jcas);
        setBegin(begin);
        setEnd(end);
    }

    /**
     * Unused initialization hook.
     */
    private static void readObject() {
        /*
         * default - does nothing empty block
         */
    }

    //*--------------*
    //* Feature: name

    /**
     * getter for name - gets name of attribute
     *
     * @return value of the feature
     */
    public String getName() {
        // Runs only when featOkTst is on. It throws if the loaded type system lacks "name", rather
        // than reading with an invalid feature code.
        if (DocumentAttribute_Type.featOkTst && ((DocumentAttribute_Type) jcasType).casFeat_name == null) {
            jcasType.jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.DocumentAttribute");
        }
        // jcasType is always a DocumentAttribute_Type here, because the generator passes its own
        // instance. Any other type would fail the cast.
        return jcasType.ll_cas.ll_getStringValue(addr, ((DocumentAttribute_Type) jcasType).casFeatCode_name);
    }

    /**
     * setter for name - sets name of attribute
     *
     * @param v value to set into the feature
     */
    public void setName(final String v) {
        if (DocumentAttribute_Type.featOkTst && ((DocumentAttribute_Type) jcasType).casFeat_name == null) {
            jcasType.jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.DocumentAttribute");
        }
        jcasType.ll_cas.ll_setStringValue(addr, ((DocumentAttribute_Type) jcasType).casFeatCode_name, v);
    }

    //*--------------*
    //* Feature: value

    /**
     * getter for value - gets value of attribute
     *
     * @return value of the feature
     */
    public String getValue() {
        if (DocumentAttribute_Type.featOkTst && ((DocumentAttribute_Type) jcasType).casFeat_value == null) {
            jcasType.jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.DocumentAttribute");
        }
        return jcasType.ll_cas.ll_getStringValue(addr, ((DocumentAttribute_Type) jcasType).casFeatCode_value);
    }

    /**
     * setter for value - sets value of attribute
     *
     * @param v value to set into the feature
     */
    public void setValue(final String v) {
        if (DocumentAttribute_Type.featOkTst && ((DocumentAttribute_Type) jcasType).casFeat_value == null) {
            jcasType.jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.DocumentAttribute");
        }
        jcasType.ll_cas.ll_setStringValue(addr, ((DocumentAttribute_Type) jcasType).casFeatCode_value, v);
    }
}
