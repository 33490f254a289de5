/*
 * Moves a document's text from a source view into sourceDocumentView. If the text parses as a JSON
 * document, its attributes are added to the CAS and its text parts are joined with no separator.
 * Otherwise the raw text is used unchanged. The target view is only written when it has no text
 * yet.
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

@Deprecated
public class IeDocumentReadingAnnotator extends JCasAnnotator_ImplBase {

    public static final String PARAM_SOURCE_VIEW = "sourceView";
    
    /**
     * View the raw input is read from. It defaults to rawSourceView, which getDescription depends
     * on because it sets no parameters.
     */
    @ConfigurationParameter(name = PARAM_SOURCE_VIEW, defaultValue = "rawSourceView")
    private String sourceView;
    
    public static AnalysisEngineDescription getDescription()
            throws ResourceInitializationException {
        TypeSystemDescription typeSystem = TypeSystemDescriptionFactory.createTypeSystemDescription(
                DocumentAttribute.class.getName());

        return AnalysisEngineFactory.createEngineDescription(
                IeDocumentReadingAnnotator.class,
                typeSystem);
    }

    @Override
    public void process(JCas cas) throws AnalysisEngineProcessException {
        String text = ReaderUtils.getDocumentText(cas, sourceView);
        try {
            JsonDocument document = GsonUtils.GSON.fromJson(text, JsonDocument.class);
            ReaderUtils.addAttributesToCas(cas, document.getAttributes());

            // Parts are joined directly, e.g. ["Hello ", "world"] gives "Hello world", so any
            // spacing must already be inside the parts.
            text = String.join("", document.getTextParts());
        } catch (Exception e) {
            // Non-JSON input is not an error: text keeps the raw value read above.
            getLogger().trace("Failed to parse document as JSON");
        }

        JCas targetCas = JCasUtil.getView(cas, "sourceDocumentView", true);
        // Keeps any text that an earlier component already put into the target view.
        if (targetCas.getDocumentText() == null) {
            targetCas.setDocumentText(text);
        }
    }
    
    /**
     * Fluent builder for this annotator's description; the constructor argument is passed to
     * DescriptionBuilder as it is.
     */
    public static class Builder extends DescriptionBuilder<IeDocumentReadingAnnotator> {
        public Builder() {
            this(null);
        }

        public Builder(String sourceView) {
            super(IeDocumentReadingAnnotator.class, sourceView);
        }

        public Builder sourceView(String sourceView) {
            // Records the given value under PARAM_SOURCE_VIEW, the view process reads from.
            return (Builder) addParam(PARAM_SOURCE_VIEW, sourceView);
        }
    }
}
