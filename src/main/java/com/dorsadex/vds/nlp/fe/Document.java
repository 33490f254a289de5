/*
 * Holds a JCas with its view URI and forwards annotation lookups to uimaFIT's JCasUtil, so callers
 * query this one object. The URI is read once, in the constructor. Every other method reads the
 * live JCas on each call, so annotations added later are visible.
 */
package com.dorsadex.vds.nlp.fe;

import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.cleartk.util.ViewUriUtil;

public class Document {
  private final JCas jCas;
  private final URI uri;

  /**
   * If ViewUriUtil cannot read the URI, its AnalysisEngineProcessException is rethrown as
   * SdkException, so no instance exists without a URI.
   */
  public Document(JCas jCas) {
    this.jCas = jCas;
    try {
      this.uri = ViewUriUtil.getURI(jCas);
    } catch (AnalysisEngineProcessException e) {
      throw new SdkException(e);
    }
  }

  public URI getUri() {
    return uri;
  }

  public String getText() {
    return jCas.getDocumentText();
  }

  public DocumentAnnotation getDocumentAnnotaion() {
    return (DocumentAnnotation) jCas.getDocumentAnnotationFs();
  }

  public <T extends Annotation> Collection<T> select(Class<T> type) {
    return JCasUtil.select(jCas, type);
  }

  /**
   * Returns only annotations whose begin and end equal the given offsets exactly.
   */
  public <T extends Annotation> List<T> selectAt(Class<T> type, int begin, int end) {
    return JCasUtil.selectAt(jCas, type, begin, end);
  }

  /**
   * JCasUtil.selectSingle throws unless exactly one annotation of the type is present.
   */
  public <T extends Annotation> T selectSingle(Class<T> type) {
    return JCasUtil.selectSingle(jCas, type);
  }

  public <T extends Annotation> T selectSingleAt(Class<T> type, int begin, int end) {
    return JCasUtil.selectSingleAt(jCas, type, begin, end);
  }

  /**
   * Returns annotations lying fully inside anno's span.
   */
  public <T extends Annotation> List<T> selectCovered(Class<T> type, Annotation anno) {
    return JCasUtil.selectCovered(jCas, type, anno);
  }

  public <T extends Annotation> List<T> selectCovered(Class<T> type, int begin, int end) {
    return JCasUtil.selectCovered(jCas, type, begin, end);
  }

  /**
   * Returns up to count annotations of the type that end before anno begins, nearest ones included
   * first.
   */
  public <T extends Annotation> List<T> selectPreceding(Class<T> type, Annotation anno, int count) {
    return JCasUtil.selectPreceding(jCas, type, anno, count);
  }

  public <T extends Annotation> List<T> selectFollowing(Class<T> type, Annotation anno, int count) {
    return JCasUtil.selectFollowing(jCas, type, anno, count);
  }

  /**
   * Maps each keyClass annotation to the valueClass annotations that cover it.
   */
  public <T extends Annotation, S extends Annotation> Map<T, Collection<S>> indexCovering(
      Class<? extends T> keyClass, Class<? extends S> valueClass) {
    return JCasUtil.indexCovering(jCas, keyClass, valueClass);
  }

  /**
   * Maps each keyClass annotation to the valueClass annotations that lie inside it.
   */
  public <T extends Annotation, S extends Annotation> Map<T, Collection<S>> indexCovered(
      Class<? extends T> keyClass, Class<? extends S> valueClass) {
    return JCasUtil.indexCovered(jCas, keyClass, valueClass);
  }

  public <T extends Annotation> boolean exists(Class<T> type) {
    return JCasUtil.exists(jCas, type);
  }

  public JCas getJCas() {
    return jCas;
  }
}
