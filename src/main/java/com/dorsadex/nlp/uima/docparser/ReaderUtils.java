/*
 * Static helpers that get the source text for a CAS. In the PRODUCTION pipeline the text is read
 * from a view; in any other pipeline type it is read from the file at the CAS's URI. The class
 * also joins attribute values into one text and adds DocumentAttribute annotations from a map.
 */
package com.dorsadex.nlp.uima.docparser;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.types.DocumentAttribute;
import com.dorsadex.nlp.uima.util.DocumentParserUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.cleartk.util.ViewUriUtil;

public class ReaderUtils {

    public static String getDocumentText(File file) throws AnalysisEngineProcessException {
        try {
            // The file is read as UTF-8, and any I/O failure is wrapped as
            // AnalysisEngineProcessException.
            return Files.toString(file, Charsets.UTF_8);
        } catch (Exception e) {
            throw new AnalysisEngineProcessException(e);
        }
    }

    public static String getDocumentText(JCas cas) {
        // The default view name is "rawSourceView".
        return getDocumentText(cas, "rawSourceView");
    }

    public static String getDocumentText(JCas cas, String viewName) {
        try {
            PipelineType pipelineType = DocumentParserUtils.getPipelineType(cas);
            if (pipelineType == PipelineType.PRODUCTION) {
                // Passing false means the view is not created, so it must already exist in the
                // production pipeline.
                JCas rawSourceView = JCasUtil.getView(cas, viewName, false);
                return rawSourceView.getDocumentText();
            }
            // Outside production, the text is read from the file whose URI is stored in the CAS.
            URI inputUri = ViewUriUtil.getURI(cas);
            return getDocumentText(new File(inputUri));
        } catch (Exception e) {
            // Every failure here, including a checked one, becomes an unchecked
            // IllegalArgumentException.
            throw new IllegalArgumentException("Failed to get file reader", e);
        }
    }

    /**
     * The caller owns the returned Reader and must close it.
     */
    public static Reader getInputReader(JCas cas) throws AnalysisEngineProcessException {
        try {
            PipelineType pipelineType = DocumentParserUtils.getPipelineType(cas);
            if (pipelineType == PipelineType.PRODUCTION) {
                JCas rawSourceView = JCasUtil.getView(cas, "rawSourceView", false);
                String documentText = rawSourceView.getDocumentText();
                return new StringReader(documentText);
            }
            URI inputUri = ViewUriUtil.getURI(cas);
            return Files.newReader(new File(inputUri), Charsets.UTF_8);
        } catch (FileNotFoundException e) {
            throw new AnalysisEngineProcessException(e);
        }
    }

    /**
     * For example, ["  Foo ", "Bar"] with "\n" and lowerCase gives "foo\nbar". An empty list gives
     * "".
     */
    public static String getDocumentText(List<String> values, String delimiter, boolean lowerCase) {
        return values.stream().map(v -> {
            v = v.trim();
            if (lowerCase) {
                v = v.toLowerCase();
            }
            return v;
        }).collect(Collectors.joining(delimiter));
    }


    /**
     * Each map entry becomes one DocumentAttribute that carries only a name and a value.
     */
    public static void addAttributesToCas(JCas cas, Map<String, String> attributeValues) {
        for (Map.Entry<String, String> entry : attributeValues.entrySet()) {
            DocumentAttribute attribute = new DocumentAttribute(cas);
            attribute.setName(entry.getKey());
            attribute.setValue(entry.getValue());
            attribute.addToIndexes();
        }
    }
}
