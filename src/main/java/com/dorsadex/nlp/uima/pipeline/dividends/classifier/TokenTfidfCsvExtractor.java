/*
 * Reads tab-separated term count files and merges them into one insertion-ordered multiset plus a
 * summed document count. Each file has a header line whose second field is a document count, then
 * one term and its count per line. Instances are built only through load.
 */
package com.dorsadex.nlp.uima.pipeline.dividends.classifier;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.LinkedHashMultiset;
import com.google.common.collect.Multiset;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

public class TokenTfidfCsvExtractor {

    private int documentCount;
    private Multiset<String> data;

    private TokenTfidfCsvExtractor(Multiset<String> data, int documentCount) {
        this.documentCount = documentCount;
        this.data = data;
    }

    public int getDocumentCount() {
        return documentCount;
    }

    public Multiset<String> getData() {
        return data;
    }

    /**
     * The distinct terms of the loaded files, in first-seen order.
     */
    public Set<String> getElements() {
        return data.elementSet();
    }

    /**
     * Counts for a term seen in several files add up: a line "a\t2" in one file and "a\t3" in
     * another give a count of 5.
     */
    public static TokenTfidfCsvExtractor load(File... dataFiles) throws IOException {
        Multiset<String> data = LinkedHashMultiset.create();
        int documentCount = 0;
        for (File dataFile : dataFiles) {
            try (BufferedReader reader = Files.newReader(dataFile, Charsets.UTF_8)) {
                // Each file must have this header line; its first field is skipped, and a second
                // field, if present, is added to the document count.
                String line = reader.readLine();
                Iterator<String> split = Splitter.on("\t").split(line).iterator();
                if(split.hasNext()) split.next(); // skip document header
                if(split.hasNext())
                    documentCount += Integer.parseInt(split.next());
                while((line = reader.readLine()) != null) {
                    split = Splitter.on("\t").split(line).iterator();
                    String token = null;
                    int count = 0;
                    if(split.hasNext()) token = split.next();
                    // A line without a count field adds zero occurrences and so leaves the
                    // multiset unchanged; counts must parse as non-negative integers.
                    if(split.hasNext()) count = Integer.parseInt(split.next());
                    data.add(token, count);
                }
            }
        }
        return new TokenTfidfCsvExtractor(data, documentCount);
    }

}
