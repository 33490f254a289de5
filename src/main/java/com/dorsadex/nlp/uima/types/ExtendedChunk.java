package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.StringList;
import org.apache.uima.jcas.cas.TOP_Type;
import org.cleartk.ne.type.Chunk;

/**
 * ClearTK Chunk extended with name, dataValue, validationResult and two string lists for attribute
 * keys and values. String features read as null until set.
 */
public class ExtendedChunk extends Chunk {
    @SuppressWarnings("hiding")
    public final static int typeIndexID = JCasRegistry.register(ExtendedChunk.class);
    /**
     * Type code.
     */
    @SuppressWarnings("hiding")
    public final static int type = typeIndexID;

    /**
     * Must return this class's slot. The inherited one would resolve to Chunk's type and not
     * ExtendedChunk_Type.
     */
    @Override
    public int getTypeIndexID() {
        return typeIndexID;
    }

    /**
     * Never called. Disable default constructor.
     */
    protected ExtendedChunk() {
        /* intentionally empty block */
    }

    /**
     * Internal - constructor used by generator.
     */
    public ExtendedChunk(final int addr, final TOP_Type type) {
        super(addr, type);
    }

    public ExtendedChunk(final JCas jcas) {
        super(jcas);
    }

    /**
     * Sets the span only. The chunk is not added to any index here, so callers must add it before
     * iteration can find it.
     */
    public ExtendedChunk(final JCas jcas, final int begin, final int end) {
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
     * getter for name - gets Chunk name
     *
     * @return value of the feature
     */
    public String getName() {
        // Throws only when featOkTst is on and the type system lacks "name". With the flag off, no
        // check runs.
        if (ExtendedChunk_Type.featOkTst && ((ExtendedChunk_Type) jcasType).casFeat_name == null) {
            jcasType.jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.ExtendedChunk");
        }
        // jcasType is always the ExtendedChunk_Type passed by its generator; any other type fails
        // this cast.
        return jcasType.ll_cas.ll_getStringValue(addr, ((ExtendedChunk_Type) jcasType).casFeatCode_name);
    }

    /**
     * setter for name - sets Chunk name
     *
     * @param v value to set into the feature
     */
    public void setName(final String v) {
        if (ExtendedChunk_Type.featOkTst && ((ExtendedChunk_Type) jcasType).casFeat_name == null) {
            jcasType.jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.ExtendedChunk");
        }
        jcasType.ll_cas.ll_setStringValue(addr, ((ExtendedChunk_Type) jcasType).casFeatCode_name, v);
    }

    //*--------------*
    //* Feature: dataValue

    /**
     * getter for dataValue - gets data value
     *
     * @return value of the feature
     */
    public String getDataValue() {
        if (ExtendedChunk_Type.featOkTst && ((ExtendedChunk_Type) jcasType).casFeat_dataValue == null) {
            jcasType.jcas.throwFeatMissing("dataValue", "com.dorsadex.nlp.uima.types.ExtendedChunk");
        }
        return jcasType.ll_cas.ll_getStringValue(addr,
                ((ExtendedChunk_Type) jcasType).casFeatCode_dataValue);
    }

    /**
     * setter for dataValue - sets data value
     *
     * @param v value to set into the feature
     */
    public void setDataValue(final String v) {
        if (ExtendedChunk_Type.featOkTst && ((ExtendedChunk_Type) jcasType).casFeat_dataValue == null) {
            jcasType.jcas.throwFeatMissing("dataValue", "com.dorsadex.nlp.uima.types.ExtendedChunk");
        }
        jcasType.ll_cas.ll_setStringValue(addr,
                ((ExtendedChunk_Type) jcasType).casFeatCode_dataValue, v);
    }

    //*--------------*
    //* Feature: validationResult

    /**
     * getter for validationResult - gets validation results
     *
     * @return value of the feature
     */
    public String getValidationResult() {
        if (ExtendedChunk_Type.featOkTst && ((ExtendedChunk_Type) jcasType).casFeat_validationResult == null) {
            jcasType.jcas.throwFeatMissing("validationResult", "com.dorsadex.nlp.uima.types.ExtendedChunk");
        }
        return jcasType.ll_cas.ll_getStringValue(addr,
                ((ExtendedChunk_Type) jcasType).casFeatCode_validationResult);
    }

    /**
     * setter for validationResult - sets validation results
     *
     * @param v value to set into the feature
     */
    public void setValidationResult(final String v) {
        if (ExtendedChunk_Type.featOkTst && ((ExtendedChunk_Type) jcasType).casFeat_validationResult == null) {
            jcasType.jcas.throwFeatMissing("validationResult", "com.dorsadex.nlp.uima.types.ExtendedChunk");
        }
        jcasType.ll_cas.ll_setStringValue(addr,
                ((ExtendedChunk_Type) jcasType).casFeatCode_validationResult, v);
    }

    //*--------------*
    //* Feature: attributeKeys

    /**
     * getter for attributeKeys - gets the list of keys for attributes
     *
     * @return value of the feature
     */
    public StringList getAttributeKeys() {
        if (ExtendedChunk_Type.featOkTst && ((ExtendedChunk_Type) jcasType).casFeat_attributeKeys == null) {
            jcasType.jcas.throwFeatMissing("attributeKeys", "com.dorsadex.nlp.uima.types.ExtendedChunk");
        }
        // The feature holds a CAS reference. It is turned back into a Java object by the CAS and
        // then cast, so it must point at a StringList node.
        return (StringList) (jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr,
                ((ExtendedChunk_Type) jcasType).casFeatCode_attributeKeys)));
    }

    /**
     * setter for attributeKeys - sets the list of keys for attributes
     *
     * @param v value to set into the feature
     */
    public void setAttributeKeys(final StringList v) {
        if (ExtendedChunk_Type.featOkTst && ((ExtendedChunk_Type) jcasType).casFeat_attributeKeys == null) {
            jcasType.jcas.throwFeatMissing("attributeKeys", "com.dorsadex.nlp.uima.types.ExtendedChunk");
        }
        // Stores only the list's CAS address in the feature, via ll_getFSRef.
        jcasType.ll_cas.ll_setRefValue(addr,
                ((ExtendedChunk_Type) jcasType).casFeatCode_attributeKeys,
                jcasType.ll_cas.ll_getFSRef(v));
    }

    //*--------------*
    //* Feature: attributeValues

    /**
     * getter for attributeValues - gets the list of values for attributes
     *
     * @return value of the feature
     */
    public StringList getAttributeValues() {
        if (ExtendedChunk_Type.featOkTst && ((ExtendedChunk_Type) jcasType).casFeat_attributeValues == null) {
            jcasType.jcas.throwFeatMissing("attributeValues", "com.dorsadex.nlp.uima.types.ExtendedChunk");
        }
        // Read independently of attributeKeys; nothing here checks that both lists have the same
        // length.
        return (StringList) (jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr,
                ((ExtendedChunk_Type) jcasType).casFeatCode_attributeValues)));
    }

    /**
     * setter for attributeValues - sets the list of values for attributes
     *
     * @param v value to set into the feature
     */
    public void setAttributeValues(final StringList v) {
        if (ExtendedChunk_Type.featOkTst && ((ExtendedChunk_Type) jcasType).casFeat_attributeValues == null) {
            jcasType.jcas.throwFeatMissing("attributeValues", "com.dorsadex.nlp.uima.types.ExtendedChunk");
        }
        // Nothing ties this list to attributeKeys. Callers alone keep their lengths and order in
        // step, so that position i in each forms one pair.
        jcasType.ll_cas.ll_setRefValue(addr,
                ((ExtendedChunk_Type) jcasType).casFeatCode_attributeValues,
                jcasType.ll_cas.ll_getFSRef(v));
    }
}
