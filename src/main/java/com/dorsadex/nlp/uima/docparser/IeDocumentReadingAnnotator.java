/*
 * UIMA annotator that takes a raw document from a source view and places its text into
 * sourceDocumentView. If the text parses as a JSON document, its attributes are added to the CAS
 * and its text parts are joined to form the document text. Otherwise the raw text is used
 * unchanged. The text is written only when sourceDocumentView has none yet, so text already in
 * that view is kept.
 */
package com.dorsadex.nlp.uima.docparser;

import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.docparser.json.JsonDocument;
import com.dorsadex.nlp.uima.types.DocumentAttribute;
import com.dorsadex.nlp.uima.util.GsonUtils;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;

public class IeDocumentReadingAnnotator extends JCasAnnotator_ImplBase {
    public static final String PARAM_SOURCE_VIEW = "sourceView";

    /**
     * Unless overridden, the text is read from rawSourceView.
     */
    @ConfigurationParameter(name = PARAM_SOURCE_VIEW, defaultValue = "rawSourceView")
    private String sourceView;

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        TypeSystemDescription typeSystemDescription =
                TypeSystemDescriptionFactory.createTypeSystemDescription(
                        DocumentAttribute.class.getName()
                );

        // Builds a description with the default source view, declaring only the DocumentAttribute
        // type.
        return AnalysisEngineFactory.createEngineDescription(IeDocumentReadingAnnotator.class, typeSystemDescription);
    }

    @Override
    public void process(JCas cas) throws AnalysisEngineProcessException {

        String documentText = ReaderUtils.getDocumentText(cas, sourceView);

        // Documents that are not JSON are used as plain text
        try {
            // Any exception in this block counts as not JSON, but attributes added before a later
            // failure stay in the CAS.
            JsonDocument jsonDocument = GsonUtils.GSON.fromJson(documentText, JsonDocument.class);
            ReaderUtils.addAttributesToCas(cas, jsonDocument.getAttributes());
            // Parts are joined with no separator: ["Hello ", "world"] becomes "Hello world".
            documentText = String.join("", jsonDocument.getTextParts());
        } catch (Exception e) {
            getLogger().trace("Failed to parse document as JSON");
        }

        // The view is created if it does not exist yet.
        JCas sourceDocumentView = JCasUtil.getView(cas, "sourceDocumentView", true);
        if (sourceDocumentView.getDocumentText() == null) {
            sourceDocumentView.setDocumentText(documentText);
        }
    }


    public static class Builder extends DescriptionBuilder<IeDocumentReadingAnnotator> {

        public Builder() {
            this(null);
        }

        public Builder(String name) {
            super(IeDocumentReadingAnnotator.class, name);
        }

        public Builder sourceView(String sourceView) {
            // Stores the value under the parameter name that the annotator reads.
            return (Builder) addParam(PARAM_SOURCE_VIEW, sourceView);
        }
    }
}
