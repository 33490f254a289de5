/*
 * Turns a processed Document into the JSON image-result string. Post-processing is optional and,
 * when post-processors are given, runs first through an ExtractionDocumentPostProcessor. The
 * output holds the first ImageResult's bounding boxes and image, plus meta info whose model part
 * is empty.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.dorsadex.document.result.ImageResult;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.annotator.AutoMLTransformer;
import com.dorsadex.vds.nlp.component.ImageModelResult;
import com.dorsadex.vds.nlp.component.ModelMetaInfo;
import com.dorsadex.vds.nlp.component.ResultMetaInfo;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

import java.nio.file.Path;
import java.util.List;

/**
 * Transforms {@link Document} with specified format to the exec result json
 */
public class ImageResultTransformer implements AutoMLTransformer<Document> {

    private List<Processor> postProcessors;
    private Path modelsFolder;
    private ExtractionDocumentPostProcessor documentPostProcessor;

    public ImageResultTransformer(Path modelsFolder) {
        // With this constructor process() skips post-processing, although a document
        // post-processor is still built around the null list.
        this(null, modelsFolder);
    }

    public ImageResultTransformer(List<Processor> postProcessors, Path modelsFolder) {
        this.postProcessors = postProcessors;
        this.modelsFolder = modelsFolder;

        this.documentPostProcessor = new ExtractionDocumentPostProcessor(postProcessors, modelsFolder);
    }

    @Override
    public String process(Document document) {
        if (postProcessors != null) {
            applyPostProcessors(document);
        }

        // Only the first ImageResult found is used. A document without one fails with
        // SdkException.
        ImageResult result = document.findAll(ImageResult.class)
                .stream()
                .findFirst()
                .orElseThrow(() -> new SdkException("The document holds no image result"));

        ResultMetaInfo meta = new ResultMetaInfo();
        meta.setModel(new ModelMetaInfo());

        return GsonUtils.GSON.toJson(new ImageModelResult()
                .setMetaInfo(meta)
                .setBoundingBoxes(result.getBoundingBoxes())
                .setImage(result.getImage()));
    }

    public ExtractionDocumentPostProcessor getDocumentPostProcessor() {
        return documentPostProcessor;
    }

    private void applyPostProcessors(Document document) {
        documentPostProcessor.process(document);
    }

}
