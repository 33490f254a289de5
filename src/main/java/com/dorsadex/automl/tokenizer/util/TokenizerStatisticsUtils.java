/*
 * Writes the statistics rows as one CSV per document and reads them back. The same HEADERS array
 * names the columns both ways, so files round-trip only in that column order. The trimmed-bound
 * helpers give the span that the processor compares token bounds against.
 */
package com.dorsadex.automl.tokenizer.util;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

/**
 * Reads and writes tokenizer statistics as CSV (ID,TOKENS_COUNT,CHAR_MISSED,FIT), and gives the
 * bounds of a field without its surrounding whitespace.
 */
public final class TokenizerStatisticsUtils {

    /**
     * This array sets the column order for writing and the column names for reading, so changing
     * it breaks the reading of files already written.
     */
    private static final String[] HEADERS = {"ID", "TOKENS_COUNT", "CHAR_MISSED", "FIT"};

    private TokenizerStatisticsUtils() {
    }

    public static void writeTokenizerStatistics(Collection<TokenizerStatistics> statistics, Path path) {
        try {
            // A bare file name has no parent, so there is no folder to create.
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            // The format prints the header row before the first record, and newBufferedWriter's
            // default options replace an existing file.
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
                 CSVPrinter printer = new CSVPrinter(writer, CSVFormat.RFC4180.withHeader(HEADERS))) {
                for (TokenizerStatistics statistic : statistics) {
                    printer.printRecord(statistic.getId(), statistic.getTokensCount(), statistic.getCharMissed(), statistic.getFit());
                }
            }
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    public static Collection<TokenizerStatistics> readTokenizerStatistics(Path path) {
        List<TokenizerStatistics> statistics = new ArrayList<>();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8);
             CSVParser parser = new CSVParser(reader, CSVFormat.RFC4180.withHeader(HEADERS).withSkipHeaderRecord())) {
            for (CSVRecord record : parser) {
                // A count that is not an integer throws NumberFormatException, which is not
                // wrapped in SdkException.
                statistics.add(new TokenizerStatistics(record.get("ID"))
                        .setTokensCount(Integer.parseInt(record.get("TOKENS_COUNT")))
                        .setCharMissed(Integer.parseInt(record.get("CHAR_MISSED")))
                        .setFit(Integer.parseInt(record.get("FIT"))));
            }
        } catch (IOException e) {
            throw new SdkException(e);
        }
        return statistics;
    }

    /**
     * Begin of the field's text without leading whitespace.
     */
    public static int getTrimmedBegin(Element field) {
        String text = field.getText();
        int offset = 0;
        // Example: a field at 10 with text "  ab " stops at offset 2, giving 12. An all-whitespace
        // text walks to its full length and gives the field end.
        while (offset < text.length() && Character.isWhitespace(text.charAt(offset))) {
            offset++;
        }
        return field.getBegin() + offset;
    }

    /**
     * End of the field's text without trailing whitespace.
     */
    public static int getTrimmedEnd(Element field) {
        String text = field.getText();
        int length = text.length();
        // For the same field, one trailing space leaves length 4, so end 15 becomes 14. An
        // all-whitespace text gives the field begin, so the trimmed begin is then the end and the
        // trimmed end is the begin.
        while (length > 0 && Character.isWhitespace(text.charAt(length - 1))) {
            length--;
        }
        return field.getEnd() - (text.length() - length);
    }
}
