/*
 * Accumulates per-tag span-level evaluation counts and scored curve points, then reports them as
 * tab-separated rows with counts, precision, recall, F1, curve AUCs and MSE. Results enter either
 * through add, from EvaluationFieldResult records where "O" means no tag, or through
 * addStatistics, from maps of span keys to tags plus per-token scores. Both register tags before
 * adding curve points, because addCurvePoint looks up a list that must already exist.
 * getStatistics and getTotalStatsAsString read the shared counters and point lists, while the
 * static helpers write, read and average such CSV files.
 */
package com.dorsadex.nlp.uima.util;

import com.google.common.base.Charsets;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.io.Files;
import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;
import com.dorsadex.nlp.uima.util.calc.MSECalculator;
import com.dorsadex.nlp.uima.util.calc.RocAucCalculator;
import com.dorsadex.nlp.uima.util.calc.RpcAucCalculator;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.tuple.Pair;

public class TagsStatistics {

    public static final String COLUMN_PRECISION = "PRECISION";
    public static final String COLUMN_RECALL = "RECALL";
    public static final String COLUMN_F1 = "F1";

    public static final String COLUMN_EXTRACTED = "EXTRACTED";
    public static final String COLUMN_GOLD = "GOLD";
    public static final String COLUMN_CORRECT = "CORRECT";
    public static final String COLUMN_TAG = "TAG";

    public static final String COLUMN_RPC_AUC = "PRC_AUC";
    public static final String COLUMN_RPC_OVER_80_AUC = "RPC_OVER_80_AUC";
    public static final String COLUMN_RPC_OVER_90_AUC = "RPC_OVER_90_AUC";
    public static final String COLUMN_ROC_AUC = "ROC_AUC";
    public static final String COLUMN_MSE = "MSE";

    /**
     * Sorted set, so report rows come out in alphabetical tag order; every tag added here also
     * gets a list in curvePoints.
     */
    private Set<String> tags = new TreeSet<>();
    /**
     * count() of an unseen tag is 0, so a tag only ever seen as gold reports 0 extracted.
     */
    private HashMultiset<String> extractedSpanCounter = HashMultiset.create();
    private HashMultiset<String> goldSpanCounter = HashMultiset.create();
    private HashMultiset<String> correctSpanCounter = HashMultiset.create();

    /**
     * Per tag, the (score, gold tag) points its curves and MSE are computed from; a point is filed
     * under the list chosen by addCurvePoint, which is not always its gold tag's list.
     */
    private Map<String, List<Pair<Double, String>>> curvePoints = new HashMap<>();

    public TagsStatistics() {

    }

    public TagsStatistics(Collection<EvaluationFieldResult> listOfEvaluationFieldResult) {
        add(listOfEvaluationFieldResult);
    }

    public void add(Collection<EvaluationFieldResult> listOfEvaluationFieldResult) {
        // "O" counts as no tag here: it is neither registered nor counted as extracted or gold.
        listOfEvaluationFieldResult.forEach(es -> {

            if (!"O".equals(es.getExtracted())) {
                addTag(es.getExtracted());
                extractedSpanCounter.add(es.getExtracted());
            }

            if (!"O".equals(es.getGold())) {
                addTag(es.getGold());
                goldSpanCounter.add(es.getGold());
            }

            // A match of two "O" values is counted under "O", which is never in tags and so never
            // reported.
            if (es.getGold().equals(es.getExtracted())) {
                correctSpanCounter.add(es.getGold());
            }

            // Runs after the addTag calls above, so the extracted tag's list already exists.
            addCurvePoint(es);
        });
    }

    private void addTags(Collection<String> tags) {
        for (String tag : tags) {
            addTag(tag);
        }
    }

    /**
     * Map values are tags; keys identify spans and must begin with an integer before any ':',
     * because the second pass parses that prefix with Integer.valueOf.
     */
    public void addStatistics(
            Map<String, String> extractedSpans, Map<String, String> goldSpans,
            List<Double> thesisScores
    ) {
        // Registers every tag before any addCurvePoint call, which would otherwise find no list
        // for it.
        addTags(extractedSpans.values());
        addTags(goldSpans.values());

        extractedSpanCounter.addAll(extractedSpans.values());
        goldSpanCounter.addAll(goldSpans.values());

        // Indexes returned by ChunkUtils.getChunkScores for each gold span, used below to skip
        // extracted spans whose key prefix is among them.
        Set<Integer> goldIndexes = new HashSet<>();
        //Gold spans, matched against the extracted spans
        goldSpans.entrySet().forEach((goldSpan) -> {
            String extractedSpan = extractedSpans.get(goldSpan.getKey());
            Map<Integer, Double> croppedThesisScores = ChunkUtils.getChunkScores(thesisScores, goldSpan.getKey());
            goldIndexes.addAll(croppedThesisScores.keySet());

            // Mean of the gold span's chunk scores, or 0 when it has none.
            double averageScore = croppedThesisScores.values().stream().mapToDouble(a -> a).average().orElse(0);

            if (extractedSpan != null) {
                addCurvePoint(extractedSpan, goldSpan.getValue(), averageScore);

                //Only exact matches counts as CORRECT
                if (goldSpan.getValue().equals(extractedSpan)) {
                    correctSpanCounter.add(goldSpan.getValue());
                }
            } else {
                //Gold span without an extracted counterpart
                addCurvePoint("O", goldSpan.getValue(), averageScore);
            }
        });

        //Extracted spans which are not included to the gold spans
        extractedSpans.entrySet().forEach((extractedSpan) -> {
            // An extracted span is added as a prediction with gold "O" only if no gold span has
            // the same key and its leading integer is not in goldIndexes; e.g. key "12:15" is
            // skipped when 12 was collected from a gold span.
            if (!goldSpans.containsKey(extractedSpan.getKey()) &&
                    !goldIndexes.contains(
                            Integer.valueOf(extractedSpan.getKey().split(":")[0])
                    )
                    ) {
                Double averageScore = ChunkUtils.getAverageChunkScore(thesisScores, extractedSpan.getKey());
                addCurvePoint(extractedSpan.getValue(), "O", averageScore);
            }
        });
    }

