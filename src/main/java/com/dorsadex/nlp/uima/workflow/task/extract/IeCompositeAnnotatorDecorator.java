/*
 * Adds a file-based result cache in front of field extraction. initialize builds an inner
 * IeCompositeAnnotator engine from the same models folder, egid and fields JSON, and process first
 * looks for a stored result named after the document's file. When such a result is found and
 * parses, its fields are written as tags instead of running that engine.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.dorsadex.nlp.uima.types.TagAnnotation;
import com.dorsadex.nlp.uima.types.TextBlockAnnotation;
import com.dorsadex.nlp.uima.types.WorkflowMetadata;
import com.dorsadex.vds.nlp.uima.util.FieldUtils;
import com.dorsadex.vds.nlp.uima.util.XmlDocumentReader;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_component.AnalysisComponent;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.Chunk;
import org.cleartk.util.ViewUriUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps IeCompositeAnnotator: if a cached result file for the document exists in the cache folder,
 * its fields are restored as tags; otherwise extraction is delegated to IeCompositeAnnotator.
 */
public class IeCompositeAnnotatorDecorator extends JCasAnnotator_ImplBase {

    private static final Logger logger = LoggerFactory.getLogger(IeCompositeAnnotatorDecorator.class);

    public static final String PARAM_MODELS_FOLDER = "modelsFolder";
    public static final String PARAM_EGID = "egid";

    public static final String PARAM_CACHE_FOLDER = "cacheFolder";

    @ConfigurationParameter(name = PARAM_MODELS_FOLDER)
    protected String modelsFolder;
    @ConfigurationParameter(name = "fields", description = "list of fields")
    protected String fieldsJson;
    @ConfigurationParameter(name = PARAM_EGID, mandatory = false)
    protected String experimentGroupId;
    @ConfigurationParameter(name = PARAM_CACHE_FOLDER, mandatory = false)
    protected String cacheDir;

    private AnalysisEngine engine;

    private XmlDocumentReader reader = new XmlDocumentReader();

    /**
     * Same type system as the inner annotator's description, with the cache folder added as an
     * optional parameter.
     */
    public static AnalysisEngineDescription getDescription(Class<? extends AnalysisComponent> engineClass,
                                                          String modelsFolder, String egid, String fields, String cacheFolder) throws ResourceInitializationException {
        final TypeSystemDescription typeSystem = TypeSystemDescriptionFactory
                .createTypeSystemDescription(Chunk.class.getName(), TextBlockAnnotation.class.getName(),
                        TagAnnotation.class.getName(), WorkflowMetadata.class.getName(),
                        "com.dorsadex.nlp.uima.types.TableAnnotations");

        return AnalysisEngineFactory.createEngineDescription(engineClass, typeSystem,
                PARAM_MODELS_FOLDER, modelsFolder,
                PARAM_EGID, egid,
                "fields", fields,
                PARAM_CACHE_FOLDER, cacheFolder);
    }

    @Override
    public void initialize(UimaContext aContext) throws ResourceInitializationException {
        super.initialize(aContext);

        // The inner engine is created through its own getDescription, so it runs with that
        // annotator's default thread count and without per-page extraction.
        AnalysisEngineDescription description = IeCompositeAnnotator.getDescription(IeCompositeAnnotator.class, modelsFolder, experimentGroupId, fieldsJson);
        engine = AnalysisEngineFactory.createEngine(description);
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        boolean needExtract = true;
        List<Field> fields = new ArrayList<>();
        // A blank or absent cache folder turns caching off and every document is extracted.
        if (StringUtils.isNotBlank(cacheDir)) {
            String fileName = null;
            try {
                // Only the last path segment of the document URI is used, so for a URI ending in
                // "/in/doc1.xml" and cache folder "/cache" the lookup is "/cache/doc1.xml";
                // documents with the same file name in different folders share one entry.
                fileName = Paths.get(ViewUriUtil.getURI(jCas)).getFileName().toString();
                Path cache = Paths.get(cacheDir).resolve(fileName);
                if (Files.exists(cache)) {
                    // The file is decoded as UTF-8 before its field DTOs are parsed.
                    String content = new String(Files.readAllBytes(cache), StandardCharsets.UTF_8);

                    List<Field> restored = reader.readFieldDTOsWithoutConvert(content);

                    fields.addAll(restored);
                    FieldUtils.convertToTags(fields, jCas);
                    // Extraction is skipped only after the cached fields were written as tags
                    // without error.
                    needExtract = false;
                }
            } catch (Exception e) {
                // Any failure, such as a missing URI, an unreadable file or unparsable content, is
                // logged and the document falls back to extraction.
                logger.info("Can not resolve cache dir. Cache will not be used.");
            }
        }
        if (needExtract) {
            engine.process(jCas);
        }
    }
}
