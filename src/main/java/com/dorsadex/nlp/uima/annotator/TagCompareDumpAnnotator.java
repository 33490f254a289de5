/*
 * Compares the chunks in a gold view with those in the view the engine runs on, and writes a
 * tab-separated row only for documents where the two differ. initialize opens a single
 * PrintWriter, and process groups both chunk sets by type and compares them. writeComparison adds
 * a row holding both groupings as JSON, and collectionProcessComplete closes the writer.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.nlp.uima.util.DocumentUtils;
import com.dorsadex.nlp.uima.util.GsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ne.type.Chunk;

public class TagCompareDumpAnnotator extends JCasAnnotator_ImplBase {

    public static final String PARAM_GOLD_VIEW = "goldView";
    public static final String PARAM_MAIN_VIEW = "mainView";
    public static final String PARAM_OUTPUT_FILE = "outputFile";

    @ConfigurationParameter(
            name = PARAM_GOLD_VIEW,
            mandatory = true,
            description = "gold view")
    private String goldViewName;

    @ConfigurationParameter(
            name = PARAM_MAIN_VIEW,
            mandatory = true,
            description = "main view")
    private String extractedViewName;

    /**
     * Only getName() is tested against "-", so any path whose last part is "-" also sends the
     * output to standard output.
     */
    @ConfigurationParameter(
            name = PARAM_OUTPUT_FILE,
            mandatory = true,
            defaultValue = "-")
    private File outputFile;

    private PrintWriter out;
    private int iCas = 0;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);

        try {
            // do nothing, if PrintWriter is already created
            if (out != null) {
                return;
            }

            // write to System.out if the output file is "-", without closing System.out later
            if ("-".equals(outputFile.getName())) {
                out = new PrintWriter(new CloseShieldOutputStream(System.out));
                return;
            }

            // create a folder for output file if it doesn't exists
            if (outputFile.getParentFile() != null) {
                outputFile.getParentFile().mkdirs();
            }

            // create the actual output file
            out = new PrintWriter(
                    new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
        } catch (IOException e) {
            // An unwritable path (FileNotFoundException) and an unknown encoding both arrive here
            // and fail initialization.
            throw new ResourceInitializationException(e);
        }
    }

    @Override
    public void process(final JCas jCas) throws AnalysisEngineProcessException {

        Collection<Chunk> extractedChunks = JCasUtil.select(jCas, Chunk.class);
        // If the gold view does not exist, uimaFIT returns the fallback jCas instead, so both
        // selections are the same and no row is written.
        Collection<Chunk> goldChunks = JCasUtil.select(JCasUtil.getView(jCas, goldViewName, jCas), Chunk.class);

        Map<String, List<String>> extractedResults = groupChunkTexts(extractedChunks);
        Map<String, List<String>> goldResults = groupChunkTexts(goldChunks);

        // we are only interested in different results
        if (!isSameChunkMap(goldResults, extractedResults)) {
            String fileName = DocumentUtils.getDocumentName(jCas);

            writeComparison(fileName, goldResults, extractedResults);
        }
    }

    @Override
    public void collectionProcessComplete() {
        // close output
        IOUtils.closeQuietly(out);
        // Resetting to null lets a later initialize open the output again instead of returning
        // early.
        out = null;
    }

    private void writeComparison(String fileName,
                                 Map<String, List<String>> goldResults,
                                 Map<String, List<String>> extractedResults) {

        // print out header
        if (iCas == 0) {
            // iCas counts written rows, not processed documents, so the header comes just before
            // the first differing document and is never written if all documents match.
            out.println("file_name\tgold_data\textracted_data");
        }


        out.println(fileName
                + "\t" + GsonUtils.GSON.toJson(goldResults)
                + "\t" + GsonUtils.GSON.toJson(extractedResults));

        // Flushing every row keeps the output complete up to this document even if the pipeline
        // stops before collectionProcessComplete.
        out.flush();

        iCas++;
    }

    /**
     * Texts keep selection order and duplicates. For example, two LOC chunks over "Paris" and one
     * ORG chunk over "UN" give {LOC:[Paris, Paris], ORG:[UN]}.
     */
    private static Map<String, List<String>> groupChunkTexts(Collection<Chunk> chunks) {
        Map<String, List<String>> resultsMap = new HashMap<>();

        // group by chunk type
        for (Chunk chunk : chunks) {
            String chunkType = chunk.getChunkType();
            String chunkText = chunk.getCoveredText();

            List<String> chunkTexts = resultsMap.get(chunkType);
            if (chunkTexts == null) {
                chunkTexts = new ArrayList<>();
                resultsMap.put(chunkType, chunkTexts);
            }

            chunkTexts.add(chunkText);
        }

        return resultsMap;
    }

    /**
     * Equal sizes plus a match for every gold key mean the key sets are equal: a gold key missing
     * from the extracted map yields null there, which isEqualList treats as unequal. Lists must
     * match element by element in order, so {LOC:[A, B]} and {LOC:[B, A]} count as different.
     */
    private static boolean isSameChunkMap(Map<String, List<String>> groupedGold,
                                          Map<String, List<String>> groupedExtracted) {

        // maps have different sizes - chunk set is different
        if (groupedGold.size() != groupedExtracted.size()) {
            return false;
        }

        // check that for each chunk type Lists of values are equal
        for (String chunkType : groupedGold.keySet()) {
            if (!ListUtils.isEqualList(groupedGold.get(chunkType), groupedExtracted.get(chunkType))) {
                return false;
            }
        }

        return true;
    }
}
