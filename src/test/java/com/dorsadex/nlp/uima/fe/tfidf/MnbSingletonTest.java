/*
 * Writes per-category vocabulary and document-count files for two categories under a relative
 * "email" directory. It then loads `MnbSingleton` and checks the smoothed probability of a word
 * containing an ampersand in each category.
 */
package com.dorsadex.nlp.uima.fe.tfidf;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class MnbSingletonTest {

    @Test
    public void wordWithAmpersandKeepsItsCountInEveryCategory() throws Exception {
        File root = new File("email");
        File preprocess = new File(root, "mnb/all/train/preprocess");
        try {
            // Each row gives a category name, then its count for "AT&T", then its count for
            // "sale".
            for (String[] category : new String[][]{{"a", "3", "1"}, {"b", "1", "3"}}) {
                File dir = new File(preprocess, category[0]);
                FileUtils.writeStringToFile(new File(dir, "vocab.txt"),
                        "AT&T\t" + category[1] + "\nsale\t" + category[2] + "\n", StandardCharsets.UTF_8);
                FileUtils.writeStringToFile(new File(dir, "counts.dat"), "NUM DOCUMENTS\t1\n", StandardCharsets.UTF_8);
            }
            MnbSingleton mnb = MnbSingleton.getInstance();
            // The word is looked up with its ampersand written as "&amp;", which is the key the
            // assertions expect the loader to store it under.
            Map<Integer, Double> probabilities = mnb.getCondProd().get("AT&amp;T");
            for (int c = 0; c < 2; c++) {
                // Laplace smoothing over two words: (3 + 1) / 6 in "a", (1 + 1) / 6 in "b"
                double expected = "a".equals(mnb.getCategoryNames()[c]) ? 4.0 / 6 : 2.0 / 6;
                assertEquals(mnb.getCategoryNames()[c], expected, probabilities.get(c), 1e-9);
            }
        } finally {
            // The files are written under the working directory, so the whole tree is removed even
            // when an assertion fails.
            FileUtils.deleteDirectory(root);
        }
    }
}
