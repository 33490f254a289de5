/*
 * Fluent holder for the pieces of a parsing workflow: a document parser, preprocessor descriptions
 * and gold tags. getParserDescription keeps only the preprocessors that apply to the requested
 * pipeline type. It pushes them and the gold tags into the parser, then returns that parser's
 * engine description. The setters return this so calls can be chained, and they can run in any
 * order before getParserDescription.
 */
package com.dorsadex.nlp.uima.docparser;

import com.google.common.collect.Sets;
import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.api.component.PreProcessorDescription;
import com.dorsadex.nlp.uima.api.preprocessor.IParameterizedPreprocessor;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

public class WorkflowConfiguration {
    private DocumentParser docParser;

    /**
     * The addPreprocessor methods append to this list.
     */
    private List<PreProcessorDescription> preprocessors = new ArrayList<>();

    private Set<String> goldTags = new HashSet<>();

    public WorkflowConfiguration setDocumentParser(DocumentParser docParser){
        this.docParser = docParser;
        return this;
    }

    public DocumentParser getDocParser() {
        return docParser;
    }

    /**
     * The given list is stored by reference, so later addPreprocessor calls also append to the
     * caller's list.
     */
    public WorkflowConfiguration setPreprocessors(List<PreProcessorDescription> preprocessors) {
        if (preprocessors != null) {
            this.preprocessors = preprocessors;
        } else {
            // Null becomes a fresh empty list, so addPreprocessor can still append.
            this.preprocessors = new ArrayList<>();
        }
        return this;
    }

    public WorkflowConfiguration addPreprocessor(Class<? extends IParameterizedPreprocessor> preprocessorClass, Map<String, String> params) {
        preprocessors.add(new PreProcessorDescription(preprocessorClass, params));
        return this;
    }

    public WorkflowConfiguration addPreprocessor(Class<? extends IPreprocessor> preprocessorClass) {
        preprocessors.add(new PreProcessorDescription(preprocessorClass));
        return this;
    }

    public WorkflowConfiguration setGoldTags(Iterable<String> goldTags) {
        // The tags are copied into a new HashSet, which collapses duplicates and separates them
        // from the caller's collection.
        this.goldTags = Sets.newHashSet(goldTags);
        return this;
    }

    public AnalysisEngineDescription getParserDescription(PipelineType pipelineType) throws ResourceInitializationException {
        if (docParser == null) {
            // The default parser is built once and stored, so later calls reuse and reconfigure
            // the same instance.
            docParser = new DocumentParserConfiguration().build();
        }
        // With three descriptions where two apply to the requested type, only those two reach the
        // parser.
        List<PreProcessorDescription> filteredDescriptions = preprocessors.stream()
            .filter(d -> d.isApplicable(pipelineType))
            .collect(Collectors.toList());
        // The parser is changed in place, so each call replaces the preprocessors and gold tags
        // set by the previous call.
        docParser.setPreprocessorNames(filteredDescriptions);
        docParser.setGoldTags(goldTags);

        return docParser.getParserDescription(pipelineType);
    }
}
