/*
 * Holds one evaluation row per tag and moves it to and from CSV. The constructor fixes the counts
 * and derives precision, recall and F1 from them. fromCSVRecord and average then overwrite those
 * three ratios with read or averaged values, and fill the curve metrics through chained setters.
 * print writes the columns in a fixed order, and fromCSVRecord reads them back by column name.
 */
package com.dorsadex.nlp.uima.util;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

/**
 * One row of tag statistics: counts of extracted, gold and correct spans, the precision, recall and
 * F1 they give, and the curve metrics. Rows are written and read in the column order of
 * TagsStatistics.headers(). Counts are kept as doubles so that averaged rows keep fractions.
 */
public class TagStatisticsDto {
    /**
     * The tag and the three counts are final: every other column can change after construction.
     */
    private final String tag;
    private final double extracted;
    private final double gold;
    private final double correct;
    /**
     * Not final, because fromCSVRecord and average replace the values derived in the constructor.
     */
    private double precision;
    private double recall;
    private double f1;
    /**
     * The curve metrics start at 0 and are set only through the setters.
     */
    private double rpcAuc;
    private double rpcOver80Auc;
    private double rpcOver90Auc;
    private double rocAuc;
    private double mse;

    /**
     * Precision, recall and F1 follow from the counts; a zero denominator gives 0.
     */
    public TagStatisticsDto(String tag, double extracted, double gold, double correct) {
        this.tag = tag;
        this.extracted = extracted;
        this.gold = gold;
        this.correct = correct;
        this.precision = extracted == 0 ? 0 : correct / extracted;
        this.recall = gold == 0 ? 0 : correct / gold;
        // Example: extracted 4, gold 5, correct 3 give precision 0.75, recall 0.6 and F1 = 2 ·
        // 0.75 · 0.6 / 1.35 ≈ 0.667. With correct 0, both ratios are 0 and F1 is 0 rather than
        // 0/0.
        this.f1 = precision + recall == 0 ? 0 : 2 * precision * recall / (precision + recall);
    }

    public static TagStatisticsDto fromCSVRecord(CSVRecord record) {
        // Count columns that are missing or empty read as 0. The tag column is read with get
        // directly, so it has no such default.
        TagStatisticsDto dto = new TagStatisticsDto(record.get(TagsStatistics.COLUMN_TAG),
                number(record, TagsStatistics.COLUMN_EXTRACTED),
                number(record, TagsStatistics.COLUMN_GOLD),
                number(record, TagsStatistics.COLUMN_CORRECT));
        // The stored ratios replace the ones derived from the counts, so the written values are
        // kept rather than recomputed.
        dto.precision = number(record, TagsStatistics.COLUMN_PRECISION);
        dto.recall = number(record, TagsStatistics.COLUMN_RECALL);
        dto.f1 = number(record, TagsStatistics.COLUMN_F1);
        return dto.setRpcAuc(number(record, TagsStatistics.COLUMN_RPC_AUC))
                .setRpcOver80Auc(number(record, TagsStatistics.COLUMN_RPC_OVER_80_AUC))
                .setRpcOver90Auc(number(record, TagsStatistics.COLUMN_RPC_OVER_90_AUC))
                .setRocAuc(number(record, TagsStatistics.COLUMN_ROC_AUC))
                .setMse(number(record, TagsStatistics.COLUMN_MSE));
    }

    /**
     * The mean of every column over the rows, under the given tag; no rows give a row of zeros.
     */
    public static TagStatisticsDto average(Collection<TagStatisticsDto> rows, String tag) {
        // Dividing by at least 1 turns an empty collection into sums of 0 / 1, a row of zeros,
        // rather than NaN.
        int n = Math.max(rows.size(), 1);
        TagStatisticsDto average = new TagStatisticsDto(tag,
                rows.stream().mapToDouble(TagStatisticsDto::getExtracted).sum() / n,
                rows.stream().mapToDouble(TagStatisticsDto::getGold).sum() / n,
                rows.stream().mapToDouble(TagStatisticsDto::getCorrect).sum() / n);
        // These are means of each row's own ratios, not ratios of the mean counts. For example,
        // rows with precision 1.0 and 0.5 average to 0.75, whatever their span counts.
        average.precision = rows.stream().mapToDouble(TagStatisticsDto::getPrecision).sum() / n;
        average.recall = rows.stream().mapToDouble(TagStatisticsDto::getRecall).sum() / n;
        average.f1 = rows.stream().mapToDouble(TagStatisticsDto::getF1).sum() / n;
        return average.setRpcAuc(rows.stream().mapToDouble(TagStatisticsDto::getRpcAuc).sum() / n)
                .setRpcOver80Auc(rows.stream().mapToDouble(TagStatisticsDto::getRpcOver80Auc).sum() / n)
                .setRpcOver90Auc(rows.stream().mapToDouble(TagStatisticsDto::getRpcOver90Auc).sum() / n)
                .setRocAuc(rows.stream().mapToDouble(TagStatisticsDto::getRocAuc).sum() / n)
                .setMse(rows.stream().mapToDouble(TagStatisticsDto::getMse).sum() / n);
    }

    public void print(CSVPrinter printer) throws IOException {
        // Counts go through format so whole numbers print without ".0". Ratios and metrics are
        // printed as the CSV printer renders doubles.
        printer.printRecord(tag, format(extracted), format(gold), format(correct), precision, recall, f1,
                rpcAuc, rpcOver80Auc, rpcOver90Auc, rocAuc, mse);
    }

    private static String format(double count) {
        // Example: 3.0 prints as "3" and 2.5 prints as "2.5".
        return count == Math.rint(count) ? String.valueOf((long) count) : String.valueOf(count);
    }

    private static double number(CSVRecord record, String column) {
        // A column absent from the header or left empty reads as 0, so files without the curve
        // columns still load.
        if (!record.isMapped(column) || record.get(column).isEmpty()) {
            return 0;
        }
        // Any other text that is not a number throws NumberFormatException.
        return Double.parseDouble(record.get(column));
    }

    public String getTag() {
        return tag;
    }

    public double getExtracted() {
        return extracted;
    }

    public double getGold() {
        return gold;
    }

    public double getCorrect() {
        return correct;
    }

    public double getPrecision() {
        return precision;
    }

    public double getRecall() {
        return recall;
    }

    public double getF1() {
        return f1;
    }

    public double getRpcAuc() {
        return rpcAuc;
    }

    public TagStatisticsDto setRpcAuc(double rpcAuc) {
        this.rpcAuc = rpcAuc;
        return this;
    }

    public double getRpcOver80Auc() {
        return rpcOver80Auc;
    }

    public TagStatisticsDto setRpcOver80Auc(double rpcOver80Auc) {
        this.rpcOver80Auc = rpcOver80Auc;
        return this;
    }

    public double getRpcOver90Auc() {
        return rpcOver90Auc;
    }

    public TagStatisticsDto setRpcOver90Auc(double rpcOver90Auc) {
        this.rpcOver90Auc = rpcOver90Auc;
        return this;
    }

    public double getRocAuc() {
        return rocAuc;
    }

    public TagStatisticsDto setRocAuc(double rocAuc) {
        this.rocAuc = rocAuc;
        return this;
    }

    public double getMse() {
        return mse;
    }

    public TagStatisticsDto setMse(double mse) {
        this.mse = mse;
        return this;
    }
}
