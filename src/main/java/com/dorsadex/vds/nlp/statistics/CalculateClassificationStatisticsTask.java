/*
 * Statistics task for classification input. Each pass parses inputDir with an empty parser
 * configuration and runs one AutoMLMetaDataLabelAnnotator, built on evalMetaDataDir, over every
 * document before the base task's statistics passes see it.
 */
package com.dorsadex.vds.nlp.statistics;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParserIterator;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.workflow.task.meta.AutoMLMetaDataLabelAnnotator;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CalculateClassificationStatisticsTask extends BaseCalculateStatisticsTask {

    @Override
    protected Iterator<Document> readAndPrepareDocuments() {
        // No field information is given here, unlike CalculateIeStatisticsTask, which builds its
        // configuration from fields in init.
        DocumentParserConfigurationData parserConfigurationData = DocumentParserConfigurationData.emptyConfiguration();
        AutoMLDocumentParserIterator parser = new AutoMLDocumentParserIterator(this.parser, inputDir,
                parserConfigurationData);

        List<AutoMLProcessor> metaDataTagAnnotators = new ArrayList<>();
        metaDataTagAnnotators.add(new AutoMLMetaDataLabelAnnotator(evalMetaDataDir));
        return new AutoMLDocumentIterator(parser, metaDataTagAnnotators);
    }

    public static class Descriptor extends BaseCalculateStatisticsTask.Descriptor<CalculateClassificationStatisticsTask.Descriptor> {
        /**
         * Fixes the task class so the base builder's setters return this descriptor type.
         */
        public Descriptor() {
            super(CalculateClassificationStatisticsTask.class);
        }
    }
}
