/*
 * Splits a list of string identifiers into subsamples. One way draws random subsamples of a size
 * from getSubSampleSize, which shrinks relative to the data as the list grows. The others divide
 * the list into near-equal groups, either round-robin or by seeded random placement.
 */
package com.dorsadex.nlp.uima.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class SubSampleUtils {

    private SubSampleUtils() {
    }

    /**
     * Mutates the caller's list: it is shuffled and drawn items are removed. Draws are with
     * replacement, so a subsample can hold fewer than subSampleSize distinct items. With 1000
     * objects the size is 89, so 5 subsamples take the random path because 445 < 1000.
     */
    public static List<List<String>> selectBlbSubSamples(List<String> objects, int subSampleNumber, Long seed) {
        int subSampleSize = getSubSampleSize(objects.size());

        // When the list cannot supply subSampleNumber full samples, it is split round-robin
        // instead.
        if (objects.size() <= subSampleSize * subSampleNumber) {
            return selectEqualSubSamples(objects, subSampleNumber);
        }

        List<List<String>> subSamples = Lists.newArrayListWithExpectedSize(subSampleNumber);

        Random random = seed != null ? new Random(seed) : new Random();
        Collections.shuffle(objects, random);
        for (int i = 0; i < subSampleNumber; i++) {
            Set<String> current = Sets.newLinkedHashSetWithExpectedSize(subSampleSize);
            for (int draw = 0; draw < subSampleSize; draw++) {
                String obj = objects.get(random.nextInt(objects.size()));
                current.add(obj);
            }
            subSamples.add(Lists.newArrayList(current));
            // Removing drawn items keeps subsamples disjoint; later draws come only from what
            // remains.
            objects.removeAll(current);
        }
        return subSamples;
    }

    public static List<List<String>> selectEqualSubSamples(List<String> objects, int subSampleNumber) {
        List<List<String>> subSamples = Lists.newArrayListWithExpectedSize(subSampleNumber);
        // The ceiling is only a capacity hint. 10 objects in 3 groups gives capacity 4, and
        // round-robin fills them 4, 3, 3.
        int subSampleSize = (int) Math.ceil((double) objects.size() / subSampleNumber);

        for (int i = 0; i <  subSampleNumber; i++) {
            subSamples.add(Lists.newArrayListWithExpectedSize(subSampleSize));
        }

        int counter = 0;
        for (String obj : objects) {
            if (counter == subSampleNumber) {
                counter = 0;
            }
            subSamples.get(counter).add(obj);
            counter++;
        }

        return subSamples;
    }

    public static List<List<String>> selectRandomEqualSubSamples(List<String> objects, int subSampleNumber, long seed) {
        List<List<String>> subSamples = Lists.newArrayListWithExpectedSize(subSampleNumber);
        int subSampleSize = (int) Math.ceil((double) objects.size() / subSampleNumber);

        for (int i = 0; i < subSampleNumber; i++) {
            subSamples.add(Lists.newArrayListWithExpectedSize(subSampleSize));
        }

        Random random = new Random(seed);
        for (String obj : objects) {
            int index;
            do {
                // Retries until a group below the ceiling is found. Capacity times groups is at
                // least the list size, so a free group always exists. For 10 over 3 there are 12
                // slots.
                index = random.nextInt(subSampleNumber);
            } while (subSamples.get(index).size() >= subSampleSize);
            subSamples.get(index).add(obj);
        }

        return subSamples;
    }

    public static int getSubSampleSize(int data) {
        double power;
        if (data <= 100) {
            power = 1;
        } else if (data <= 500) {
            power = 0.7;
        } else if (data <= 1_000) {
            power = 0.65;
        } else if (data <= 10_000) {
            power = 0.6;
        } else {
            power = 0.5;
        }
        // For example, 100 gives 100, 200 gives floor(200^0.7) = 40, and 20000 gives
        // floor(sqrt(20000)) = 141.
        return (int) Math.floor(Math.pow(data, power));
    }
}
