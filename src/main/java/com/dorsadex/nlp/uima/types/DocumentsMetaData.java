/*
 * Wraps an annotation that carries one integer feature, numOfDocs. Constructors wrap an existing
 * CAS address for the generator in DocumentsMetaData_Type, or allocate a new annotation,
 * optionally with begin and end. The numOfDocs accessors cast jcasType to DocumentsMetaData_Type
 * to get the feature code it resolved.
 */
package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.apache.uima.jcas.tcas.Annotation;

public class DocumentsMetaData extends Annotation {
    /**
     * This registry slot is what getTypeIndexID reports, and it links instances to
     * DocumentsMetaData_Type.
     */
    @SuppressWarnings("hiding")
    public final static int typeIndexID = JCasRegistry.register(DocumentsMetaData.class);

    /**
     * Type code.
     */
    @SuppressWarnings("hiding")
    public final static int type = typeIndexID;

    @Override
    public int getTypeIndexID() {
        return typeIndexID;
    }

    /**
     * Never called. Disable default constructor.
     */
    protected DocumentsMetaData() {
        /* intentionally empty block */
    }

    /**
     * Internal - constructor used by generator.
     */
    public DocumentsMetaData(final int addr, final TOP_Type type) {
        super(addr, type);
    }

    public DocumentsMetaData(final JCas jcas) {
        super(jcas);
    }

    /**
     * Sets the span after allocation, and no check ties begin to end here.
     */
    public DocumentsMetaData(final JCas jcas, final int begin, final int end) {
        super(jcas);
        setBegin(begin);
        setEnd(end);
    }

    /**
     * Unused initialization hook.
     */
    private static void readObject() {}

    //*--------------*
    //* Feature: numOfDocs

    /**
     * getter for numOfDocs
     *
     * @return value of the feature
     */
    public int getNumOfDocs() {
        // Throws a named feature-missing error only when checking is enabled and numOfDocs was
        // absent from the type system.
        if (DocumentsMetaData_Type.featOkTst && ((DocumentsMetaData_Type) jcasType).casFeat_numOfDocs == null) {
            jcasType.jcas.throwFeatMissing("numOfDocs", "com.dorsadex.nlp.uima.types.DocumentsMetaData");
        }
        // Returns the int stored at this address under the resolved code. Nothing here constrains
        // its range, so negative values are returned as stored.
        return jcasType.ll_cas.ll_getIntValue(addr,
                ((DocumentsMetaData_Type) jcasType).casFeatCode_numOfDocs);
    }

    /**
     * setter for numOfDocs
     *
     * @param v value to set into the feature
     */
    public void setNumOfDocs(final int v) {
        if (DocumentsMetaData_Type.featOkTst && ((DocumentsMetaData_Type) jcasType).casFeat_numOfDocs == null) {
            jcasType.jcas.throwFeatMissing("numOfDocs", "com.dorsadex.nlp.uima.types.DocumentsMetaData");
        }
        jcasType.ll_cas.ll_setIntValue(addr,
                ((DocumentsMetaData_Type) jcasType).casFeatCode_numOfDocs, v);
    }
}
