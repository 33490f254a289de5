/*
 * Ranks a named entity among same-type mentions in its covering annotation counting from the end,
 * by handing the parent a reversed mention list.
 */
package com.dorsadex.nlp.uima.fe.ner;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Counts the position of the named entity from the last one in the covering annotation.
 */
public class SameNamedEntityPositionToLastInCoveringFE<SEARCH_T extends Annotation> extends SameNamedEntityPositionInCoveringFE<SEARCH_T> {

    private static final String FEATURE_NAME = "NER_REVERSE_POSITION";

    public SameNamedEntityPositionToLastInCoveringFE(Class<SEARCH_T> coveringClass) {
        super(coveringClass);
        // Assigned after the super call, so it replaces the name the parent constructor set.
        featureName = FEATURE_NAME;
    }

    @Override
    protected List<NamedEntityMention> getNamedEntities(JCas cas, SEARCH_T coveringAnnotation) {
        return Lists.reverse(super.getNamedEntities(cas, coveringAnnotation));
    }
}
