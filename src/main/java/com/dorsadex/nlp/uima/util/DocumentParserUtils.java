/*
 * Static helpers for getting text and annotations in the UIMA pipeline. They pick the CAS view
 * holding gold data from the pipeline type in WorkflowMetadata. They read a document as JSON text
 * parts, falling back to the raw string. They run markup through IeParser with whitespace or
 * caller-supplied filters to get plain text or tags.
 */
package com.dorsadex.nlp.uima.util;

import com.dorsadex.nlp.automl.docparser.AutoMLElementHandler;
import com.dorsadex.nlp.automl.docparser.BaseAutoMLElementHandler;
import com.dorsadex.nlp.uima.annotator.ie.IeParser;
import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.annotator.ie.IeWhitespaceFilter;
import com.dorsadex.nlp.uima.annotator.ie.TagHandler;
import com.dorsadex.nlp.uima.docparser.json.JsonDocument;
import com.dorsadex.nlp.uima.preprocessor.TextPartsPreprocessor;
import com.dorsadex.nlp.uima.types.WorkflowMetadata;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.xerces.xni.parser.XMLDocumentFilter;

/**
 * Utility class to extract text from different documents
 */
public class DocumentParserUtils {

    /**
     * Private constructor, so the class is never instantiated.
     */
    private DocumentParserUtils() {
    }

    /**
     * Returns CAS View to be used for retrieving gold data
     * @param cas JCas
     * @return gold data CAS
     */
    public static JCas getGoldDataCas(JCas cas) {
        JCas goldCas;
        PipelineType pipelineType = getPipelineType(cas);
        // In training, gold annotations live in the given CAS. Other pipeline types read them from
        // "goldView", which uimaFIT creates if it is absent because the create flag is true.
        if (pipelineType == PipelineType.TRAINING) {
            goldCas = cas;
        } else {
            goldCas = JCasUtil.getView(cas, "goldView", true);
        }
        return goldCas;
    }

    /**
     * Get Pipeline type from the workflow metadata of the CAS.
     *
     * @param cas JCas
     * @return Pipeline type
     */
    public static PipelineType getPipelineType(JCas cas) {
        // selectSingle throws IllegalArgumentException unless the CAS holds exactly one
        // WorkflowMetadata. valueOf throws if the stored string names no PipelineType constant.
        WorkflowMetadata workflowMetadata = JCasUtil.selectSingle(cas, WorkflowMetadata.class);
        return PipelineType.valueOf(workflowMetadata.getPipelineType());
    }

    /**
     * Get plain text from json document by joining all text parts
     */

    public static String getFileContent(final Path filePath) throws IOException {
        // The bytes are decoded as UTF-8 before the JSON attempt.
        return getContent(new String(Files.readAllBytes(filePath),  StandardCharsets.UTF_8));
    }

    public static String getContent(final String fileContent) {
        // Text parts are joined with no separator. Any exception, such as input that is not JSON,
        // returns the original string unchanged.
        try {
            final JsonDocument jsonDocument = GsonUtils.GSON.fromJson(fileContent, JsonDocument.class);
            return String.join("", jsonDocument.getTextParts());
        } catch (final Exception e) {
            return fileContent;
        }
    }

    public static String getPlainText(String fileContent) {
        TextPartsPreprocessor textPartsPreprocessor = new TextPartsPreprocessor();
        String preprocessedText = textPartsPreprocessor.process(fileContent);

        // Text parts are preprocessed first; then markup is parsed with whitespace filtering into
        // the AutoML handler's text.
        return parseDocumentText(preprocessedText, Collections.singletonList(new IeWhitespaceFilter()), new AutoMLElementHandler());
    }

    public static TagHandler parseXML(String text) {
        return parseXML(text, new TagHandler());
    }

    public static TagHandler parseXML(String text, TagHandler tagHandler) {
        IeParser.newIdentityInstance()
                .addFilters(Collections.singletonList(new IeWhitespaceFilter()))
                .parse(text, tagHandler);

        // The handler's accumulated text after parsing. Every tag gets this same text set as its
        // document text.
        String addedNewlines = tagHandler.getText();

        tagHandler.getTags().forEach(tag -> tag.setDocumentText(addedNewlines));
        return tagHandler;
    }

    public static String parseDocumentText(String text, List<XMLDocumentFilter> filters, BaseAutoMLElementHandler handler) {
        IeParser.newIdentityInstance()
                .addFilters(filters)
                .parse(text, handler);

        String filteredText;
        // A null, empty or whitespace-only result counts as blank and triggers the fallback.
        if (StringUtils.isNotBlank(filteredText = handler.getText())) {
            return filteredText;
        }
        // if the document is empty after filtering, return the unchanged text
        return text;
    }
}
