package com.dorsadex.nlp.uima.feature.normalize;

import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeature;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstanceToInstanceConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;

/**
 * A util class for processing unified features normalization
 */
public class FeatureNormalizationUtil {

    /**
     * Returns NormalizationData,
     * builds it from the input file
     * (supports both directories and instance list files)
     *
     * @param inputPath - input file name to process
     * @return converted result
     * @throws IOException on read errors
     */
    public static NormalizationData buildFeatureNormalizationInfo(String inputPath) throws IOException {
        // One instance collects min and max across all input files together.
        NormalizationData result = new NormalizationData();

        UnifiedInstanceToInstanceConverter converter = new UnifiedInstanceToInstanceConverter();

        final File input = new File(inputPath);
        Collection<File> inputFiles = listInputFiles(input);

        for (final File file : inputFiles) {
            try (BufferedReader reader = Files.newBufferedReader(file.toPath())) {
                String line = reader.readLine();
                while (line != null) {
                    // Lines the converter cannot parse are skipped without error.
                    final Optional<Instance<String>> parsedInstance = converter.convert(line);

                    if (parsedInstance.isPresent()) {
                        Instance<String> instance = parsedInstance.get();

                        instance.getFeatures().stream()
                                .filter(f -> f instanceof UnifiedFeature)
                                .forEach(feature -> {
                                    UnifiedFeature unifiedFeature = (UnifiedFeature) feature;
                                    result.addValue(unifiedFeature.getExtractorCode(), unifiedFeature.getValue());
                                });
                    }
                    line = reader.readLine();
                }
            }
        }

        return result;
    }

    /**
     * Lists the visible files of the input directory,
     * or the files named line by line in the input file
     *
     * @param input - specified input File (directory or metafile)
     * @return collection of files to process further
     * @throws IOException on processed files filtering
     */
    private static Collection<File> listInputFiles(File input) throws IOException {
        final Collection<File> inputFiles;
        if (input.isDirectory()) {
            // FalseFileFilter stops recursion, so only visible files directly inside the directory
            // are read and subdirectories are ignored.
            inputFiles = FileUtils.listFiles(input, HiddenFileFilter.VISIBLE, FalseFileFilter.INSTANCE);
        } else {
            // Each line is taken as a path. Relative paths resolve against the working directory,
            // not the list file's directory. readLines here uses the platform default charset.
            inputFiles = FileUtils.readLines(input).stream()
                    .map(File::new)
                    .collect(Collectors.toList());
        }
        return inputFiles;
    }

}
