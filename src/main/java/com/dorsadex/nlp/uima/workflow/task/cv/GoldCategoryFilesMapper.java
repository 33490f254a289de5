/*
 * Groups document files by the gold class value found in their text at a given gold index.
 * map(String) lists the visible files of a folder, in an order that depends on the optional seed,
 * and hands them to map(Collection). map(Collection) reads each file as UTF-8, extracts its gold
 * value and adds the file's absolute path under that value. Files for which reading or extraction
 * fails are skipped.
 */
package com.dorsadex.nlp.uima.workflow.task.cv;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.docparser.ClassificationGoldValueExtractor;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoldCategoryFilesMapper {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final int goldIndex;
    private final ClassificationGoldValueExtractor goldValueExtractor;
    /**
     * Passed to the file listing in map(String); may be null.
     */
    private final Long seed;

    public GoldCategoryFilesMapper(int goldIndex, Long seed) {
        goldValueExtractor = new ClassificationGoldValueExtractor();
        this.goldIndex = goldIndex;
        this.seed = seed;
    }

    /**
     * The gold column as the workflow passes it, e.g. "1", with the files listed unshuffled.
     */
    public GoldCategoryFilesMapper(String goldColumn) {
        // parseInt throws NumberFormatException when the column is not numeric.
        this(Integer.parseInt(goldColumn), null);
    }

    public ListMultimap<String, String> map(String inputFolder) {
        AutoMlFileUtils.FileAndDirIOFilters fileAndDirIOFilters = AutoMlFileUtils.FileAndDirIOFilters.fileAndDirFilters(
                HiddenFileFilter.VISIBLE, HiddenFileFilter.VISIBLE);
        Collection<File> files = AutoMlFileUtils.listFiles(new File(inputFolder), fileAndDirIOFilters, seed);
        return map(files);
    }

    public ListMultimap<String, String> map(Collection<File> files) {
        // ArrayListMultimap keeps each class's paths in the order the files are given, and keeps a
        // path twice if the collection holds it twice.
        ListMultimap<String, String> result = ArrayListMultimap.create();
        for (File file : files) {
            try {
                String goldClass = getGoldClass(file);
                result.put(goldClass, file.getAbsolutePath());
            }
            //only docs with gold data will be added to training set
            catch (Exception e) {
                // Any exception from reading or extraction, including the SdkException that wraps
                // an IOException, is only logged, and the file is left out of the result.
                logger.info("Skipping file from training set because of there is no gold value in it: {}", file.getAbsolutePath());
            }
        }

        return result;
    }


    private String getGoldClass(File file) {
        String documentText = readDocumentText(file);
        return goldValueExtractor.getGoldValue(documentText, goldIndex);
    }

    private String readDocumentText(File file) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }
}
