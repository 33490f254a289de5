/*
 * Runs the tf-idf pipeline end to end through files in a temporary folder. A second test checks
 * that NB ratios loaded by one extractor are still available to another after the first is
 * destroyed. Each document is parsed from one-line page markup and split into tokens on whitespace
 * before any processor sees it. The processor, the train task and the extractor share only the
 * model folder: the processor writes instances there, the task writes the two .dat models beside
 * them, and the extractor is given the parent folder.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.tfidf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsadex.automl.fe.processor.ParallelTfIdfProcessor;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.annotator.NbFeatureExtractor;
import com.dorsadex.nlp.uima.api.writer.ParallelInstanceDataWriter;
import com.dorsadex.nlp.uima.workflow.languageModel.nbsvm.LanguageModelExtractors;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.uima.model.cache.DefaultCacheBuilder;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.SplitterTokenAnnotator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tf-idf language model job: the tf-idf processor writes the instances of the training documents, the train
 * task builds the df and tf models from them, and the language model extractor loads the df model and weighs the
 * token counts of a new document.
 */
public class TfidfLanguageModelTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void trainsModelAndExtractsTfidfFeatures() throws Exception {
        // The trailing slash is needed because the paths below are built by plain string
        // concatenation.
        String languageModelRoot = temp.newFolder("lm").getAbsolutePath() + "/";
        // the extractor reads its model from the "default" config context folder
        String modelDirectory = languageModelRoot + "default/";

        ParallelTfIdfProcessor processor = new ParallelTfIdfProcessor.Builder()
                .languageModelFolder(modelDirectory)
                .writerClass(ParallelInstanceDataWriter.class)
                .build();
        // The processor receives init, three process calls and destroy, in that order, and the
        // task reads the model folder only after destroy has returned.
        LifecycleEventExecutor.getInstance().executeInit(processor, Collections.emptyMap());
        processor.process(parse("d1", "apple banana apple"));
        processor.process(parse("d2", "apple cherry"));
        // Document frequencies over the three documents: apple 3, banana 2, cherry 1.
        processor.process(parse("d3", "apple banana"));
        LifecycleEventExecutor.getInstance().executeDestroy(processor);

        TrainLanguageModelTask task = new TrainLanguageModelTask();
        task.init(Collections.singletonMap(TrainLanguageModelTask.PARAM_INPUT_DIR, modelDirectory));
        task.execute();
        assertTrue(new File(modelDirectory, "df_tfidf_extractor.dat").exists());
        assertTrue(new File(modelDirectory, "tf_tfidf_extractor.dat").exists());

        TfidfLanguageModelFE<String, Content> extractor = LanguageModelExtractors.tfidf();
        AutoMLDocument document = parse("d4", "apple cherry cherry durian");
        DefaultCacheBuilder cacheBuilder = new DefaultCacheBuilder();
        Map<String, Object> initParams = new HashMap<>();
        initParams.put("languageModelFolder", languageModelRoot);
        // Init registers the extractor's indexes in the cache builder. The document's cache is
        // built from those indexes before the document-start event, so the extractor can find the
        // document's content.
        LifecycleEventExecutor.getInstance().executeInit(extractor, initParams, cacheBuilder, Content.class);
        document.initializeCache(cacheBuilder.getIndexes());
        LifecycleEventExecutor.getInstance().executeOnDocumentStart(extractor, document, Content.class);

        Map<String, Double> features = new HashMap<>();
        // Features come from the document's first Content annotation only.
        for (Feature feature : extractor.extract(document, document.findAll(Content.class).iterator().next())) {
            features.put(feature.getName(), feature.getValue());
        }

        // 3 training documents: idf = ln((3 + 2) / (df + 1)); "durian" was never seen and is dropped
        assertEquals(features.toString(), 2, features.size());
        // For apple, tf is 1 and df is 3, which gives ln(5/4), about 0.223.
        assertEquals(Math.log(5.0 / 4), value(features, "apple"), 1e-9);
        // For cherry, tf is 2 and df is 1, which gives 2·ln(5/2), about 1.833.
        assertEquals(2 * Math.log(5.0 / 2), value(features, "cherry"), 1e-9);
    }

    @Test
    public void nbRatiosSurviveDestroyOfAnotherExtractor() throws Exception {
        // A ratio file with a header row and one term: w, with ratio 2.0.
        File ratios = temp.newFile("nb_ratios.csv");
        Files.write(ratios.toPath(), "term,ratio\nw,2.0\n".getBytes(StandardCharsets.UTF_8));
        // The wrapped extractor always yields the single feature w, which has a ratio in the file.
        FeatureExtractor<Content> words = (document, content) -> Collections.singletonList(new Feature("w", 1));
        NbFeatureExtractor<Content> first = new NbFeatureExtractor<>(ratios.getPath(), words, "NB");
        first.onInit(Collections.emptyMap());
        // Destroying the first extractor must not clear the ratios that the second one loads from
        // the same path.
        first.onDestroy();

        NbFeatureExtractor<Content> second = new NbFeatureExtractor<>(ratios.getPath(), words, "NB");
        second.onInit(Collections.emptyMap());
        // A null document and content are enough here because the wrapped lambda ignores both.
        assertEquals(1, second.extract(null, null).size());
    }

    /**
     * Finds a feature by word: the name must start with "TF-IDF_" and end with "=word". A missing
     * word fails with the whole feature map in the message.
     */
    private static double value(Map<String, Double> features, String word) {
        return features.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith("TF-IDF_") && entry.getKey().endsWith("=" + word))
                .findFirst().map(Map.Entry::getValue)
                .orElseThrow(() -> new AssertionError(word + " not in " + features));
    }

    /**
     * Wraps the text as a single line of a single page, parses it with the IE parser and adds
     * whitespace tokens, so "apple banana apple" gives three tokens.
     */
    private static AutoMLDocument parse(String id, String text) {
        DocumentDefinition definition = new DocumentDefinition.Builder()
                .documentContent("<page><line>" + text + "</line></page>").documentId(id).build();
        AutoMLDocument document = (AutoMLDocument) AutoMLDocumentParsers.getIeDocumentParser()
                .process(definition, DocumentParserConfigurationData.emptyConfiguration());
        new SplitterTokenAnnotator("\\s+").process(document);
        return document;
    }
}
