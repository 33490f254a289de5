/*
 * Splits a list of file names into a requested number of sub-samples. It either draws names with
 * replacement for bag-of-little-bootstraps sub-samples, or deals them into near-equal groups, in
 * list order or at random. Random draws use a Random seeded from RandomSeed.
 */
package com.dorsadex.nlp.uima.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.dorsadex.nlp.uima.util.random.RandomSeed;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class SubSampleUtils {

    private SubSampleUtils() {
    }

    // Bag of little bootstraps
    public static List<List<String>> selectBlbSubSamples(List<String> fileNames, int subSampleCount) {
        int subSampleSize = getSubSampleSize(fileNames.size());
        // When sub-samples of the computed size could cover the whole list, the method falls back
        // to round-robin groups. For example, 100 names give a sub-sample size of 100, so any
        // count of 1 or more takes this branch.
        if (fileNames.size() <= subSampleSize * subSampleCount) {
            return selectEqualSubSamples(fileNames, subSampleCount);
        }

        List<List<String>> subSamples = Lists.newArrayListWithExpectedSize(subSampleCount);

        // The method shuffles and later shrinks the caller's list, so that list must be mutable
        // and is changed on return.
        Collections.shuffle(fileNames);

        Random random = new Random(RandomSeed.get());

        for (int i = 0; i < subSampleCount; i++) {
            Set<String> subSample = Sets.newLinkedHashSetWithExpectedSize(subSampleSize);

            for (int j = 0; j < subSampleSize; j++) {
                // Draws are made with replacement, and the set drops repeats, so a sub-sample
                // holds at most subSampleSize names: at most 89 for 1000 names.
                subSample.add(fileNames.get(random.nextInt(fileNames.size())));
            }

            subSamples.add(Lists.newArrayList(subSample));
            // Removing the chosen names keeps later sub-samples disjoint from earlier ones.
            fileNames.removeAll(subSample);
        }

        return subSamples;
    }

    public static List<List<String>> selectEqualSubSamples(List<String> fileNames, int subSampleCount) {
        List<List<String>> subSamples = Lists.newArrayListWithExpectedSize(subSampleCount);

        int subSampleSize = (int) Math.ceil((double) fileNames.size() / subSampleCount);

        for (int i = 0; i < subSampleCount; i++) {
            subSamples.add(Lists.newArrayListWithExpectedSize(subSampleSize));
        }

        int subSampleIndex = 0;
        for (String fileName : fileNames) {
            // Names are dealt round-robin: 10 names into 3 groups give sizes 4, 3 and 3.
            if (subSampleIndex == subSampleCount) {
                subSampleIndex = 0;
            }

            subSamples.get(subSampleIndex++).add(fileName);
        }

        return subSamples;
    }

    public static List<List<String>> selectRandomEqualSubSamples(List<String> fileNames, int subSampleCount) {
        List<List<String>> subSamples = Lists.newArrayListWithExpectedSize(subSampleCount);

        int subSampleSize = (int) Math.ceil((double) fileNames.size() / subSampleCount);

        for (int i = 0; i < subSampleCount; i++) {
            subSamples.add(Lists.newArrayListWithExpectedSize(subSampleSize));
        }

        Random random = new Random(RandomSeed.get());

        int subSampleIndex;
        for (String fileName : fileNames) {
            do {
                subSampleIndex = random.nextInt(subSampleCount);
            } while (subSamples.get(subSampleIndex).size() >= subSampleSize);

            subSamples.get(subSampleIndex).add(fileName);
        }

        return subSamples;
    }

    // Sub-sample size is sampleSize ^ alpha, with alpha shrinking as the sample grows
    public static int getSubSampleSize(int sampleSize) {
        double alpha;

        // For example, 100 gives 100, 500 gives floor(500^0.7) = 77, and 1000 gives
        // floor(1000^0.65) = 89.
        if (sampleSize <= 100) {
            alpha = 1.0;
        } else if (sampleSize <= 500) {
            alpha = 0.7;
        } else if (sampleSize <= 1000) {
            alpha = 0.65;
        } else if (sampleSize <= 10000) {
            alpha = 0.6;
        } else {
            alpha = 0.5;
        }

        return (int) Math.floor(Math.pow(sampleSize, alpha));
    }


}
