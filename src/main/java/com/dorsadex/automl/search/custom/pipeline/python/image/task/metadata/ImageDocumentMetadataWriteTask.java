/*
 * Configures the shared document metadata write task for images. It builds parser settings from
 * the task's pre-processors and names ImageGoldMetadataWriter as the class that writes gold
 * annotations. The nested Descriptor registers this task class with the base descriptor.
 */
package com.dorsadex.automl.search.custom.pipeline.python.image.task.metadata;

import com.dorsadex.automl.search.custom.DocumentMetadataWriter;
import com.dorsadex.automl.search.custom.pipeline.python.image.metadata.ImageGoldMetadataWriter;
import com.dorsadex.automl.search.custom.pipeline.python.task.BaseDocumentMetadataWriteTask;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;

public class ImageDocumentMetadataWriteTask extends BaseDocumentMetadataWriteTask {

    @Override
    protected void initParserConfigurationData() {
        // Only the pre-processors are set on the builder; every other parser option keeps the
        // builder's value.
        parserConfigurationData = new DocumentParserConfigurationData.Builder().preProcessors(preProcessors).build();
    }

    @Override
    protected Class<? extends DocumentMetadataWriter> getGoldMetadataWriterClass() {
        return ImageGoldMetadataWriter.class;
    }

    public static class Descriptor extends BaseDocumentMetadataWriteTask.Descriptor<ImageDocumentMetadataWriteTask> {
        public Descriptor() {
            super(ImageDocumentMetadataWriteTask.class);
        }
    }

}
