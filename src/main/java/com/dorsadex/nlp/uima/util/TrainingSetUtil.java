package com.dorsadex.nlp.uima.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class for manipulation with documents sets.
 */
public class TrainingSetUtil {
    private static final String SUFFIX_JSON = ".json";
    private static final String SUFFIX_HTML = ".html";
    private static final String SUFFIX_XHTML = ".xhtml";
    private static final String DEFAULT_DOUBLE_FORMAT = "%.03f";
    public static final String TEXT_PARTS = "textParts";

    public static final Function<CSVRecord, String> DEFAULT_NAMING_STRATEGY = r -> r.getRecordNumber() + SUFFIX_HTML;

    private static final Logger logger = LoggerFactory.getLogger(TrainingSetUtil.class);

    private TrainingSetUtil() {
    }

    /**
     * Converts XHTML documents to JSON format.
     *
     * @param dir       folder containing XHTML files
     * @param outputDir folder to save converted files in
     */
    public static void xhtmlToJson(File dir, File outputDir) throws IOException {
        for (File file : dir.listFiles()) {
            String data = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            Map<String, List<String>> map = new HashMap<>();
            map.put(TEXT_PARTS, Collections.singletonList(data));
            String json = GsonUtils.GSON.toJson(map);
            FileUtils.writeStringToFile(new File(outputDir, file.getName().replace(SUFFIX_XHTML, SUFFIX_JSON)), json, StandardCharsets.UTF_8);
        }
    }

    /**
     * Converts JSON documents to XHTML format.
     *
     * @param inputDir  folder containing JSON files
     * @param outputDir folder to save converted files in
     * @throws IOException
     */
    public static void jsonToXhtml(File inputDir, File outputDir) throws IOException {
        for (File file : inputDir.listFiles()) {
            String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            Map<String, List<String>> map = GsonUtils.GSON.fromJson(json, new TypeToken<Map<String, List<String>>>() {
            }.getType());
            String text = map.get(TEXT_PARTS).get(0);
            FileUtils.writeStringToFile(new File(outputDir, file.getName() + SUFFIX_XHTML), text, StandardCharsets.UTF_8);
        }
    }

