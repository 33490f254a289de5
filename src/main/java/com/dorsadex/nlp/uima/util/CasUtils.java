/*
 * Copies view texts between CASes and saves or loads a CAS in UIMA's compressed binary form. The
 * path overloads open and close the file themselves and delegate to the stream forms. The stream
 * forms leave the caller's stream open.
 */
package com.dorsadex.nlp.uima.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Iterator;

import org.apache.uima.UIMAException;
import org.apache.uima.cas.CASException;
import org.apache.uima.cas.impl.Serialization;
import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CasUtils {
  private static final Logger logger = LoggerFactory.getLogger(CasUtils.class);

  public static void copyViewsWithDocumentTexts(JCas sourceJCas, JCas targetJcas)
      throws CASException {
    // Only each view's name and document text are copied; annotations in the source views are not.
    // A view that already exists in the target is left unchanged.
    final Iterator viewIterator = sourceJCas.getViewIterator();
    while (viewIterator.hasNext()) {
      final JCas next = (JCas) viewIterator.next();
      final String name = next.getViewName();
      final JCas view = JCasUtil.getView(targetJcas, name, null);
      if (view == null) {
        logger.info("Copy {} to new CAS", name);
        final JCas viewCas = targetJcas.createView(name);
        viewCas.setDocumentText(next.getDocumentText());
      } else {
        logger.info("Skip copy {} to new CAS - view already exists", name);
      }
    }
  }

  public static void serialize(JCas jcas, Path serializedCasPath)
      throws IOException {
    try (OutputStream os = new FileOutputStream(serializedCasPath.toFile())) {
      serialize(jcas, os);
    }
  }

  public static void serialize(JCas jcas, OutputStream os)
      throws IOException {
    // Serializes into memory first, then writes the whole byte array to the target stream in one
    // call.
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    Serialization.serializeWithCompression(jcas.getCas(), bos);
    os.write(bos.toByteArray());
  }

  public static JCas deserialize(Path serializedCasPath) throws IOException, UIMAException {
    try (InputStream is = new FileInputStream(serializedCasPath.toFile())) {
      return deserialize(is);
    }
  }

  public static JCas deserialize(InputStream is) throws IOException, UIMAException {
    // Fills a newly created JCas from the stream and returns it.
    final JCas jCas = JCasFactory.createJCas();
    Serialization.deserializeCAS(jCas.getCas(), is);
    return jCas;
  }
}
