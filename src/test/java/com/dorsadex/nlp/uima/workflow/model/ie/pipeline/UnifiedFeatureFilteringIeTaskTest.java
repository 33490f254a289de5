/*
 * Writes two feature files of JSON lines, one serialized UnifiedInstance per token, and runs the
 * unified feature filter with a minimum frequency of 2. It then reads back the component hashes of
 * the kept features and compares them with FeatureExtractorHashUtils.generateHash of the expected
 * names. The token helper serializes with the shared Gson of UnifiedFeatureGsonFieldNamePolicy, so
 * the written field names follow that policy.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeature;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UnifiedFeatureFilteringIeTaskTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * For a single-value field a feature must occur in minFeaturesFrequency documents (f3 occurs
     * twice, in one document only), and of features that always occur together (f2, f5) one is
     * kept.
     */
    @Test
    public void keepsFeaturesFrequentPerDocumentAndDropsDuplicates() throws Exception {
        File features = temp.newFolder("features");
        // Per document: f1 is in both files and appears twice in doc1, f2 and f5 are in both files
        // and always on the same token, f3 appears twice but only in doc1, and f4 appears once. So
        // f1, f2 and f5 reach two documents, and f2 and f5 then collapse to one feature.
        write(new File(features, "doc1.fe"), token(0, "f1", "f2", "f5"), token(1, "f1", "f3"), token(2, "f3"));
        write(new File(features, "doc2.fe"), token(0, "f1", "f2", "f5"), token(1, "f4"));
        // The filter folder is not created here, so the task has to write into a folder that did
        // not exist yet.
        File filtered = new File(temp.getRoot(), "filter/filtered-features.txt");

        Map<String, Object> params = new HashMap<>();
        params.put("featureFilterFolder", features.getAbsolutePath());
        params.put("filteredFeaturesFile", filtered.getAbsolutePath());
        params.put("field", FieldInfoJsonUtils.DEFAULT_FIELD_INFO_LIST_JSON);
        params.put("minFeaturesFrequency", "2");
        UnifiedFeatureFilteringIeTask task = new UnifiedFeatureFilteringIeTask();
        task.init(params);
        task.execute();

        // Read into a set so that the order and any repeats in the file do not matter.
        Set<Long> kept = new HashSet<>(FeatureExtractorHashUtils.readComponentHashes(filtered.toPath()));
        assertEquals(2, kept.size());
        assertTrue(kept.contains(FeatureExtractorHashUtils.generateHash("f1")));
        // The test does not fix which of the pair survives. Together with the size of 2, this only
        // requires that exactly one of them is kept.
        assertTrue(kept.contains(FeatureExtractorHashUtils.generateHash("f2")) || kept.contains(FeatureExtractorHashUtils.generateHash("f5")));
    }

    /**
     * Every token gets the label O and each feature the value 1.0. The span is position*10 to
     * position*10+5, so position 2 covers 20 to 25 and tokens never overlap.
     */
    private static String token(int position, String... featureNames) {
        List<UnifiedFeature> features = Arrays.stream(featureNames)
                .map(name -> new UnifiedFeature(new Feature(name, 1.0)))
                .collect(Collectors.toList());
        UnifiedInstance instance = new UnifiedInstance("O", features);
        instance.begin = position * 10;
        instance.end = position * 10 + 5;
        return UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(instance);
    }

    private static void write(File file, String... lines) throws Exception {
        Files.write(file.toPath(), Arrays.asList(lines));
    }
}
