/*
 * Reads a document's identity and attributes from a JCas. It gets the file from the view URI's
 * path and looks up a named DocumentAttribute value.
 */
package com.dorsadex.nlp.uima.util;

import com.dorsadex.nlp.uima.types.DocumentAttribute;

import java.io.File;
import java.net.URI;
import java.util.Collection;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.cleartk.util.ViewUriUtil;

public class DocumentUtils {

  /**
   * Returns the file name from the URI path. Any failure, such as a missing URI, yields the string
   * "empty" instead of an exception.
   */
  public static String getDocumentName(JCas jCas) throws AnalysisEngineProcessException {
    try {
      File file = DocumentUtils.getDocumentFile(jCas);
      return file.getName();
    } catch (Exception e) {
      return "empty";
    }
  }

  public static File getDocumentFile(JCas jcas) throws AnalysisEngineProcessException {
    URI uri = ViewUriUtil.getURI(jcas);
    return new File(uri.getPath());
  }

  /**
   * Scans every DocumentAttribute. When several share the name, the last one in index order wins,
   * and null means there was no match.
   */
  public static String getDocumentAttributeValue(JCas jcas, String name) {
    Collection<DocumentAttribute> documentAttributes = JCasUtil.select(jcas, DocumentAttribute.class);
    String documentAttributeValue = null;
    for (DocumentAttribute documentAttribute : documentAttributes) {
      if (documentAttribute.getName().equals(name)) {
        documentAttributeValue = documentAttribute.getValue();
      }
    }
    return documentAttributeValue;
  }
}
