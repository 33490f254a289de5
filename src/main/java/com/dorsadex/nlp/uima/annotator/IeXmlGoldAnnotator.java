/*
 * A deprecated gold annotator built on BaseXmlGoldAnnotator. It turns the tags it is handed for
 * the target view into Chunk annotations. The three factory methods configure the same builder
 * with source and target views. The two getDescription variants switch on legacy parsing and
 * differ only in whether supported tags are set. getNonLegacyDescription sets supported tags and
 * leaves legacy parsing off.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.nlp.uima.util.Tag;

import java.util.Collection;
import java.util.List;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ne.type.Chunk;

/**
 * Annotator that interprets an XML-like annotation references content in Sources view and store these annotations in Target view.
 */
@Deprecated
public class IeXmlGoldAnnotator extends BaseXmlGoldAnnotator {

    @Deprecated
    public static AnalysisEngineDescription getDescription(String sourceView, String targetView)
            throws ResourceInitializationException {
        return builder(IeXmlGoldAnnotator.class)
                .setSourceView(sourceView)
                .setTargetView(targetView)
                .useLegacyParsing()
                .create();
    }

    @Deprecated
    public static AnalysisEngineDescription getDescription(
            String sourceView,
            String targetView,
            Collection<String> supportedTags
    ) throws ResourceInitializationException {

        return builder(IeXmlGoldAnnotator.class)
                .setSourceView(sourceView)
                .setTargetView(targetView)
                .setSupportedTags(supportedTags)
                .useLegacyParsing()
                .create();
    }

    @Deprecated
    public static AnalysisEngineDescription getNonLegacyDescription(
            String sourceView,
            String targetView,
            Collection<String> supportedTags
    ) throws ResourceInitializationException {

        return builder(IeXmlGoldAnnotator.class)
                .setSourceView(sourceView)
                .setTargetView(targetView)
                .setSupportedTags(supportedTags)
                .create();
    }

    @Deprecated
    @Override
    protected void addAnnotations(JCas targetJCas, List<Tag> tags) throws AnalysisEngineProcessException {
        // Only tags accepted by shouldCreateChunk are kept. Each one becomes a Chunk spanning the
        // tag's start and end offsets, with the tag's name as its chunk type. For example, a tag
        // PER from 10 to 15 gives a Chunk of type PER covering offsets 10 to 15.
        tags.stream()
                .filter(it -> shouldCreateChunk(it))
                .forEach(
                        it -> {
                            Chunk chunk = new Chunk(targetJCas, it.getStartIndex(), it.getEndIndex());
                            chunk.setChunkType(it.getName());
                            // Without addToIndexes the Chunk would exist in the CAS but would not
                            // be returned by index-based queries on the target view.
                            chunk.addToIndexes();
                        }
                );
    }

    private void createChunks(JCas targetJCas, List<Tag> tags) {
        tags.stream()
                .filter(it -> shouldCreateChunk(it))
                .forEach(it -> createChunk(targetJCas, it));
    }

    /**
     * Does the same steps as the lambda in addAnnotations for a single tag, and returns the
     * indexed Chunk.
     */
    private static Chunk createChunk(JCas targetJCas, Tag tag) {
        Chunk chunk = new Chunk(targetJCas, tag.getStartIndex(), tag.getEndIndex());
        chunk.setChunkType(tag.getName());
        chunk.addToIndexes();
        return chunk;
    }

}
