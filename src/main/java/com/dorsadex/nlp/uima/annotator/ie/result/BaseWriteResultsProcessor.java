/*
 * Base for processors that score a document's model chunks against its gold chunks and write the
 * outcome as JSON. initialize creates the output folder. process then optionally drops model
 * chunks lying on auto-tagged spans, asks the subclass's getFieldResults for the per-chunk
 * results, serializes them with the JSON writer and writes them to outputFolder/<feature file
 * name>.documentResult.json. The createTP, createFP and createFN helpers give subclasses one
 * result shape for true positives, false positives and false negatives, each stamped with the
 * configured field and fold names. Configuration is copied from a Builder whose build() each
 * subclass's own Builder overrides.
 */
package com.dorsadex.nlp.uima.annotator.ie.result;

import com.dorsadex.automl.statistics.pr.helper.JsonEvaluationFieldResultWriter;
import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;
import com.dorsadex.document.result.GoldChunk;
import com.dorsadex.document.result.ModelResultChunk;
import com.dorsadex.nlp.uima.annotator.ie.WriteAutoTaggingChunkProcessor;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public abstract class BaseWriteResultsProcessor implements AutoMLProcessor {

    protected String fieldName;
    protected String outputFolder;
    protected Path outputPath;
    protected String foldName;
    protected String autoTaggedChunksFolder;

    /**
     * One writer instance is held per processor and reused for every document.
     */
    private JsonEvaluationFieldResultWriter fieldResultWriter = new JsonEvaluationFieldResultWriter();

    @OnInit
    public void initialize() {
        // Runs once before documents are processed; an existing folder is left as is, and a
        // failure to create it is rethrown unchecked as SdkException.
        outputPath = Paths.get(outputFolder);
        if (!Files.exists(outputPath)) {
            try {
                Files.createDirectories(outputPath);
            } catch (IOException e) {
                throw new SdkException(e);
            }
        }
    }

    @Override
    public void process(Document document) {
        // Removal happens before getFieldResults, so the subclasses never see the dropped chunks.
        if (autoTaggedChunksFolder != null) {
            removeAutoTaggedModelChunks(document);
        }
        List<EvaluationFieldResult> fieldResults = getFieldResults(document);
        Path p = Paths.get(outputFolder)
                .resolve(getFeatureFile(document).getFileName().toString() + ".documentResult.json");
        String json = fieldResultWriter.write(fieldResults);
        try {
            FileUtils.writeStringToFile(p.toFile(), json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    /**
     * The auto-tagging annotator tags further occurrences of a value that the gold data tags only
     * once. A model chunk on such a span that covers no gold chunk is left out of the results, so
     * it counts neither as a true nor as a false positive.
     */
    private void removeAutoTaggedModelChunks(Document document) {
        // The auto-tagged chunks are looked up by the original file name, restored from the
        // feature file name.
        String documentFileName = FeatureFileUtils.restoreOriginalFileName(getFeatureFile(document).getFileName().toString());
        List<WriteAutoTaggingChunkProcessor.AutoTaggedChunkData> autoTaggedChunks =
                WriteAutoTaggingChunkProcessor.load(autoTaggedChunksFolder, documentFileName);
        // The chunks are copied into a new list because the loop removes annotations from the
        // document while walking them.
        for (ModelResultChunk modelChunk : new ArrayList<>(document.findAll(ModelResultChunk.class))) {
            // Overlap test on end-exclusive spans: an auto-tagged chunk at [10,15) overlaps a
            // model chunk at [14,20) but not one at [15,20).
            boolean autoTagged = autoTaggedChunks.stream()
                    .anyMatch(chunk -> chunk.getBegin() < modelChunk.getEnd() && modelChunk.getBegin() < chunk.getEnd());
            if (autoTagged && document.findCovered(GoldChunk.class, modelChunk).isEmpty()) {
                document.remove(modelChunk);
            }
        }
    }

    /**
     * The score map is keyed by the extracted chunk type.
     */
    protected EvaluationFieldResult createTP(ModelResultChunk modelResult, GoldChunk goldChunk) {
        return new EvaluationFieldResult().setName(fieldName)
                .setFoldName(foldName)
                .setExtracted(modelResult.getChunkType())
                .setGold(goldChunk.getChunkType())
                .setExtractedValue(modelResult.getDataValue())
                .setGoldValue(goldChunk.getDataValue())
                .setScores(modelResult.getChunkType(), modelResult.getScore());
    }

    /**
     * The gold label is "O" to mark that no gold chunk was matched, and no gold value is set.
     */
    protected EvaluationFieldResult createFP(ModelResultChunk modelResult) {
        return new EvaluationFieldResult().setName(fieldName)
                .setFoldName(foldName)
                .setExtracted(modelResult.getChunkType())
                .setGold("O")
                .setExtractedValue(modelResult.getDataValue())
                .setScores(modelResult.getChunkType(), modelResult.getScore());
    }

    /**
     * The extracted side is "O" with a score of -1.0, since no model chunk exists to supply one.
     */
    protected EvaluationFieldResult createFN(GoldChunk goldChunk) {
        return new EvaluationFieldResult().setName(fieldName)
                .setFoldName(foldName)
                .setExtracted("O")
                .setGold(goldChunk.getChunkType())
                .setGoldValue(goldChunk.getDataValue())
                .setScores("O", -1.0);
    }

    /**
     * Called once per document after any auto-tagged filtering; the returned list is written as
     * is.
     */
    public abstract List<EvaluationFieldResult> getFieldResults(Document document);

    /**
     * The document id is read as a path; subclasses may override this to name the output file
     * differently.
     */
    protected Path getFeatureFile(Document document) {
        return Paths.get(document.getId());
    }

    /**
     * Shared settings for the subclasses' builders; each subclass builder overrides build(), and
     * this one throws UnsupportedOperationException.
     */
    public static class Builder {
        protected String fieldName;
        protected String outputFolder;
        protected String foldName;
        protected String autoTaggedChunksFolder;

        public Builder outputFolder(String outputFolder) {
            this.outputFolder = outputFolder;
            return this;
        }

        public Builder fieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public Builder foldName(String foldName) {
            this.foldName = foldName;
            return this;
        }

        /**
         * Folder of the auto-tagged chunks written by WriteAutoTaggingChunkProcessor; null turns the
         * filtering off.
         */
        public Builder autoTaggedChunksFolder(String autoTaggedChunksFolder) {
            this.autoTaggedChunksFolder = autoTaggedChunksFolder;
            return this;
        }

        public AutoMLProcessor build() {
            throw new UnsupportedOperationException();
        }
    }

}
