/*
 * Provides the CAS-side type support for DocumentsMetaData. It registers a generator that maps CAS
 * addresses to DocumentsMetaData objects, and it resolves the integer numOfDocs feature to a
 * handle and a code. The instance accessors and the address-based accessors here both depend on
 * that code, so this constructor must run before either is used.
 */
package com.dorsadex.nlp.uima.types;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.CASImpl;
import org.apache.uima.cas.impl.FSGenerator;
import org.apache.uima.cas.impl.FeatureImpl;
import org.apache.uima.cas.impl.TypeImpl;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP;
import org.apache.uima.jcas.tcas.Annotation_Type;

public class DocumentsMetaData_Type extends Annotation_Type {
    @Override
    protected FSGenerator getFSGenerator() {
        return fsGenerator;
    }

    private final FSGenerator fsGenerator =
        new FSGenerator() {
            @Override
            public FeatureStructure createFS(final int addr, final CASImpl cas) {
                // With reuse on, repeated lookups of one address yield the same object. Otherwise
                // each lookup creates a new wrapper over the same data.
                if (DocumentsMetaData_Type.this.useExistingInstance) {
                    // Return eq fs instance if already created
                    final TOP fs =
                            DocumentsMetaData_Type.this.jcas.getJfsFromCaddr(addr);
                    if (null == fs) {
                        final DocumentsMetaData jcasType =
                                new DocumentsMetaData(addr, DocumentsMetaData_Type.this);
                        // Caching here is what lets the next call for this address return the same
                        // object.
                        DocumentsMetaData_Type.this.jcas.putJfsFromCaddr(addr, jcasType);
                        return jcasType;
                    }
                    return fs;
                }

                return new DocumentsMetaData(addr, DocumentsMetaData_Type.this);
            }
        };

    public final static int typeIndexID = DocumentsMetaData.typeIndexID;

    /**
     * Computed once per class load; when false, the accessors skip the missing-feature check.
     */
    public final static boolean featOkTst =
        JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.DocumentsMetaData");

    final Feature casFeat_numOfDocs;

    final int casFeatCode_numOfDocs;

    public int getNumOfDocs(final int addr) {
        if (featOkTst && this.casFeat_numOfDocs == null) {
            this.jcas.throwFeatMissing(
                    "numOfDocs", "com.dorsadex.nlp.uima.types.DocumentsMetaData");
        }
        // Accesses the value by raw address, so no Java wrapper has to exist.
        return this.ll_cas.ll_getIntValue(addr, this.casFeatCode_numOfDocs);
    }

    public void setNumOfDocs(final int addr, final int v) {
        if (featOkTst && this.casFeat_numOfDocs == null) {
            this.jcas.throwFeatMissing(
                    "numOfDocs", "com.dorsadex.nlp.uima.types.DocumentsMetaData");
        }
        this.ll_cas.ll_setIntValue(addr, this.casFeatCode_numOfDocs, v);
    }

    /**
     * initialize variables to correspond with Cas Type and Features
     */
    public DocumentsMetaData_Type(final JCas jcas, final Type casType) {
        super(jcas, casType);
        // Hooks the generator into the CAS so that feature structures of this type come back as
        // DocumentsMetaData.
        this.casImpl.getFSClassRegistry()
                .addGeneratorForType((TypeImpl) this.casType, this.getFSGenerator());

        // If the feature is absent and this yields null, the code stays INVALID_FEATURE_CODE and
        // numOfDocs access throws when checking is on.
        this.casFeat_numOfDocs =
                jcas.getRequiredFeatureDE(casType, "numOfDocs", "uima.cas.Integer", featOkTst);
        this.casFeatCode_numOfDocs =
                (null == this.casFeat_numOfDocs) ? JCas.INVALID_FEATURE_CODE
                        : ((FeatureImpl) this.casFeat_numOfDocs).getCode();
    }
}
