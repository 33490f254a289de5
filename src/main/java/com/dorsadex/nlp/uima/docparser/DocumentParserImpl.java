/*
 * Builds the UIMA aggregate that parses one document from the settings its setters stored. The
 * stages run in a fixed order: workflow metadata setup, the document reader, tag parsing from the
 * source document view into the initial view, and gold annotation except in production. The gold
 * tags go both to tag parsing and to the gold annotator.
 */
package com.dorsadex.nlp.uima.docparser;

import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.api.component.PreProcessorDescription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AggregateBuilder;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.xerces.xni.parser.XMLDocumentFilter;

public class DocumentParserImpl implements DocumentParser {

        private List<PreProcessorDescription> preprocessors = new ArrayList<>();
        private GoldAnnotator goldAnnotator;
        private DocumentReader documentReader;
        /**
         * Defaults to true, so tags are parsed unless skipTagAnnotationParsing is called.
         */
        private boolean tagAnnotationParsing = true;
        private List<Class<? extends XMLDocumentFilter>> filterClasses;
        /**
         * Starts empty and is used as given until setGoldTags replaces it.
         */
        private Set<String> goldTags = new HashSet<>();


        @Override
        public AnalysisEngineDescription getParserDescription(PipelineType pipelineType) throws ResourceInitializationException {
            AggregateBuilder builder = new AggregateBuilder();
            builder.add("Metadata initializer", WorkflowMetadataInitAnnotator.getDescription(pipelineType));

            // The reader must come before tag parsing because it fills the view that the next
            // stage reads.
            builder.add("Load Original Document", documentReader.getReaderDescription());

            // Reads from sourceDocumentView and writes into _InitialView, using the stored filter
            // list and gold tags.
            builder.add("Parse Document", IeTagAnnotator.getDescription("sourceDocumentView", "_InitialView",
                    tagAnnotationParsing, filterClasses, goldTags));

            // Gold annotations are not produced in production pipelines
            if (pipelineType != PipelineType.PRODUCTION) {
                // Needs a non-null goldAnnotator in every pipeline type except PRODUCTION.
                builder.add("Gold Annotator", goldAnnotator.getGoldAnnotator(goldTags));
            }

            return builder.createAggregateDescription();
        }

        @Override
        public void setPreprocessorNames(List<PreProcessorDescription> descriptions) {
            preprocessors = descriptions;
        }

        @Override
        public void setGoldAnnotator(GoldAnnotator goldAnnotator) {
            this.goldAnnotator = goldAnnotator;
        }

        @Override
        public void setXmlFilters(List<Class<? extends XMLDocumentFilter>> filterClasses) {
            this.filterClasses = filterClasses;
        }

        @Override
        public void setDocumentReader(DocumentReader documentReader) {
            this.documentReader = documentReader;
        }

        @Override
        public void skipTagAnnotationParsing() {
            this.tagAnnotationParsing = false;
        }

        @Override
        public void setGoldTags(Set<String> goldTags) {
            this.goldTags = goldTags;
        }
}
