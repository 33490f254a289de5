package com.dorsadex.nlp.uima.workflow.task.extract;

import com.google.common.collect.Maps;
import com.dorsadex.nlp.uima.processing.CompositeProcessor;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.ComponentContext;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * AutoML composite processor that runs post-processors over an extracted document.
 */
public class ExtractionDocumentPostProcessor implements AutoMLProcessor {

    private List<Processor> postProcessors;
    private Path inputFolder;
    private CompositeProcessor compositeProcessor;

    public ExtractionDocumentPostProcessor(List<Processor> postProcessors, Path modelsFolder) {
        this.postProcessors = postProcessors;
        this.inputFolder = modelsFolder;
    }

    /**
     * Initialize the composite pipeline of the configured post-processors.
     */
    @OnInit
    public void initialize() {
        compositeProcessor = new CompositeProcessor(postProcessors);
        compositeProcessor.init(Maps.newHashMap());
    }

    /**
     * Do not forget to clear resources on destroy
     */
    @OnDestroy
    public void onDestroy() {
        // Requires initialize() to have run first.
        compositeProcessor.destroy();
    }

    /**
     * Processes the document
     *
     * @param document the document abstraction that is filled with domain objects during document processing
     */
    @Override
    public void process(Document document) {
        // With no post-processors the document is left untouched and the composite is never
        // called.
        if (CollectionUtils.isNotEmpty(postProcessors)) {
            if (inputFolder != null) {
                Path parent = inputFolder.getParent();
                // For a models folder of /data/models this yields /data/resources. The folder must
                // have a parent: getParent() is null for a root or single-name path, and the call
                // would then throw.
                String resourcesDir = parent.toString() + "/resources";
                // The path goes into the shared ComponentContext before the composite runs, so
                // post-processors can read it under "resourcesPath" during this call.
                ComponentContext.getInstance()
                    .setParameter("resourcesPath", Paths.get(resourcesDir));
            }
            compositeProcessor.process(document);
        }
    }

}
