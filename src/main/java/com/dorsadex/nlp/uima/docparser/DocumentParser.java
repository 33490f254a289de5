/*
 * Contract for a configurable document parser that is set up through its setters and then asked
 * for a UIMA aggregate description. DocumentParserConfiguration.build configures
 * DocumentParserImpl through these methods before returning it.
 */
package com.dorsadex.nlp.uima.docparser;

import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.api.component.PreProcessorDescription;

import java.util.List;
import java.util.Set;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.xerces.xni.parser.XMLDocumentFilter;

public interface DocumentParser {
    void setPreprocessorNames(List<PreProcessorDescription> descriptions);

    void setGoldAnnotator(GoldAnnotator goldAnnotator);

    void skipTagAnnotationParsing();

    void setXmlFilters(List<Class<? extends XMLDocumentFilter>> filterClasses);

    void setDocumentReader(DocumentReader documentReader);

    /**
     * Builds the pipeline from whatever the setters stored, so all setters must be called before
     * this method.
     */
    AnalysisEngineDescription getParserDescription(PipelineType pipelineType) throws ResourceInitializationException;

    void setGoldTags(Set<String> goldTags);

}