    private void addTag(String tag) {
        tags.add(tag);
        if (!curvePoints.containsKey(tag)) {
            curvePoints.put(tag, Lists.newArrayList());
        }
    }

    /**
     * Files the point under the extracted tag when the prediction is a different real tag,
     * otherwise under the gold tag, always labelled with the gold tag; e.g. (PER, ORG, 0.7) adds
     * (0.7, ORG) to PER, (O, ORG, 0.4) adds (0.4, ORG) to ORG, and (PER, O, 0.9) adds (0.9, O) to
     * PER.
     */
    private void addCurvePoint(String extractedType, String goldType, double probascore) {
        if (!goldType.equals(extractedType) && !"O".equalsIgnoreCase(extractedType)) {
            curvePoints.get(extractedType).add(Pair.of(probascore, goldType));
        } else {
            curvePoints.get(goldType).add(Pair.of(probascore, goldType));
        }
    }

    /**
     * Only results with a real extracted tag add a point, scored 0 when the extracted score is
     * null; gold-only results add counts but no point.
     */
    private void addCurvePoint(EvaluationFieldResult evaluationFieldResult) {
        Double extractedScore = evaluationFieldResult.getExtractedScore();
        if (!"O".equals(evaluationFieldResult.getExtracted())) {
            curvePoints.get(evaluationFieldResult.getExtracted()).add(Pair.of(extractedScore != null ? extractedScore : 0D, evaluationFieldResult.getGold()));
        }
    }

    public String getStatisticsAsString() {
        return toCSV(getStatistics());
    }

    /**
     * Builds one row per registered tag from its counts and its own point list, passing the tag to
     * each calculator; 0.8 and 0.9 feed the two OVER AUC columns.
     */
    public List<TagStatisticsDto> getStatistics() {
        List<TagStatisticsDto> result = new ArrayList<>();
        for (String tag : tags) {
            int extractedCount = extractedSpanCounter.count(tag);
            int goldCount = goldSpanCounter.count(tag);
            int correctCount = correctSpanCounter.count(tag);
            result.add(
                    new TagStatisticsDto(tag, extractedCount, goldCount, correctCount)
                            .setRpcAuc(RpcAucCalculator.calculate(curvePoints.get(tag), tag))
                            .setRpcOver80Auc(RpcAucCalculator.calculate(curvePoints.get(tag), tag, 0.8))
                            .setRpcOver90Auc(RpcAucCalculator.calculate(curvePoints.get(tag), tag, 0.9))
                            .setRocAuc(RocAucCalculator.calculate(curvePoints.get(tag), tag))
                            .setMse(MSECalculator.calculate(curvePoints.get(tag), tag))
            );
        }

        return result;
    }

    /**
     * Sums counts over registered tags only, so "O" matches from add are left out, and hands all
     * per-tag point lists to the calculators' map overloads for a single Total row with its own
     * header line.
     */
    public String getTotalStatsAsString() {
        int extractedCount = 0;
        int goldCount = 0;
        int correctCount = 0;

        Map<String, List<Pair<Double, String>>> totalCurvePoints = new HashMap<>();

        for (String tag : tags) {
            extractedCount += extractedSpanCounter.count(tag);
            goldCount += goldSpanCounter.count(tag);
            correctCount += correctSpanCounter.count(tag);

            totalCurvePoints.put(tag, curvePoints.get(tag));
        }

        TagStatisticsDto totalDto = new TagStatisticsDto("Total", extractedCount, goldCount, correctCount)
                .setRpcAuc(RpcAucCalculator.calculate(totalCurvePoints))
                .setRpcOver80Auc(RpcAucCalculator.calculate(totalCurvePoints, 0.8))
                .setRpcOver90Auc(RpcAucCalculator.calculate(totalCurvePoints, 0.9))
                .setRocAuc(RocAucCalculator.calculate(totalCurvePoints))
                .setMse(MSECalculator.calculate(totalCurvePoints))
                ;

        return toCSV(totalDto);
    }

