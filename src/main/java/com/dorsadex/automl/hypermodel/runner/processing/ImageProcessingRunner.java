/*
 * Runs image models. Statistics documents come from an image-specific parser iterator using the
 * model's parser and pre-processors, and each document is annotated with image results read from
 * the meta-data folder. Extraction uses an image definition generator in place of the default one.
 */
package com.dorsadex.automl.hypermodel.runner.processing;

import com.google.common.collect.Lists;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParserIterator;
import com.dorsadex.nlp.automl.docparser.AutoMLImageDocumentParserIterator;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.task.meta.AutoMLMetaDataImageResultAnnotator;
import com.dorsadex.vds.nlp.component.DocumentDefinitionGenerator;
import com.dorsadex.vds.nlp.component.ImageDocumentDefinitionGenerator;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.statistics.AutoMLDocumentIterator;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageProcessingRunner extends BaseProcessingRunner {

    @Override
    protected Iterator<Document> getDocumentIterator(Hypermodel model, Path input, Path extractMetaData, Path output) {
        try {
            ConfigurationData configurationData = getConfigurationData(model);
            DocumentParserConfigurationData parserConfigurationData = new DocumentParserConfigurationData.Builder()
                    .preProcessors(configurationData.getPreProcessors())
                    .build();

            AutoMLDocumentParserIterator parserIterator = new AutoMLImageDocumentParserIterator(configurationData.getAutoMlParser(),
                    input.toAbsolutePath().toString(), parserConfigurationData
            );

            String extractMetaDataDir = extractMetaData.toAbsolutePath().toString();
            // A single annotator that attaches the stored image results from the meta-data folder
            // to each parsed document.
            List<AutoMLProcessor> metaDataAnnotators = Lists.newArrayList(new AutoMLProcessor[]{new AutoMLMetaDataImageResultAnnotator(extractMetaDataDir)});

            return new AutoMLDocumentIterator(parserIterator, metaDataAnnotators);
        } catch (SdkException e) {
            throw new SdkException("Can't create document iterator.", e);
        }
    }

    /**
     * Called by the base extraction, so every input file becomes an image document definition,
     * with the same sub-model folder and IDs as the default generator.
     */
    @Override
    protected DocumentDefinitionGenerator createDocumentDefinitionGenerator(Path submodelsPath, Collection<String> submodelsIds) {
        return new ImageDocumentDefinitionGenerator()
                .inputDir(submodelsPath.toString())
                .ensembleSubModelsIds(submodelsIds);
    }

    /**
     * Builds the configuration from hyperModelClass alone, without the run parameters.
     */
    private ConfigurationData getConfigurationData(Hypermodel model) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("hyperModelClass", model.getClass().getName());

        return model.getFixedConfigurationData(parameters);
    }
}
