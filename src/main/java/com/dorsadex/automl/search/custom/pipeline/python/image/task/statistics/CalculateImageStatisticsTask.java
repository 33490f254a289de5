/*
 * Prepares the image documents that the base statistics task measures. readAndPrepareDocuments
 * parses inputDir with an image parser iterator and wraps it in an AutoMLDocumentIterator together
 * with an annotator that attaches image result metadata read from evalMetaDataDir. parser,
 * inputDir and evalMetaDataDir are inherited and must be set before this method runs.
 */
package com.dorsadex.automl.search.custom.pipeline.python.image.task.statistics;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParserIterator;
import com.dorsadex.nlp.automl.docparser.AutoMLImageDocumentParserIterator;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.workflow.task.meta.AutoMLMetaDataImageResultAnnotator;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.statistics.AutoMLDocumentIterator;
import com.dorsadex.vds.nlp.statistics.BaseCalculateStatisticsTask;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CalculateImageStatisticsTask extends BaseCalculateStatisticsTask {

    @Override
    protected Iterator<Document> readAndPrepareDocuments() {
        // The parser gets the empty configuration, unlike the metadata write task, which builds
        // one carrying pre-processors.
        DocumentParserConfigurationData parserConfigurationData = DocumentParserConfigurationData.emptyConfiguration();
        AutoMLDocumentParserIterator parserIterator =
                new AutoMLImageDocumentParserIterator(parser, inputDir, parserConfigurationData);

        List<AutoMLProcessor> metaDataTagAnnotators = new ArrayList<>();
        // This list holds one annotator, which reads image results from evalMetaDataDir; more
        // processors can be appended before the wrapping iterator is built.
        metaDataTagAnnotators.add(new AutoMLMetaDataImageResultAnnotator(evalMetaDataDir));

        return new AutoMLDocumentIterator(parserIterator, metaDataTagAnnotators);
    }

    /**
     * The descriptor's self type is Descriptor itself, and it hands this task class to the base
     * descriptor.
     */
    public static class Descriptor extends BaseCalculateStatisticsTask.Descriptor<Descriptor> {

        public Descriptor() {
            super(CalculateImageStatisticsTask.class);
        }
    }
}