    /**
     * Converts CSV rows to JSON format.
     *
     * @param csvFile   file to be exported
     * @param outputDir folder to save converted files in
     * @param sourceCol name of CSV column containing the document text
     * @throws IOException
     */
    public static void csvToJson(File csvFile, File outputDir, String sourceCol) throws IOException {
        try (CSVParser parser = new CSVParser(Files.newBufferedReader(csvFile.toPath(), StandardCharsets.UTF_8),
                CSVFormat.RFC4180.withHeader().withSkipHeaderRecord())) {
            for (CSVRecord csvRecord : parser) {
                Map<String, List<String>> map = new HashMap<>();
                String text = csvRecord.toMap().get(sourceCol);
                map.put(TEXT_PARTS, Collections.singletonList(text));
                FileUtils.writeStringToFile(new File(outputDir, csvRecord.getRecordNumber() + SUFFIX_JSON), GsonUtils.GSON.toJson(map), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Converts CSV rows to JSON format.
     *
     * @param csvFile   file to be exported
     * @param outputDir folder to save converted files in
     * @param fileNameColumn column with original file names
     * @throws IOException
     */
    public static void csvToAttributeMapJson(File csvFile, File outputDir, String fileNameColumn) throws IOException {
        try (CSVParser parser = new CSVParser(Files.newBufferedReader(csvFile.toPath(), StandardCharsets.UTF_8),
                CSVFormat.RFC4180.withHeader().withSkipHeaderRecord())) {
            for (CSVRecord csvRecord : parser) {
                Map<String, String> map = csvRecord.toMap();
                String fileName = map.remove(fileNameColumn);
                FileUtils.writeStringToFile(new File(outputDir, fileName + SUFFIX_JSON), GsonUtils.GSON.toJson(map), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Converts CSV rows to XHTML format.
     *
     * @param csvFile   file to be exported
     * @param outputDir folder to save converted files in
     * @param sourceCol name of CSV column containing the document text
     * @throws IOException
     */
    public static void csvToXhtml(File csvFile, File outputDir, String sourceCol, UnaryOperator<String> modifier, Function<CSVRecord, String> namingStrategy) throws IOException {
        try (CSVParser parser = new CSVParser(Files.newBufferedReader(csvFile.toPath(), StandardCharsets.UTF_8),
                CSVFormat.RFC4180.withHeader().withSkipHeaderRecord())) {
            for (CSVRecord csvRecord : parser) {
                String text = csvRecord.get(sourceCol);
                text = modifier.apply(text);
                if (!text.isEmpty()) {
                    FileUtils.writeStringToFile(new File(outputDir, namingStrategy.apply(csvRecord)), text, StandardCharsets.UTF_8);
                }
            }
        }
    }

    /**
     * Splits records in CSV and saves extracted records to separate CSV files. By default, it extracts ALL fields in the incoming CSV.
     *
     * @param data        file to be exported
     * @param outputDir   folder to save converted files in
     * @param extractCols names of CSV columns to be extracted
     * @throws IOException
     */
    public static void csvToCsvRecords(File data, File outputDir, String... extractCols) throws IOException {
        splitCsvToRecords(data, outputDir, ".csv", extractCols);
    }

    /**
     * Splits records in CSV and saves extracted records to separate CSV files. By default, it extracts ALL fields in the incoming CSV.
     *
     * @param data        file to be exported
     * @param outputDir   folder to save converted files in
     * @param extension   the extension of file
     * @param extractCols names of CSV columns to be extracted
     * @throws IOException
     */
    public static void splitCsvToRecords(File data, File outputDir, String extension, String... extractCols) throws IOException {
        try (CSVParser parser = new CSVParser(Files.newBufferedReader(data.toPath(), StandardCharsets.UTF_8),
                CSVFormat.RFC4180.withHeader().withSkipHeaderRecord())) {
            String[] cols = ArrayUtils.isEmpty(extractCols) ? parser.getHeaderMap().keySet().toArray(new String[0]) : extractCols;
            for (CSVRecord csvRecord : parser) {
                List<String> values = Arrays.stream(cols).map(csvRecord::get).collect(Collectors.toList());
                File file = new File(outputDir, data.getName() + "-" + csvRecord.getRecordNumber() + extension);
                try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8), CSVFormat.RFC4180.withSkipHeaderRecord())) {
                    printer.printRecord(values);
                }
            }
        }
    }

    /**
     * Filter CSV columns.
     *
     * @param data        file to be exported
     * @param outputFile  filtered file to write
     * @param extractCols names of CSV columns to be extracted
     * @throws IOException
     */
    public static void filterCsv(File data, File outputFile, String... extractCols) throws IOException {
        FileUtils.touch(outputFile);
        try (CSVParser parser = new CSVParser(Files.newBufferedReader(data.toPath(), StandardCharsets.UTF_8),
                CSVFormat.RFC4180.withHeader().withSkipHeaderRecord());
             CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(outputFile.toPath(), StandardCharsets.UTF_8),
                     CSVFormat.RFC4180.withHeader(extractCols))
        ) {
            for (CSVRecord csvRecord : parser) {
                List<String> values = Arrays.stream(extractCols).map(csvRecord::get).collect(Collectors.toList());
                printer.printRecord(values);
            }
        }
    }

    /**
     * Filter XHTML documents based on existence of a certain tag.
     *
     * @param inputDir  the input folder
     * @param outputDir the output folder
     * @param tag       the tag
     * @throws IOException
     */
    public static void filterXhtml(File inputDir, File outputDir, String tag) throws IOException {
        Pattern pattern = Pattern.compile("<" + tag + ".*?extraction-tag.*?>", Pattern.DOTALL);
        for (File file : inputDir.listFiles()) {
            String xhtml = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            Matcher matcher = pattern.matcher(xhtml);
            if (matcher.find()) {
                FileUtils.copyFileToDirectory(file, outputDir);
            }
        }
    }

    /**
     * Filter JSON documents based on existence of a certain tag.
     *
     * @param inputDir  the input folder
     * @param outputDir the output folder
     * @param tag       the tag
     * @throws IOException
     */
    public static void filterJson(File inputDir, File outputDir, String tag) throws IOException {
        Pattern pattern = Pattern.compile("<" + tag + ".*?extraction-tag.*?>", Pattern.DOTALL);
        for (File file : inputDir.listFiles()) {
            String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            json = json.replace("\\u003c", "<").replace("\\u003e", ">");
            Matcher matcher = pattern.matcher(json);
            if (matcher.find()) {
                FileUtils.copyFileToDirectory(file, outputDir);
            }
        }
    }

    /**
     * Builds dataset (training and test XHTML documents) using the given csv of given column and output folder.
     * Uses the default naming strategy to name newly built documents.
     *
     * @param csvFile   file to be exported
     * @param outputDir folder to save converted files in
     * @param sourceCol name of CSV column containing the document text
     * @throws IOException
     */
    public static void buildDataSetFromCsv(File csvFile, File outputDir, String sourceCol) throws IOException {
        buildDataSetFromCsv(csvFile, outputDir, sourceCol, DEFAULT_NAMING_STRATEGY);
    }

    /**
     * Builds dataset (training and test XHTML documents) using the given csv of given column and output folder.
     * Uses the given naming strategy to name newly built documents.
     *
     * @param csvFile   file to be exported
     * @param outputDir folder to save converted files in
     * @param sourceCol name of CSV column containing the document text
     * @throws IOException
     */
    public static void buildDataSetFromCsv(File csvFile, File outputDir, String sourceCol, Function<CSVRecord, String> namingStrategy) throws IOException {
        String header = "<link href=\"https://s3.amazonaws.com/public.crowdcontrol/ocr/ocr-xml-viewer-0.3-scale-to-width.css\" rel=\"stylesheet\" type=\"text/css\"/>\n" +
                "\t        <script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.8.3/jquery.min.js\" type=\"text/javascript\"></script>\n" +
                "\t        <script src=\"https://s3.amazonaws.com/public.crowdcontrol/ocr/ocr-xml-viewer-0.3-scale-to-width.js\"></script>\n" +
                "\t\n" +
                "\t        <script>\n" +
                "\t            $(document).ready(function() {\n" +
                "\t                generate($('body'), 1.8);\n" +
                "\t            });\n" +
                "\t        </script>";
        TrainingSetUtil.csvToXhtml(
                csvFile,
                outputDir,
                sourceCol,
                coincision -> coincision.replaceAll("(<document[^>]*>)", "$1" + Matcher.quoteReplacement(header)),
                namingStrategy
        );
        TrainingSetUtil.trainTestSplit(outputDir, 0.3, 123);
    }


    public static void buildTableDataSetFromCsv(File csvFile, File outputDir, String sourceCol, Function<CSVRecord, String> namingStrategy) throws IOException {

        String header = "<link href=\"https://s3.amazonaws.com/public.crowdcontrol/ocr/ocr-xml-viewer-0.3-scale-to-width.css\" rel=\"stylesheet\" type=\"text/css\"/>\n" +
                "\t        <script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.8.3/jquery.min.js\" type=\"text/javascript\"></script>\n" +
                "\t        <script src=\"https://s3.amazonaws.com/public.crowdcontrol/ocr/ocr-xml-viewer-0.3-scale-to-width.js\"></script>\n" +
                "\t\n" +
                "\t        <script>\n" +
                "\t            $(document).ready(function() {\n" +
                "\t                generate($('body'), 1.8);\n" +
                "\t            });\n" +
                "\t        </script>" +
                "<style>\n" +
                "org1 {background-color: red;}\n" +
                "org2 {background-color: blue;}\n" +
                "person1 {background-color: yellow;}\n" +
                "person2 {background-color: green;}\n" +
                "location1 {background-color: purple;}\n" +
                "location2 {background-color: pink;}\n" +
                "vessel1 {background-color: gold;}\n" +
                "</style>";
        csvToXhtml(
                csvFile,
                outputDir,
                sourceCol,
                remaining -> {
                    String tagSelectorPatternString = "<[^>]*?data-value=\"[^\"]*\"[^>]*?>";
                    String backtagSelectorPatternString = "</[^>]*?>";
                    Pattern tagSelectorPattern = Pattern.compile(tagSelectorPatternString);
                    Pattern backtagSelectorPattern = Pattern.compile(backtagSelectorPatternString);
                    Matcher tagSelectorMatcher;
                    Matcher backtagSelectorMatcher;
                    String corrected = "";
                    int tagOrder = 1;
                    while ((tagSelectorMatcher = tagSelectorPattern.matcher(remaining)).find()) {
                        String tag = remaining.substring(tagSelectorMatcher.start(), tagSelectorMatcher.end()).replaceAll("(?s)\\s+", " ");
                        tagOrder++;
                        tag = tag.replaceAll("\\s*tagorder\\s*=\\s*\"\\d+\"", "");
                        tag = tag.replaceAll("\\s*appendorder\\s*=\\s*\"\\d+\"", "");
                        tag = tag.replaceAll("(?s)>\\s*$", " tagorder=\"" + tagOrder + "\">");
                        tag = tag.replaceAll("(?s)>\\s*$", " appendorder=\"" + 1 + "\">");
                        corrected += remaining.substring(0, tagSelectorMatcher.start()) + tag;
                        remaining = remaining.substring(tagSelectorMatcher.end());
                        if ((backtagSelectorMatcher = backtagSelectorPattern.matcher(remaining)).find()) {
                            String text = remaining.substring(0, backtagSelectorMatcher.start());
                            String backtag = remaining.substring(backtagSelectorMatcher.start(), backtagSelectorMatcher.end());
                            corrected += text.replaceAll("(?s)([\\n\\r])\\s*", backtag + "$1" + tag) + backtag;
                            remaining = remaining.substring(backtagSelectorMatcher.end());
                        }
                    }
                    corrected = corrected + remaining;
                    corrected = corrected.replaceAll("(?s)[\\n\\r]\\s*", "</td></tr><tr><td>");
                    corrected = corrected.replaceAll("(?s)^", "<document>" + Matcher.quoteReplacement(header) + "<table><tr><td>");
                    corrected = corrected.replaceAll("(?s)$", "</td></tr></table></document>");
                    return corrected;
                },
                namingStrategy
        );
        TrainingSetUtil.trainTestSplit(outputDir, 0.3, 123);

    }

    public static void trainTestSplit(File inputDir, double testPercent, int seed) throws IOException {
        Path outputPath = inputDir.toPath();
        Random random = new Random(seed);
        try (Stream<Path> stream = Files.list(outputPath)) {
            List<Path> allFiles = stream.sorted().collect(Collectors.toList());
            int testSize = (int) (allFiles.size() * testPercent);
            Collections.shuffle(allFiles, random);
            Path testOutputPath = outputPath.resolve("test");
            moveFiles(allFiles.subList(0, testSize), testOutputPath, "test.");
            Path trainOutputPath = outputPath.resolve("train");
            moveFiles(allFiles.subList(testSize, allFiles.size()), trainOutputPath, "train.");
        }
    }

    public static void moveFiles(List<Path> files, Path output, String filePrefix) throws IOException {
        if (!Files.exists(output)) {
            Files.createDirectory(output);
        }
        for (Path path : files) {
            Files.move(path, output.resolve(filePrefix + path.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void buildHistoricalReferenceData(File inputDir, File output, String... tags) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(output.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE);
             CSVPrinter printer = new CSVPrinter(writer, CSVFormat.RFC4180.withHeader(tags));
             Stream<Path> inputPaths = Files.list(inputDir.toPath())) {
            inputPaths.forEach(path -> {
                try {
                    List<Object> values = new ArrayList<>();
                    String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
                    Map<String, List<Tag>> tagsMap = TaggedTextUtils.collectTagsMap(text, true);
                    for (int i = 0; i < tags.length; i++) {
                        Collection<List<Tag>> tagsLists = TaggedTextUtils.getChunksOfTags(tagsMap, tags[i]);
                        values.add(tagsLists.stream().findFirst().map(TaggedTextUtils::getChunkText).orElse(null));
                    }
                    printer.printRecord(values);
                } catch (IOException ex) {
                    logger.error("Error writing historical data", ex);
                }
            });
        }
    }

    public static void buildWorkerCorrectionData(File inputDir, File outputDir) throws IOException {
        Files.createDirectories(outputDir.toPath());
        SetMultimap<String, Pair<String, String>> correctionDataPerTag = HashMultimap.create();
        try (Stream<Path> s = Files.list(inputDir.toPath())) {
            s.forEach(path -> {
                try {
                    String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
                    Map<String, List<Tag>> tagsMap = TaggedTextUtils.collectTagsMap(text, true);
                    for (String tagName : tagsMap.keySet()) {
                        Collection<List<Tag>> tagsLists = TaggedTextUtils.getChunksOfTags(tagsMap, tagName);
                        for (List<Tag> tagList : tagsLists) {
                            String valueFromCrowd = TaggedTextUtils.getChunkText(tagList).trim();
                            String correctedValue = tagList.stream().map(t -> t.getAttribute("data-value")).filter(Objects::nonNull).findAny().orElse(valueFromCrowd);
                            correctedValue = correctedValue.replace("\\n", " ").replaceAll("\\s+", " ").trim();
                            if (!valueFromCrowd.equalsIgnoreCase(correctedValue)) {
                                correctionDataPerTag.put(tagName, Pair.of(valueFromCrowd, correctedValue));
                            }
                        }
                    }
                } catch (IOException ex) {
                    logger.error("Error building worker correction data", ex);
                }
            });
        }
        for (Map.Entry<String, Collection<Pair<String, String>>> entry : correctionDataPerTag.asMap().entrySet()) {
            String tagName = entry.getKey();
            Collection<Pair<String, String>> tagValues = entry.getValue();
            try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(outputDir.toPath().resolve(tagName + ".csv"), StandardCharsets.UTF_8, StandardOpenOption.CREATE),
                    CSVFormat.RFC4180.withHeader("originalValue", "correctedValue"))
            ) {
                for (Pair<String, String> p : tagValues) {
                    printer.printRecord(p.getLeft(), p.getRight());
                }
            }
        }
    }

    public static void printTag() throws IOException {
        Path dataFolder = Paths.get("/Users/sampleuser/Downloads/ct-gb-3k/train");
        String tag = "tax_amount";
        Set<String> errors = new HashSet<>();
        try (Stream<Path> s = Files.list(dataFolder)) {
            s.forEach(path -> {
                try {
                    String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
                    Map<String, List<Tag>> tagsMap = TaggedTextUtils.collectTagsMap(text, true);

                    TaggedTextUtils.getChunksOfTags(tagsMap, tag).forEach(l -> logger.info("{}\t{}",
                            TaggedTextUtils.getChunkText(l), TaggedTextUtils.getChunkCorrectedText(l)));

                } catch (IOException ex) {
                    logger.error("Error writing tags", ex);
                }
            });
        }
        logger.info("errors={}", errors);
    }

    /**
     * Builds precision-recall curve of extraction data. Extraction data format should be:
     * <p>
     * extracted_city,city_score,city_gold,city_extracted
     * Gaithersburg,100,Gaithersburg,Gaithersburg
     * 5,0,Gaithersburg,5
     *
     * @param data   the input csv containing crowd gold and extraction score results
     * @param column the column to build p-r
     * @throws IOException
     */
    public static void buildPRCurve(Path data, String column) throws IOException {
        String scoreCol = column + "_score";
        String goldCol = column + "_gold";
        String extractedCol = column + "_extracted";
        try (CSVParser parser = new CSVParser(Files.newBufferedReader(data, StandardCharsets.UTF_8),
                CSVFormat.RFC4180.withHeader().withSkipHeaderRecord())) {
            List<CSVRecord> records = parser.getRecords().stream().filter(r -> StringUtils.isNotBlank(r.get(scoreCol))).collect(Collectors.toList());
            Set<Double> scores = records.stream().map(r -> new BigDecimal(r.get(scoreCol)).setScale(4, RoundingMode.HALF_UP).doubleValue()).collect(Collectors.toCollection(TreeSet::new));
            for (Double threshold : scores) {
                calcPR(records, threshold, scoreCol, goldCol, extractedCol);
            }
        }

    }


    public static void calcPR(List<CSVRecord> records, Double threshold, String scoreCol, String goldCol, String extractedCol) {
        int truePositive = 0;
        int trueNegative = 0;
        int falsePositive = 0;
        int falseNegative = 0;
        for (CSVRecord record : records) {
            String gold = record.get(goldCol);
            double score = Double.parseDouble(record.get(scoreCol));
            String extracted = record.get(extractedCol);
            String estimate = score >= threshold ? extracted : "";
            if (StringUtils.isEmpty(gold) && StringUtils.isEmpty(estimate)) {
                trueNegative++;
            } else if (StringUtils.isEmpty(gold) && !StringUtils.isEmpty(estimate)) {
                falsePositive++;
            } else if (!StringUtils.isEmpty(gold) && StringUtils.isEmpty(estimate)) {
                falseNegative++;
            } else if (com.google.common.base.Objects.equal(gold, estimate)) {
                truePositive++;
            } else {
                falsePositive++;
            }
        }
        double accuracy = (double) (truePositive + trueNegative) / (truePositive + trueNegative + falsePositive + falseNegative);
        double precision = (double) truePositive / (truePositive + falsePositive);
        double recall = (double) truePositive / (truePositive + falseNegative);
        double f1 = 2d * truePositive / ((2d * truePositive) + falsePositive + falseNegative);
        logger.info("{}\t{}\t{}\t{}\t{}\t{}\t{}\t{}\t{}",
                DelayedFormatter.format(DEFAULT_DOUBLE_FORMAT, threshold),
                truePositive, trueNegative, falsePositive, falseNegative,
                DelayedFormatter.format(DEFAULT_DOUBLE_FORMAT, accuracy),
                DelayedFormatter.format(DEFAULT_DOUBLE_FORMAT, precision),
                DelayedFormatter.format(DEFAULT_DOUBLE_FORMAT, recall),
                DelayedFormatter.format(DEFAULT_DOUBLE_FORMAT, f1));
    }

    // defers String.format until the logger actually renders the message
    private static class DelayedFormatter {

        public static Object format(final String format, final Object... args) {
            return new Object() {

                @Override
                public final String toString() {
                    return String.format(format, args);
                }
            };
        }
    }

    /**
     * Returns name with .json extension, for example if file name is 1, then 1.json.
     *
     * @param name name
     * @return name with json extension
     */
    public static String getFileNameWithJsonExtension(String name) {
        return name + SUFFIX_JSON;
    }

}
