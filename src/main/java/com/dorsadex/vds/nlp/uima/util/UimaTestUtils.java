/*
 * Builds in-memory JCas instances for tests, either from two strings placed in separate views or
 * from a UTF-8 file whose content fills two other views.
 */
package com.dorsadex.vds.nlp.uima.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.uima.UIMAException;
import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.cleartk.util.ViewUriUtil;

public final class UimaTestUtils {

    private UimaTestUtils() {
    }

    public static JCas createCas() throws Exception {
        return createCas("", "");
    }

    public static JCas createCas(String sourceText, String processedText) throws Exception {
        return createCas(sourceText, processedText, "");
    }

    /**
     * The processed text becomes the default view's text and the source text goes into a newly
     * created "rawSourceView" view. path must be valid URI syntax, or URISyntaxException is
     * thrown.
     */
    public static JCas createCas(String sourceText, String processedText, String path) throws UIMAException, URISyntaxException {
        JCas rootCas = JCasFactory.createJCas();
        rootCas.setDocumentText(processedText);
        ViewUriUtil.setURI(rootCas, new URI(path));

        JCas sourceCas = JCasUtil.getView(rootCas, "rawSourceView", true);
        sourceCas.setDocumentText(sourceText);

        return rootCas;
    }


    public static JCas createJCas(File fileSource) throws UIMAException, IOException {
        JCas jCas = JCasFactory.createJCas();

        String documentText = FileUtils.readFileToString(fileSource, StandardCharsets.UTF_8);

        // Both views receive the same file content and the default view's text is left unset, so a
        // CAS built here uses different view names from one built by createCas.
        JCas processedSourceView = JCasUtil.getView(jCas, "processedSourceView", true);
        processedSourceView.setDocumentText(documentText);
        JCas sourceDocumentView = JCasUtil.getView(jCas, "sourceDocumentView", true);
        sourceDocumentView.setDocumentText(documentText);
        ViewUriUtil.setURI(jCas, fileSource.toURI());

        return jCas;
    }

}
