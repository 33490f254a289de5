/*
 * Parses a tab-separated CRF output file into Sequence and Token rows for one Document. A row
 * whose first column starts with "# " or equals "@probability" opens a new sequence, and its
 * probability is read from that header. Rows with two columns or more than three become tokens
 * through CrfTokenBuilder, while rows with one or three columns are ignored. Per-sequence token
 * counts come from a running total, and the document's total is set at the end. A file with no
 * sequence header is rejected with InvalidFileFormatException.
 */
package com.dorsadex.ml.statistics.service.impl;

import com.dorsadex.ml.statistics.dao.SequenceRepository;
import com.dorsadex.ml.statistics.dao.TokenRepository;
import com.dorsadex.ml.statistics.domain.Document;
import com.dorsadex.ml.statistics.domain.Run;
import com.dorsadex.ml.statistics.domain.Sequence;
import com.dorsadex.ml.statistics.domain.Token;
import com.dorsadex.ml.statistics.exception.InvalidFileFormatException;
import com.dorsadex.ml.statistics.service.IParserService;

import java.io.File;
import java.io.IOException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.Charsets;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CrfParserService implements IParserService {

    /**
     * Quoting is disabled, so quote characters are kept as part of token text.
     */
    private static CSVFormat format = CSVFormat.TDF.withSkipHeaderRecord().withQuote(null).withDelimiter('\t');

    @Autowired
    private SequenceRepository sequenceRepository;

    @Autowired
    private TokenRepository tokenRepository;

    @Autowired
    private CrfTokenBuilder tokenBuilder;

    @Override
    public void parseFile(Run run, File file, Document document) throws IOException, InvalidFileFormatException {
        CSVParser parser = CSVParser.parse(file, Charsets.UTF_8, format);
        try {
            long tokenCount = 0;
            // This holds the running token total at the start of the current sequence, not a
            // per-sequence count. For example, after 5 tokens a new header sets the previous count
            // to 5-0=5 and this value to 5, and after 3 more tokens the last sequence gets 8-5=3.
            long tokenInSequence = 0;
            long sequenceCount = 0;
            Sequence sequence = null;
            for (CSVRecord csvRecord : parser) {
                String firstColumn = csvRecord.get(0);
                if (isStartSequence(firstColumn)) {
                    if (firstColumn.equals("@probability")) {
                        // hardcoded case for the optional @probability field
                        firstColumn = csvRecord.get(1);
                    }
                    // While no token has been read yet, this is skipped, so a header followed
                    // directly by another header leaves the first sequence's count unset.
                    if (tokenCount != 0) {
                        if (sequence != null) {
                            sequence.setTokenCount(tokenCount - tokenInSequence);
                        }
                        tokenInSequence = tokenCount;
                    }
                    sequence = new Sequence();
                    // "# 0.87" becomes "0.87". A value that is not numeric throws
                    // NumberFormatException out of parseFile.
                    String sequenceProbability = firstColumn.replaceAll("#\\s|@probability", "");
                    sequence.setDocument(document);
                    sequence.setProbability(Double.parseDouble(sequenceProbability));
                    sequenceRepository.save(sequence);
                    sequenceCount++;
                } else if (csvRecord.size() > 3 || csvRecord.size() == 2) {
                    tokenCount++;
                    CSVExtractor.RecordBean recordBean = CSVExtractor.extract(csvRecord);
                    Token token = tokenBuilder.buildToken(sequence, recordBean);
                    // buildToken has already run the span grouping by this point, so skipped
                    // tokens still open and close spans.
                    if (token.getModelLabel() == null && token.getGoldLabel() == null) {
                        // tokens without any span label are counted but not stored
                        continue;
                    }
                    tokenRepository.save(token);
                }
            }
            if (sequence != null) {
                sequence.setTokenCount(tokenCount - tokenInSequence);
            }
            // Thrown inside the try block, so the parser is still closed, and the document's token
            // count is not set.
            if(sequenceCount == 0) {
                throw new InvalidFileFormatException("Empty or malformed file", file, ParserTypes.CRF_FORMAT);
            }
            document.setTokenCount(tokenCount);
        } finally {
            parser.close();
        }
    }

    private static boolean isStartSequence(String firstColumn) {
        // "# " needs the space, so "#0.5" is not treated as a header.
        return firstColumn.startsWith("# ") || firstColumn.equals("@probability");
    }

    /**
     * Reads one token row in either of two layouts. A row with more than three columns holds the
     * token, the normalized token, then the gold label second to last and "label/probability"
     * last. A two-column row holds the gold label and "label:probability". For example,
     * "PER_F/0.93" gives model label PER_F and probability 0.93, and a missing probability gives
     * 0.0.
     */
    static class CSVExtractor {
        static class RecordBean {
            String token;
            String normalizedToken;
            String goldLabel;
            String modelLabel;
            Double probability;
        }

        static RecordBean extract(CSVRecord csvRecord) {
            RecordBean recordBean = new RecordBean();
            if (csvRecord.size() > 3) {
                recordBean.token = csvRecord.get(0);
                recordBean.normalizedToken = csvRecord.get(1);
                recordBean.goldLabel = csvRecord.get(csvRecord.size() - 2);
                String[] modelLabels = csvRecord.get(csvRecord.size() - 1).split("/");
                recordBean.modelLabel = modelLabels[0];
                if (modelLabels.length > 1) {
                    recordBean.probability = Double.parseDouble(modelLabels[1]);
                } else {
                    recordBean.probability = 0.0;
                }
            } else if (csvRecord.size() == 2) {
                recordBean.goldLabel = csvRecord.get(0);
                String[] modelLabels = csvRecord.get(1).split(":");
                recordBean.modelLabel = modelLabels[0];
                if (modelLabels.length > 1) {
                    // Every character other than a digit or a dot is removed before parsing, so
                    // "0.75" stays 0.75, but a minus sign or an exponent would also be dropped.
                    recordBean.probability = Double.parseDouble(modelLabels[1].replaceAll("[^0-9.]",""));
                } else {
                    recordBean.probability = 0.0;
                }
            }
            return recordBean;
        }
    }
}
