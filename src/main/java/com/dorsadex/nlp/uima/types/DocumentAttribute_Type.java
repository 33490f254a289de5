/*
 * Provides the CAS-side type support for DocumentAttribute annotations. The constructor registers
 * a generator with the CAS class registry and resolves the two string features, name and value, to
 * feature handles and integer codes. DocumentAttribute's own accessors read those codes through
 * its jcasType. The address-based accessors here do the same for callers that hold only a raw CAS
 * address. When the framework needs a Java object for an address, the generator builds a new
 * wrapper or, if instance reuse is on, returns the one cached in the JCas.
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

public class DocumentAttribute_Type extends Annotation_Type {
    @Override
    protected FSGenerator getFSGenerator() {
        return fsGenerator;
    }

    private final FSGenerator fsGenerator =
        new FSGenerator() {
            @Override
            public FeatureStructure createFS(final int addr, final CASImpl cas) {
                // With reuse on, one CAS address maps to one Java object, so identity comparisons
                // hold across repeated lookups. With reuse off, each call builds a fresh wrapper
                // over the same CAS data.
                if (DocumentAttribute_Type.this.useExistingInstance) {
                    // Return eq fs instance if already created
                    final TOP fs =
                            DocumentAttribute_Type.this.jcas.getJfsFromCaddr(addr);
                    if (null == fs) {
                        final DocumentAttribute jcasType =
                                new DocumentAttribute(addr, DocumentAttribute_Type.this);
                        // Caching before returning means a later lookup of the same address finds
                        // this instance instead of creating a second one.
                        DocumentAttribute_Type.this.jcas.putJfsFromCaddr(addr, jcasType);
                        return jcasType;
                    }
                    return fs;
                }

                return new DocumentAttribute(addr, DocumentAttribute_Type.this);
            }
        };

    public final static int typeIndexID = DocumentAttribute.typeIndexID;

    /**
     * Read once when the class loads. When it is false, the null-feature checks in the accessors
     * are skipped, so they do not report a missing feature.
     */
    public final static boolean featOkTst =
        JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.DocumentAttribute");

    final Feature casFeat_name;

    final int casFeatCode_name;

    final Feature casFeat_value;

    final int casFeatCode_value;

    public String getName(final int addr) {
        // Throws the framework's feature-missing error only when checking is enabled and the name
        // feature was not found at construction.
        if (featOkTst && this.casFeat_name == null) {
            this.jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.DocumentAttribute");
        }
        return this.ll_cas.ll_getStringValue(addr, this.casFeatCode_name);
    }

    public void setName(final int addr, final String v) {
        if (featOkTst && this.casFeat_name == null) {
            this.jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.DocumentAttribute");
        }
        this.ll_cas.ll_setStringValue(addr, this.casFeatCode_name, v);
    }

    public String getValue(final int addr) {
        if (featOkTst && this.casFeat_value == null) {
            this.jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.DocumentAttribute");
        }
        return this.ll_cas.ll_getStringValue(addr, this.casFeatCode_value);
    }

    public void setValue(final int addr, final String v) {
        if (featOkTst && this.casFeat_value == null) {
            this.jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.DocumentAttribute");
        }
        this.ll_cas.ll_setStringValue(addr, this.casFeatCode_value, v);
    }

    /**
     * initialize variables to correspond with Cas Type and Features
     */
    public DocumentAttribute_Type(final JCas jcas, final Type casType) {
        super(jcas, casType);
        // Registers this type's generator so the CAS produces DocumentAttribute objects for
        // feature structures of this type.
        this.casImpl.getFSClassRegistry()
                .addGeneratorForType((TypeImpl) this.casType, this.getFSGenerator());

        // If this returns null, the code below falls back to INVALID_FEATURE_CODE, and the name
        // accessors then throw on use when checking is enabled.
        this.casFeat_name =
                jcas.getRequiredFeatureDE(casType, "name", "uima.cas.String", featOkTst);
        this.casFeatCode_name =
                (null == this.casFeat_name) ? JCas.INVALID_FEATURE_CODE
                        : ((FeatureImpl) this.casFeat_name).getCode();

        this.casFeat_value =
                jcas.getRequiredFeatureDE(casType, "value", "uima.cas.String", featOkTst);
        this.casFeatCode_value =
                (null == this.casFeat_value) ? JCas.INVALID_FEATURE_CODE
                        : ((FeatureImpl) this.casFeat_value).getCode();
    }
}
