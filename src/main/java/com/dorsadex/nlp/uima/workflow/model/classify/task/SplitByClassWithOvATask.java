/*
 * Writes one-vs-all splits: for each category, a "Yes" folder lists that category's files and a
 * "No" folder lists the files of every other category, each as a setByCategory.txt file.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.task;

import com.google.common.collect.Multimap;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class SplitByClassWithOvATask extends SplitByClassTask {

    public static final String POSITIVE_CLASS_PREFIX = "Yes/";
    public static final String NEGATIVE_CLASS_PREFIX = "No/";

    @Override
    protected void writeFilesGroupedByClass(Multimap<String, String> balancedFiles) {
        for (String category : balancedFiles.keySet()) {
            // The category is appended to outputBaseFolder by string concatenation with no
            // separator added, and the prefix is resolved as a child of the resulting path.
            File positiveFolder = new File(outputBaseFolder + category, POSITIVE_CLASS_PREFIX);
            Collection<String> positiveFiles = balancedFiles.get(category);
            writeSetByCategoryFile(positiveFolder, positiveFiles);

            File negativeFolder = new File(outputBaseFolder + category, NEGATIVE_CLASS_PREFIX);
            // Collected into a set, so a file listed under several other categories appears once.
            // For example, categories A {f1, f2} and B {f3} give A/No = {f3} and B/No = {f1, f2}.
            Set<String> negativeFiles = balancedFiles.entries().stream()
                    .filter(e -> !category.equals(e.getKey()))
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toSet());
            writeSetByCategoryFile(negativeFolder, negativeFiles);
        }
    }

    @Override
    protected void writeSetByCategoryFile(File targetFolder, Collection<String> files) {
        // mkdirs creates any missing parents. The files are written one per line in UTF-8, and an
        // IOException is rethrown as SdkException.
        targetFolder.mkdirs();
        File setFile = new File(targetFolder, "setByCategory.txt");
        try {
            FileUtils.writeLines(setFile, "UTF-8", files);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    public static class Builder extends SplitByClassTask.Builder<SplitByClassWithOvATask> {
        @Override
        protected Class<SplitByClassWithOvATask> getTaskClass() {
            return SplitByClassWithOvATask.class;
        }
    }
}
