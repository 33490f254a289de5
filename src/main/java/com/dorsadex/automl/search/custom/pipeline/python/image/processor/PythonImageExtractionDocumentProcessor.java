/*
 * Supplies the Python processor for image extraction. It builds a
 * PythonImagePredictPipelineProcessor wired to the models folder, the optional output folder, and
 * the package and dependency resources that CustomPipelineUtils resolves for the selected custom
 * pipeline.
 */
package com.dorsadex.automl.search.custom.pipeline.python.image.processor;

import com.dorsadex.automl.search.custom.CustomPipelineUtils;
import com.dorsadex.automl.search.custom.pipeline.python.image.BaseImageExtractionDocumentProcessor;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;

import java.nio.file.Path;
import java.util.Map;

public class PythonImageExtractionDocumentProcessor extends BaseImageExtractionDocumentProcessor {

    public PythonImageExtractionDocumentProcessor(Path modelsFolder, Map<String, Object> params) {
        super(modelsFolder, params);
    }

    @Override
    protected AutoMLProcessor getPythonCustomExecutionPipelineProcessor() {
        return PythonImagePredictPipelineProcessor.builder()
                .modelDir(injectWorkingDirToPath(modelsFolder.toString()))
                .outputDir(injectWorkingDirToPath(outputFolder != null ? outputFolder.toString() : null))
                .modelName(customPipeline.name())
                .pkgResource(CustomPipelineUtils.getPipelinePackageResource(customPipeline))
                .depsResource(CustomPipelineUtils.getPipelineDependenciesResource(customPipeline))
                .build();
    }

}
