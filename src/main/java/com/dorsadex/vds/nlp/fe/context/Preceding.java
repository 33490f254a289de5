/*
 * A right-to-left context over annotations fetched through Document.selectPreceding. When the
 * constructor is not given a name, it is PR; when it is not given begin, begin is 0.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.vds.nlp.fe.Document;

import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;

public class Preceding extends RightToLeftContext {
  public Preceding(int end) {
    super("PR", 0, end);
  }
  
  public Preceding(int end, Class<? extends Annotation> annotationType) {
    super("PR", 0, end, annotationType);
  }

  public Preceding(int begin, int end) {
    super("PR", begin, end);
  }
  
  public Preceding(String name, int begin, int end) {
    super(name, begin, end);
  }
  
  public Preceding(String name, int end) {
    super(name, 0, end);
  }

  @Override
  protected <T extends Annotation> List<T> select(Document doc, Annotation annotation, Class<T> type, int size) {
    // Here size is the window's end, because RightToLeftContext passes end.
    return doc.selectPreceding(type, annotation, size);
  }
}
