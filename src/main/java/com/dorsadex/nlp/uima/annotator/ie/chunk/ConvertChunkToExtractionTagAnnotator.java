/*
 * Copies each ExtendedChunk found in a source view into an ExtractionTagAnnotation in a target
 * view. Each tag keeps the chunk's begin and end offsets, takes the chunk type as its name,
 * carries the chunk's score and gets an attribute map built from the chunk. The target view is
 * created if it is missing, while the source view is only looked up. The parameterless description
 * sets both views to the default sofa, so chunks and tags then share one view.
 */
package com.dorsadex.nlp.uima.annotator.ie.chunk;

import com.dorsadex.nlp.uima.types.ExtendedChunk;
import com.dorsadex.nlp.uima.types.ExtractionTagAnnotation;
import com.dorsadex.nlp.uima.types.TagAnnotation;
import com.dorsadex.nlp.uima.util.TagUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.Chunk;

public class ConvertChunkToExtractionTagAnnotator extends JCasAnnotator_ImplBase {

    /**
     * Parameter name for the View to which the extraction tags are added.
     */
    public static final String PARAM_TARGET_VIEW = "targetView";

    /**
     * Parameter name for the View which will be considered as a chunk source.
     */
    public static final String PARAM_SOURCE_VIEW = "sourceView";

    @ConfigurationParameter(name = PARAM_TARGET_VIEW)
    private String targetView;

    @ConfigurationParameter(name = PARAM_SOURCE_VIEW)
    private String sourceView;

    /**
     * Uses the default sofa as both source and target view.
     */
    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return getDescription(
                CAS.NAME_DEFAULT_SOFA,
                CAS.NAME_DEFAULT_SOFA
        );
    }

    public static AnalysisEngineDescription getDescription(String sourceViewName, String targetViewName) throws ResourceInitializationException {
        final TypeSystemDescription tsd = TypeSystemDescriptionFactory.createTypeSystemDescription(
                Chunk.class.getName(),
                TagAnnotation.class.getName()
        );
        return AnalysisEngineFactory.createEngineDescription(
                ConvertChunkToExtractionTagAnnotator.class,
                tsd,
                PARAM_TARGET_VIEW, targetViewName,
                PARAM_SOURCE_VIEW, sourceViewName);
    }

    @Override
    public void process(JCas aJCas) throws AnalysisEngineProcessException {
        JCas sourceView = JCasUtil.getView(aJCas, this.sourceView, false);
        // Passing true creates the target view when it is absent, so tags can be written to a view
        // no earlier step has filled.
        JCas targetView = JCasUtil.getView(aJCas, this.targetView, true);
        Collection<ExtendedChunk> chunks = JCasUtil.select(sourceView, ExtendedChunk.class);
        for (ExtendedChunk chunk : chunks) {
            // Offsets are copied unchanged, so they are positions in the source view's text even
            // when the tag lives in another view.
            ExtractionTagAnnotation extractionTag = new ExtractionTagAnnotation(targetView, chunk.getBegin(), chunk.getEnd());
            extractionTag.setName(chunk.getChunkType());
            extractionTag.setScore(chunk.getScore());
            Map<String, String> attribs = buildChunkAttributes(chunk);
            // Attributes are attached before addToIndexes, so the tag enters the index with them
            // already set.
            TagUtils.insertAttributes(targetView, extractionTag, attribs);
            extractionTag.addToIndexes();
        }
    }

    /**
     * Builds the tag's attribute map from fixed class and style values plus the score, offsets and
     * data value, each as a string. Example: a chunk with score 0.85 spanning 10 to 17 yields
     * score "0.85", begin "10" and end "17". data-value is stored even when null, while
     * validation-result is added only when present. The map is a HashMap, so attribute order is
     * not kept.
     */
    private static Map<String, String> buildChunkAttributes(ExtendedChunk chunk) {
        Map<String, String> attr = new HashMap<String, String>();
        attr.put("class", "extraction-tag ml-tag");
        attr.put("style", "border: 2px solid rgb(125, 157, 1);");
        attr.put("score", Double.toString(chunk.getScore()));
        attr.put("begin", Integer.toString(chunk.getBegin()));
        attr.put("end", Integer.toString(chunk.getEnd()));
        attr.put("data-value", chunk.getDataValue());
        String validatorResult = chunk.getValidationResult();
        if (validatorResult != null) {
            attr.put("validation-result", validatorResult);
        }
        return attr;
    }

}
