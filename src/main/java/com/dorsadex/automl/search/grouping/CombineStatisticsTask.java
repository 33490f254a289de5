/*
 * Merges per-sub-model accuracy/rate charts into one combined chart for each of two statistics
 * kinds, final and raw. execute reads each group id's accuracy-rate-chart.csv through readRates
 * and pools the rows into two sorted multimaps held as fields. It then calls writeRates once per
 * kind, which writes one row per distinct accuracy with the mean of its rates. I/O and parse
 * failures surface as SdkException, and the nested Descriptor sets the output path and id list
 * that the task reads.
 */
package com.dorsadex.automl.search.grouping;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

public class CombineStatisticsTask extends BaseTask {
    public static final String PARAMETER_OUTPUT_PATH = "outputPath";
    public static final String PARAMETER_GROUP_IDS = "groupModelIds";
    private static final String[] ACCURACY_RATE_HEADERS = {"ACCURACY", "RATE"};
    private static final String ACCURACY_RATE_FILE_NAME = "accuracy-rate-chart.csv";
    private static final String ACCURACY_RATE_FINAL_PATH = "statistics/final";
    private static final String ACCURACY_RATE_RAW_PARH = "statistics/raw";
    private static final String OUTPUT_FOLDER_NAME = "output";

    @Parameter(PARAMETER_OUTPUT_PATH)
    private String outputPath;
    @Parameter(PARAMETER_GROUP_IDS)
    private List<String> groupModelIds;

    /**
     * Tree keys keep accuracies in ascending order, and linked-list values keep every rate,
     * including duplicates from different sub-models, in insertion order. Both fields gather rows
     * from all ids before anything is written.
     */
    Multimap<Double, Double> rawRates = MultimapBuilder.treeKeys().linkedListValues().build();
    Multimap<Double, Double> finalRates = MultimapBuilder.treeKeys().linkedListValues().build();

    public void execute() {
        // An empty id list leaves both maps empty, so only header rows are written.
        groupModelIds.forEach(id -> {
            // Rates for each id come from <outputPath>/<id>/output/statistics/final and .../raw. A
            // missing file for any id aborts the whole task through readRates.
            Path modelPath = Paths.get(outputPath).resolve(id);
            Path finalRatePath = modelPath.resolve(OUTPUT_FOLDER_NAME).resolve(ACCURACY_RATE_FINAL_PATH);
            Path rawRatePath = modelPath.resolve(OUTPUT_FOLDER_NAME).resolve(ACCURACY_RATE_RAW_PARH);

            finalRates.putAll(readRates(finalRatePath));
            rawRates.putAll(readRates(rawRatePath));
        });

        // Combined files go to <outputPath>/statistics/final and /raw, next to the per-id folders.
        writeRates(finalRates, Paths.get(outputPath).resolve(ACCURACY_RATE_FINAL_PATH));
        writeRates(rawRates, Paths.get(outputPath).resolve(ACCURACY_RATE_RAW_PARH));
    }

    private void writeRates(Multimap<Double, Double> rateCollection, Path path) {
        // createDirectories also builds any missing parents, and a failure is rethrown as
        // SdkException.
        if (!path.toFile().exists()) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                throw new SdkException(e);
            }
        }
        // The ACCURACY,RATE header row is emitted when the printer is created, and the default
        // writer options replace an existing file.
        try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(path.resolve(ACCURACY_RATE_FILE_NAME)), CSVFormat.DEFAULT.withHeader((ACCURACY_RATE_HEADERS)))) {
            // one row per accuracy value, with the rates of all sub-models averaged
            for (Map.Entry<Double, Collection<Double>> point : rateCollection.asMap().entrySet()) {
                // Example: two sub-models both report accuracy 0.9, with rates 0.2 and 0.4, so the
                // entry 0.9 -> [0.2, 0.4] averages to 0.3. Guava's asMap view holds no empty
                // collections, so the 0.0 fallback is not reached.
                double average = point.getValue().stream().mapToDouble(Double::valueOf).average().orElse(0.0);
                // Keys are grouped by exact double value before rounding. The accuracy prints with
                // three decimals and the rate with sixteen, so the example above becomes 0.900 and
                // 0.3000000000000000.
                printer.printRecord(String.format("%.3f", point.getKey()), String.format("%.16f", average));
            }
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    public Multimap<Double, Double> readRates(Path path) {
        Multimap<Double, Double> rates = MultimapBuilder.treeKeys().linkedListValues().build();
        // An empty header array makes the parser take column names from the file's first record,
        // and withSkipHeaderRecord keeps that record out of the loop. Columns are then found by
        // name, so their order in the file does not matter.
        try (CSVParser parser = new CSVParser(Files.newBufferedReader(path.resolve(ACCURACY_RATE_FILE_NAME)), CSVFormat.DEFAULT
                .withHeader(new String[0]).withSkipHeaderRecord())) {
            for (CSVRecord csvRecord : parser) {
                // Both cells must parse as doubles. A missing column or non-numeric text throws,
                // and the catch below turns it into SdkException.
                rates.put(Double.valueOf(csvRecord.get(ACCURACY_RATE_HEADERS[0])), Double.valueOf(csvRecord.get(ACCURACY_RATE_HEADERS[1])));
            }
        } catch (Exception e) {
            throw new SdkException(e);
        }
        return rates;
    }

    public static class Descriptor extends TaskDescriptor<CombineStatisticsTask> {

        public Descriptor() {
            super(CombineStatisticsTask.class);
        }

        @Override
        public Descriptor parameter(String name, Object value) {
            // Narrows the inherited return type so chained builder calls stay typed as this
            // Descriptor.
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor outputPath(String output) {
            return parameter(PARAMETER_OUTPUT_PATH, output);
        }

        public Descriptor groupModelIds(List<String> ids) {
            return parameter(PARAMETER_GROUP_IDS, ids);
        }

    }
}
