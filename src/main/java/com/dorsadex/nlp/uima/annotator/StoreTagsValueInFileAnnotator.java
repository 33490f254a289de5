/*
 * Writes each processed CAS's chunks to its own JSON file in the configured folder. process folds
 * every selected Chunk into a map keyed by chunk type through addChunkData, then serializes the
 * map with the shared Gson instance to tagResults<n>.json, where n comes from a counter that lives
 * as long as the annotator instance.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.nlp.uima.util.GsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.util.Level;
import org.cleartk.ne.type.Chunk;

public class StoreTagsValueInFileAnnotator extends JCasAnnotator_ImplBase {

    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";

    @ConfigurationParameter(
            name = PARAM_OUTPUT_FOLDER,
            mandatory = true,
            description = "output folder for statistics")
    private File outputFolder;

    /**
     * incrementAndGet starts at 1, so the first CAS goes to tagResults1.json, the second to
     * tagResults2.json, and so on.
     */
    private final AtomicInteger curIdx = new AtomicInteger();

    public static AnalysisEngineDescription getDescription(String outputFolder)
            throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(
                StoreTagsValueInFileAnnotator.class,
                PARAM_OUTPUT_FOLDER, outputFolder);
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {

        Collection<Chunk> chunkCollection = JCasUtil.select(jCas, Chunk.class);
        // An empty selection is only logged, so a file holding an empty JSON object is still
        // written.
        if (chunkCollection.isEmpty()) {
            getLogger().log(Level.SEVERE, "There are now chunks");
        }

        // The TreeMap sorts chunk types, so the JSON keys come out in alphabetical order.
        Map<String, Map<String, String>> chunkDataMap = new TreeMap<>();
        for (Chunk chunk : chunkCollection) {
            addChunkData(chunkDataMap, chunk);
        }

        try {
            FileUtils.writeStringToFile(new File(outputFolder, "tagResults" + curIdx.incrementAndGet() + ".json"),
                    GsonUtils.GSON.toJson(chunkDataMap));
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, e.getMessage());
            throw new AnalysisEngineProcessException("Cannot write extracted tags to file {}.",
                    new Object[]{outputFolder.getAbsolutePath()});
        }
    }

    /**
     * Stores a chunk's text, offsets and score as strings under its type. A later chunk of the
     * same type overwrites the earlier values, so only the last one selected per type remains. For
     * example, type LOC over "Paris" at 0..5 with score 0.9 gives
     * {"begin":"0","end":"5","score":"0.9","text":"Paris"}, with keys sorted by the inner TreeMap.
     */
    private static void addChunkData(Map<String, Map<String, String>> chunkDataMap, Chunk chunk) {
        String chunkType = chunk.getChunkType();
        if (!chunkDataMap.containsKey(chunkType)) {
            chunkDataMap.put(chunkType, new TreeMap<>());
        }

        chunkDataMap.get(chunkType).put("text", chunk.getCoveredText());
        chunkDataMap.get(chunkType).put("begin", Integer.toString(chunk.getBegin()));
        chunkDataMap.get(chunkType).put("end", Integer.toString(chunk.getEnd()));
        chunkDataMap.get(chunkType).put("score", Double.toString(chunk.getScore()));

    }
}
