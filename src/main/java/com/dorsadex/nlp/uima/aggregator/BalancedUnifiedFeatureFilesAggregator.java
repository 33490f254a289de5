/*
 * Reorders the feature files before aggregation so that categories alternate. Split categories
 * come from the subdirectories of splitDir, each holding a setByCategory.txt list of file names.
 * The files are then emitted round-robin, one per category per pass, and matched by their restored
 * original name.
 */
package com.dorsadex.nlp.uima.aggregator;

import com.dorsadex.nlp.uima.api.aggregator.UnifiedFeatureFilesAggregator;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.uima.fit.descriptor.ConfigurationParameter;

public class BalancedUnifiedFeatureFilesAggregator extends UnifiedFeatureFilesAggregator {

    public static final String PARAM_SPLIT_DIR = "splitDir";

    @ConfigurationParameter(name = PARAM_SPLIT_DIR, mandatory = true, description = "split dir")
    protected String splitDir;

    @Override
    protected Collection<File> changeFeatureFilesOrder(Collection<File> featureFiles) {

        // Keys each file by its restored original name. Two files that restore to the same name
        // make toMap throw IllegalStateException.
        Map<String, File> collect = featureFiles.stream().collect(Collectors.toMap(
                featureFile -> FeatureFileUtils.restoreOriginalFileName(featureFile.getName()),
                Function.identity()));

        Map<String, List<String>> splitCategories = loadSplitCategories();

        // Category order comes from the HashMap built in loadSplitCategories and is not sorted.
        List<Iterator<String>> iterators = splitCategories.values().stream()
                .map(List::iterator)
                .collect(Collectors.toList());

        Collection<File> result = new ArrayList<>();

        boolean changed;

        // take one file from each category in turn until all categories are exhausted
        do {
            changed = false;

            // For categories A [a1, a2, a3] and B [b1], in that map order, the passes yield a1 b1,
            // then a2, then a3. A fourth pass finds every iterator empty and ends the loop.
            for (Iterator<String> pathIterator : iterators) {
                if (pathIterator.hasNext()) {
                    final String fileName = pathIterator.next();
                    // A listed name matches any key that starts with it, and findAny picks one of
                    // the matches. With no match nothing is added, but the pass still counts as
                    // changed. Files that no listed name matches are left out of the result.
                    collect.keySet().stream()
                            .filter(name -> name.startsWith(fileName))
                            .findAny()
                            .ifPresent(name -> result.add(collect.get(name)));

                    changed = true;
                }
            }

        } while (changed);

        return result;
    }

    private Map<String, List<String>> loadSplitCategories() {
        try (Stream<Path> paths = Files.list(Paths.get(splitDir))) {
            // Plain files in splitDir are ignored. A directory without setByCategory.txt fails the
            // whole load.
            return paths
                    .filter(Files::isDirectory)
                    .collect(Collectors.toMap(this::directoryName, this::readCategoryFileNames));
        } catch (Exception e) {
            final String errorMessage = "Error on getting category files map: ";
            getLogger().error(errorMessage, e);
            throw new SdkException(e);
        }
    }

    private String directoryName(Path path) {
        return path.getFileName().toString();
    }


    private List<String> readCategoryFileNames(Path path) {
        try (Stream<String> lines = Files.lines(path.resolve("setByCategory.txt"))) {
            // Only the final path component of each listed line is kept, so lines may include
            // directories.
            return lines
                    .map(file -> Paths.get(file).getFileName().toString())
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    public static class Builder extends UnifiedFeatureFilesAggregator.Builder<BalancedUnifiedFeatureFilesAggregator> {
        public Builder() {
            super(BalancedUnifiedFeatureFilesAggregator.class);
        }

        public Builder splitDir(String splitDir) {
            return (Builder) addParam(PARAM_SPLIT_DIR, splitDir);
        }
    }

}