    /**
     * The paths go into a Set of Files, so a repeated path is read only once.
     */
    public static String calculateAverageTagsStatisticsCSV(Collection<String> paths) throws IOException {
        return calculateAverageTagsStatisticsCSV(paths.stream().map(File::new).collect(Collectors.toSet()));
    }

    public static String calculateAverageTagsStatisticsCSV(Iterable<File> files) throws IOException {
        return toCSV(calculateAverageTagsStatistics(files));
    }

    /**
     * Each file must be tab-separated with a header line; rows are grouped by TAG with sorted keys
     * and rows kept in read order, then averaged per tag, so the result lists tags alphabetically
     * and includes any tag, such as Total, found in any file.
     */
    public static List<TagStatisticsDto> calculateAverageTagsStatistics(Iterable<File> files) throws IOException {
        Multimap<String, TagStatisticsDto> tagStatisticsMultimap = MultimapBuilder.treeKeys().linkedListValues().build();
        for (File file : files) {
            try (CSVParser parser = new CSVParser(new FileReader(file), CSVFormat.TDF.withHeader())) {
                parser.forEach(csvRecord -> {
                    TagStatisticsDto tagStatisticsDto = TagStatisticsDto.fromCSVRecord(csvRecord);
                    tagStatisticsMultimap.put(tagStatisticsDto.getTag(), tagStatisticsDto);
                });
            }
        }

        return tagStatisticsMultimap.keySet().stream()
                .map(tag -> TagStatisticsDto.average(tagStatisticsMultimap.get(tag), tag))
                .collect(Collectors.toList());
    }

    public static String toCSV(final TagStatisticsDto tagStatistics) {
        return toCSV(Collections.singletonList(tagStatistics));
    }

    public static String toCSV(List<TagStatisticsDto> tagStatictics) {
        StringWriter out = new StringWriter();
        try {
            writeCSV(out, tagStatictics);
        } catch (IOException ignore) {
            //Doesn't happen with StringWriter
        }
        return out.toString();
    }

    /**
     * The writer is closed when the CSVPrinter in the Appendable overload is closed, so there is
     * no separate close here.
     */
    public static void writeCSV(File file, List<TagStatisticsDto> tagStatictics) throws IOException {
        Writer out = Files.newWriter(file, Charsets.UTF_8);
        writeCSV(out, tagStatictics);
    }

    /**
     * The header row from headers() is written when the printer is created, so an empty list still
     * gives a header line; each dto then prints its own row.
     */
    public static void writeCSV(Appendable out, List<TagStatisticsDto> tagStatictics) throws IOException {
        try (CSVPrinter csvPrinter = new CSVPrinter(out, CSVFormat.TDF.withHeader(headers()))) {
            for (TagStatisticsDto tagStatistics : tagStatictics) {
                tagStatistics.print(csvPrinter);
            }
        }
    }

    /**
     * Parses the same way as parseAverageEvaluationResults(File): the rows of a UTF-8
     * tab-separated file with a header line.
     */
    public static List<TagStatisticsDto> parseEvaluationResults(File file) throws IOException {
        return parseAverageEvaluationResults(Files.newReader(file, Charsets.UTF_8));
    }

    public static List<TagStatisticsDto> parseAverageEvaluationResults(InputStream inputStream) throws IOException {
        // Decodes with the platform default charset, while the File overloads use UTF-8.
        return parseAverageEvaluationResults(new InputStreamReader(inputStream));
    }

    public static List<TagStatisticsDto> parseAverageEvaluationResults(File file) throws IOException {
        return parseAverageEvaluationResults(Files.newReader(file, Charsets.UTF_8));
    }

    /**
     * The first line is the header and each later record becomes one dto, in file order; closing
     * the parser also closes the reader passed in.
     */
    public static List<TagStatisticsDto> parseAverageEvaluationResults(Reader in) throws IOException {
        final ArrayList<TagStatisticsDto> averageStatistics = Lists.newArrayList();

        try (CSVParser parser = new CSVParser(in, CSVFormat.TDF.withHeader())) {
            parser.forEach(csvRecord -> averageStatistics.add(TagStatisticsDto.fromCSVRecord(csvRecord)));
        }

        return averageStatistics;
    }

    /**
     * Fixed column order for every CSV written here; a new array is built on each call, so callers
     * may change it.
     */
    public static String[] headers() {
        return new String[]{COLUMN_TAG,
                COLUMN_EXTRACTED,
                COLUMN_GOLD,
                COLUMN_CORRECT,
                COLUMN_PRECISION,
                COLUMN_RECALL,
                COLUMN_F1,
                COLUMN_RPC_AUC,
                COLUMN_RPC_OVER_80_AUC,
                COLUMN_RPC_OVER_90_AUC,
                COLUMN_ROC_AUC,
                COLUMN_MSE
        };
    }
}
