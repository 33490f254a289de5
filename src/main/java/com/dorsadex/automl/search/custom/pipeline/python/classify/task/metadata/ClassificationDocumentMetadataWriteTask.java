/*
 * Metadata write task for classification documents. It configures the document parser with only
 * the pre-processors and names ClassificationGoldMetadataWriter as the gold metadata writer. The
 * Descriptor binds this task class for the inherited descriptor machinery.
 */
package com.dorsadex.automl.search.custom.pipeline.python.classify.task.metadata;

import com.dorsadex.automl.search.custom.DocumentMetadataWriter;
import com.dorsadex.automl.search.custom.pipeline.python.classify.metadata.ClassificationGoldMetadataWriter;
import com.dorsadex.automl.search.custom.pipeline.python.task.BaseDocumentMetadataWriteTask;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;

public class ClassificationDocumentMetadataWriteTask extends BaseDocumentMetadataWriteTask {

    @Override
    protected void initParserConfigurationData() {
        // Only preProcessors are set here, so every other parser option keeps the builder's
        // defaults.
        this.parserConfigurationData = new DocumentParserConfigurationData.Builder()
                .preProcessors(preProcessors)
                .build();
    }

    @Override
    protected Class<? extends DocumentMetadataWriter> getGoldMetadataWriterClass() {
        // A class is returned, not an instance, so the base task creates the writer itself.
        return ClassificationGoldMetadataWriter.class;
    }

    public static class Descriptor extends BaseDocumentMetadataWriteTask.Descriptor<ClassificationDocumentMetadataWriteTask> {

        public Descriptor() {
            super(ClassificationDocumentMetadataWriteTask.class);
        }

    }

}
