/*
 * Provides the CAS-side type support for DocumentMetaData. It registers a generator that turns CAS
 * addresses into DocumentMetaData objects, and it resolves the boolean firstDocument feature to a
 * handle and an integer code. Both DocumentMetaData's accessors and the address-based accessors
 * here depend on that code. It extends DocumentAnnotation_Type, so the inherited
 * document-annotation features come from the superclass.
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
import org.apache.uima.jcas.tcas.DocumentAnnotation_Type;

public class DocumentMetaData_Type extends DocumentAnnotation_Type {
    @Override
    protected FSGenerator getFSGenerator() {
        return fsGenerator;
    }

    private final FSGenerator fsGenerator =
        new FSGenerator() {
            @Override
            public FeatureStructure createFS(final int addr, final CASImpl cas) {
                // With reuse on, the JCas cache keeps one wrapper per address. Without it, every
                // call returns a new DocumentMetaData over the same CAS data.
                if (DocumentMetaData_Type.this.useExistingInstance) {
                    // Return eq fs instance if already created
                    final TOP fs =
                            DocumentMetaData_Type.this.jcas.getJfsFromCaddr(addr);
                    if (null == fs) {
                        final DocumentMetaData jcasType =
                                new DocumentMetaData(addr, DocumentMetaData_Type.this);
                        // Stores the new wrapper before returning it, so the next lookup of this
                        // address reuses it.
                        DocumentMetaData_Type.this.jcas.putJfsFromCaddr(addr, jcasType);
                        return jcasType;
                    }
                    return fs;
                }

                return new DocumentMetaData(addr, DocumentMetaData_Type.this);
            }
        };

    public final static int typeIndexID = DocumentMetaData.typeIndexID;

    /**
     * Decides once, at class load, whether the accessors check for a missing firstDocument
     * feature.
     */
    public final static boolean featOkTst =
        JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.DocumentMetaData");

    final Feature casFeat_firstDocument;

    final int casFeatCode_firstDocument;

    public boolean getFirstDocument(final int addr) {
        if (featOkTst && this.casFeat_firstDocument == null) {
            this.jcas.throwFeatMissing(
                    "firstDocument", "com.dorsadex.nlp.uima.types.DocumentMetaData");
        }
        // Reads directly by raw address, so callers can query the flag without first materializing
        // a Java object.
        return this.ll_cas.ll_getBooleanValue(addr, this.casFeatCode_firstDocument);
    }

    public void setFirstDocument(final int addr, final boolean v) {
        if (featOkTst && this.casFeat_firstDocument == null) {
            this.jcas.throwFeatMissing(
                    "firstDocument", "com.dorsadex.nlp.uima.types.DocumentMetaData");
        }
        this.ll_cas.ll_setBooleanValue(addr, this.casFeatCode_firstDocument, v);
    }

    /**
     * initialize variables to correspond with Cas Type and Features
     */
    public DocumentMetaData_Type(final JCas jcas, final Type casType) {
        super(jcas, casType);
        // After this call, the CAS builds DocumentMetaData instances for this type through the
        // generator above.
        this.casImpl.getFSClassRegistry()
                .addGeneratorForType((TypeImpl) this.casType, this.getFSGenerator());

        // A null result leaves casFeatCode_firstDocument as INVALID_FEATURE_CODE, and the
        // accessors then throw when checking is enabled.
        this.casFeat_firstDocument =
                jcas.getRequiredFeatureDE(casType, "firstDocument", "uima.cas.Boolean", featOkTst);
        this.casFeatCode_firstDocument =
                (null == this.casFeat_firstDocument) ? JCas.INVALID_FEATURE_CODE
                        : ((FeatureImpl) this.casFeat_firstDocument).getCode();
    }
}
