/*
 * Contract for per-annotation-type handlers: write a document's annotations to a meta data folder,
 * read them back into the CAS, and render them as tag annotations.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.handler;

import com.dorsadex.nlp.uima.types.TagAnnotation;

import java.nio.file.Path;
import java.util.Collection;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;

public interface AnnotationMetaDataHandler<A extends Annotation> {
    void log(JCas jCas, Path output);

    Collection<A> readMetaData(JCas jCas, Path metaDataPath);

    Collection<TagAnnotation> createTagAnnotations(JCas jCas);
}
