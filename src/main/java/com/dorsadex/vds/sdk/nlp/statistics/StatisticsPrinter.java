package com.dorsadex.vds.sdk.nlp.statistics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Static helpers that write statistics rows to a CSV file, one row per call.
 */
public class StatisticsPrinter {

    private StatisticsPrinter() {
        // static utility class
    }

    /**
     * Prints provided list of statistics into the file as a single row, with columns for every tag.
     *
     * @param target     the file to print to
     * @param recordName name of currently processed record
     * @param results    results of statistics calculation
     */
    public static void print(File target, String recordName, List<TagStatistics> results) {
        // Seven columns per tag after file_name; this order must match the record built below.
        List<String> header = new ArrayList<>();
        header.add("file_name");
        results.stream().map(TagStatistics::getTag).forEach(tag -> {
            header.add(tag + "_gold");
            header.add(tag + "_extracted");
            header.add(tag + "_post_processed");
            header.add(tag + "_model_score");
            header.add(tag + "_final_score");
            header.add(tag + "_error_type");
            header.add(tag + "_reason");
        });

        // A header is written only when the file is missing or empty; appended rows are not
        // checked against the existing header, so callers must keep tag order stable.
        Pair<CSVFormat, StandardOpenOption> pair = detectFormatAndOpenOptions(target, header);
        try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8, pair.getRight()), pair.getLeft())) {
            List<String> record = new ArrayList<>();
            record.add(recordName);
            for (TagStatistics result : results) {
                record.add(result.getGoldValue());
                record.add(result.getExtractedValue());
                record.add(result.getPostProcessedValue());
                record.add(Objects.toString(result.getModelScore(), ""));
                record.add(Objects.toString(result.getFinalScore(), ""));
                // Type and reason must be set or this throws NullPointerException;
                // calculateStatistics always sets both.
                record.add(result.getType().name());
                record.add(result.getReason().name());
            }
            printer.printRecord(record);
        } catch (Exception e) {
            // Checked I/O failures are rethrown unchecked; try-with-resources still closes the
            // writer.
            throw new RuntimeException(e);
        }
    }

    /**
     * Prints provided statistics record into the statistics file.
     *
     * @param target the file to print to
     * @param record new row to be appended to the file
     */
    public static void print(File target, List<String> header, List<String> record) {
        Pair<CSVFormat, StandardOpenOption> pair = detectFormatAndOpenOptions(target, header);
        try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8, pair.getRight()), pair.getLeft())) {
            printer.printRecord(record);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A non-empty file is appended to without a header; otherwise the file is created, or filled
     * from the start, with the header when one is given.
     */
    protected static Pair<CSVFormat, StandardOpenOption> detectFormatAndOpenOptions(File file, List<String> header) {
        CSVFormat format;
        StandardOpenOption openOption;
        if (isFileAvailable(file)) {
            // append existing file
            format = CSVFormat.RFC4180;
            openOption = StandardOpenOption.APPEND;
        } else {
            // create new one, or fill an existing empty file
            if (header != null && !header.isEmpty()) {
                format = CSVFormat.RFC4180.withHeader(header.toArray(new String[header.size()]));
            } else {
                format = CSVFormat.RFC4180;
            }
            // CREATE without TRUNCATE_EXISTING is enough because the file here is either absent or
            // zero-length.
            openOption = StandardOpenOption.CREATE;
        }
        return Pair.of(format, openOption);
    }

    /**
     * A zero-length file counts as unavailable so it still receives a header.
     */
    private static boolean isFileAvailable(File file) {
        return file.exists() && file.length() != 0;
    }
}
