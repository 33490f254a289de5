/*
 * Wraps a document-level annotation that extends the built-in DocumentAnnotation with one boolean
 * feature, firstDocument. Constructors either wrap an existing CAS address, as the generator in
 * DocumentMetaData_Type does, or allocate a new feature structure in a JCas. The firstDocument
 * accessors cast jcasType to DocumentMetaData_Type to get the feature code resolved there.
 */
package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.apache.uima.jcas.tcas.DocumentAnnotation;

public class DocumentMetaData extends DocumentAnnotation {
    /**
     * The registry assigns this class an index slot, and getTypeIndexID returns it so the JCas can
     * pair instances with their _Type object.
     */
    @SuppressWarnings("hiding")
    public final static int typeIndexID = JCasRegistry.register(DocumentMetaData.class);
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
    protected DocumentMetaData() {
        /* intentionally empty block */
    }

    /**
     * Internal - constructor used by generator.
     */
    public DocumentMetaData(final int addr, final TOP_Type type) {
        super(addr, type);
    }

    public DocumentMetaData(final JCas jcas) {
        super(jcas);
    }

    /**
     * Begin and end are set only after the structure exists in the CAS, and this constructor does
     * not check them against each other.
     */
    public DocumentMetaData(final JCas jcas, final int begin, final int end) {
        super(jcas);
        setBegin(begin);
        setEnd(end);
    }

    /**
     * Unused initialization hook.
     */
    private static void readObject() {}

    //*--------------*
    //* Feature: firstDocument

    /**
     * getter for firstDocument
     *
     * @return value of the feature
     */
    public boolean getFirstDocument() {
        // Fails fast with a named error when checking is on and the loaded type system lacks
        // firstDocument.
        if (DocumentMetaData_Type.featOkTst && ((DocumentMetaData_Type) jcasType).casFeat_firstDocument == null) {
            jcasType.jcas.throwFeatMissing("firstDocument", "com.dorsadex.nlp.uima.types.DocumentMetaData");
        }
        // Reads the boolean stored at this annotation's address, using the code resolved when
        // DocumentMetaData_Type was constructed.
        return jcasType.ll_cas.ll_getBooleanValue(addr,
                ((DocumentMetaData_Type) jcasType).casFeatCode_firstDocument);
    }

    /**
     * setter for firstDocument
     *
     * @param v value to set into the feature
     */
    public void setFirstDocument(final boolean v) {
        if (DocumentMetaData_Type.featOkTst && ((DocumentMetaData_Type) jcasType).casFeat_firstDocument == null) {
            jcasType.jcas.throwFeatMissing("firstDocument", "com.dorsadex.nlp.uima.types.DocumentMetaData");
        }
        jcasType.ll_cas.ll_setBooleanValue(addr,
                ((DocumentMetaData_Type) jcasType).casFeatCode_firstDocument, v);
    }
}
