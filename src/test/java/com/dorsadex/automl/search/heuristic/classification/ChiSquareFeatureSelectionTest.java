/*
 * Builds per-document feature results for two classes, aggregates them, and checks two things from
 * the same aggregate. The chi-square heuristic should rank the separating feature first with the
 * expected score. ClassWeightsCalculator should append one weight per class computed from the
 * document counts.
 */
package com.dorsadex.automl.search.heuristic.classification;

import com.dorsadex.automl.search.heuristic.HeuristicResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Heuristic feature selection of a classification model (SelectBestFeaturesTask): the feature
 * results of the documents are aggregated per feature and class, scored with the chi-square
 * heuristic, and the class weights are balanced from the same aggregate.
 */
public class ChiSquareFeatureSelectionTest {

    private static final long CLASS_FEATURE = 1L;
    private static final long NOISE_FEATURE = 2L;

    /**
     * The first documentsOfA ids belong to class "a" and the rest to "b". Each document adds one
     * result for each of the two features.
     */
    private static ClassificationFeatureResultsAggregator aggregate(int documentsOfA, int documentsOfB) {
        List<ClassificationFeResult> results = new ArrayList<>();
        for (int i = 0; i < documentsOfA + documentsOfB; i++) {
            String className = i < documentsOfA ? "a" : "b";
            String documentId = "doc" + i;
            // The first feature tells the classes apart, the second takes 0 and 1 in every class.
            results.add(new ClassificationFeResult().featureExtractorId("classFe").featureNameHash(CLASS_FEATURE)
                    .featureValue("a".equals(className) ? 1 : 0).className(className).documentId(documentId));
            results.add(new ClassificationFeResult().featureExtractorId("noiseFe").featureNameHash(NOISE_FEATURE)
                    .featureValue(i % 2).className(className).documentId(documentId));
        }
        return new ClassificationFeatureResultsAggregator().addAll(results);
    }

    @Test
    public void selectsTheFeatureThatSeparatesTheClassesFirst() {
        MaxChiSquareFeSelectionHeuristic heuristic = new MaxChiSquareFeSelectionHeuristic();
        // With 10 documents per class, the class feature forms the 2x2 table [[10,0],[0,10]]
        // against expected counts of 5. Its chi-square is 4 * (10 - 5)^2 / 5 = 20.
        heuristic.init(aggregate(10, 10));

        List<HeuristicResult> results = new ArrayList<>(heuristic.apply());

        // Fewer significant features than the limit: all features come back, best first.
        assertEquals(2, results.size());
        assertEquals(Long.valueOf(CLASS_FEATURE), results.get(0).getFeatureHash());
        assertEquals("classFe", results.get(0).getComponentId());
        assertEquals(20.0, results.get(0).getScore(), 1e-9);
        // At 10/10 the noise feature is 1 in five documents of each class, so it tells the classes
        // nothing and ranks second.
        assertEquals(Long.valueOf(NOISE_FEATURE), results.get(1).getFeatureHash());
        assertEquals(-1.0, results.get(1).getScore(), 1e-9);
    }

    @Test
    public void classWeightsFollowTheDocumentCountsOfEachClass() {
        List<String> arguments = new ClassWeightsCalculator()
                .updateTrainingArguments(Arrays.asList("-s", "0"), aggregate(15, 5));

        // n / (k * n_c): 20 / (2 * 15) for "a", 20 / (2 * 5) for "b".
        int a = arguments.indexOf("-wa");
        int b = arguments.indexOf("-wb");
        // Both weight flags must follow the two arguments passed in, which stay at positions 0 and
        // 1.
        assertTrue(a > 1 && b > 1);
        assertEquals(20.0 / 30, Double.parseDouble(arguments.get(a + 1)), 1e-9);
        // Class "b" has 5 of the 20 documents: 20 / (2 * 5) = 2.0.
        assertEquals(2.0, Double.parseDouble(arguments.get(b + 1)), 1e-9);
        assertEquals("-Name", arguments.get(arguments.size() - 1));
    }
}
