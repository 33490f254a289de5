/*
 * Provides the CAS-side type support for EntityBoundaryAnnotation. Because the type declares no
 * features, this class only registers a generator that turns CAS addresses into
 * EntityBoundaryAnnotation objects, either new ones or ones cached in the JCas when instance reuse
 * is on.
 */
package com.dorsadex.nlp.uima.types;

import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.CASImpl;
import org.apache.uima.cas.impl.FSGenerator;
import org.apache.uima.cas.impl.TypeImpl;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP;
import org.apache.uima.jcas.tcas.Annotation_Type;

public class EntityBoundaryAnnotation_Type extends Annotation_Type {
    @Override
    protected FSGenerator getFSGenerator() {
        return fsGenerator;
    }

    private final FSGenerator fsGenerator =
        new FSGenerator() {
            @Override
            public FeatureStructure createFS(final int addr, final CASImpl cas) {
                // With reuse on, the JCas cache holds one wrapper per address. Otherwise each call
                // creates a new one.
                if (EntityBoundaryAnnotation_Type.this.useExistingInstance) {
                    // Return eq fs instance if already created
                    final TOP fs =
                            EntityBoundaryAnnotation_Type.this.jcas.getJfsFromCaddr(addr);
                    if (null == fs) {
                        final EntityBoundaryAnnotation jcasType =
                                new EntityBoundaryAnnotation(addr, EntityBoundaryAnnotation_Type.this);
                        // Caches the new wrapper so later lookups of this address return it.
                        EntityBoundaryAnnotation_Type.this.jcas.putJfsFromCaddr(addr, jcasType);
                        return jcasType;
                    }
                    return fs;
                }

                return new EntityBoundaryAnnotation(addr, EntityBoundaryAnnotation_Type.this);
            }
        };

    public final static int typeIndexID = EntityBoundaryAnnotation.typeIndexID;

    /**
     * Declared like the other types' flag, although no accessor in this class reads it.
     */
    public final static boolean featOkTst =
        JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation");

    /**
     * initialize variables to correspond with Cas Type and Features
     */
    public EntityBoundaryAnnotation_Type(final JCas jcas, final Type casType) {
        super(jcas, casType);
        // Without this registration, the CAS would not create EntityBoundaryAnnotation objects for
        // this type through the generator above.
        this.casImpl.getFSClassRegistry()
                .addGeneratorForType((TypeImpl) this.casType, this.getFSGenerator());
    }
}
