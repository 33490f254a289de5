/*
 * Wraps an annotation type that adds no features beyond begin and end. Its constructors either
 * wrap a CAS address for the generator in EntityBoundaryAnnotation_Type or allocate a new
 * annotation with an optional span.
 */
package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.apache.uima.jcas.tcas.Annotation;

public class EntityBoundaryAnnotation extends Annotation {
    /**
     * getTypeIndexID returns this registry slot so the JCas can find EntityBoundaryAnnotation_Type
     * for these objects.
     */
    @SuppressWarnings("hiding")
    public final static int typeIndexID = JCasRegistry.register(EntityBoundaryAnnotation.class);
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
    protected EntityBoundaryAnnotation() {
        /* intentionally empty block */
    }

    /**
     * Internal - constructor used by generator.
     */
    public EntityBoundaryAnnotation(final int addr, final TOP_Type type) {
        super(addr, type);
    }

    public EntityBoundaryAnnotation(final JCas jcas) {
        super(jcas);
    }

    /**
     * This constructor does not validate the span; begin and end are stored as passed.
     */
    public EntityBoundaryAnnotation(final JCas jcas, final int begin, final int end) {
        super(jcas);
        setBegin(begin);
        setEnd(end);
    }

    /**
     * Unused initialization hook.
     */
    private static void readObject() {
        /* default - does nothing empty block */
    }
}
