/*
 * Hooks that receive the Document and focus annotation class, plus a completion call that takes no
 * arguments.
 */
package com.dorsadex.vds.nlp.fe;

import org.apache.uima.jcas.tcas.Annotation;

public interface DocumentAwareFeatureExtractor<F extends Annotation>  {

  void onStart(Document document, Class<F> focusClazz);

  void onComplete();

}
