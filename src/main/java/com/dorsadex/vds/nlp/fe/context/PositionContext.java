/*
 * Base for contexts that describe a window of positions bounded by begin and end around an
 * annotation. Subclasses supply select, which fetches the annotations that fill the window.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.vds.nlp.fe.Document;

import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Base class for contexts defined by begin/end positions
 */
public abstract class PositionContext extends BaseContext {
  protected int begin;
  protected int end;

  public PositionContext(String name, int begin, int end) {
    this(name, begin, end, null);
  }

  public PositionContext(String name, int begin, int end, Class<? extends Annotation> annotationType) {
    // Both bounds are part of the name, so PR with 0 and 3 gives createName("PR", "0", "3"), and
    // windows that differ get different names.
    super(Feature.createName(name, String.valueOf(begin), String.valueOf(end)), annotationType);

    // Equal bounds are accepted here.
    if (begin > end) {
      throw new IllegalArgumentException(String.format("expected begin < end, found begin=%d end=%d", begin, end));
    }
    this.begin = begin;
    this.end = end;
  }

  /**
   * RightToLeftContext calls this with end as size.
   */
  protected abstract <T extends Annotation> List<T> select(Document doc, Annotation annotation, Class<T> type, int size);
}
