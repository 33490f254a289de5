/*
 * Parses a file holding one JSON record per line into Sequence and Token rows for a document.
 * Consecutive records with the same sentence score form one sequence; a change of score saves a
 * new sequence and sets the finished sequence's token count. Lines that fail to parse are logged
 * and skipped, a file that yields no sequence raises InvalidFileFormatException, and the
 * document's total token count is set at the end.
 */
package com.dorsadex.ml.statistics.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsadex.ml.statistics.dao.SequenceRepository;
import com.dorsadex.ml.statistics.dao.TokenRepository;
import com.dorsadex.ml.statistics.domain.Document;
import com.dorsadex.ml.statistics.domain.Run;
import com.dorsadex.ml.statistics.domain.Sequence;
import com.dorsadex.ml.statistics.domain.Token;
import com.dorsadex.ml.statistics.exception.InvalidFileFormatException;
import com.dorsadex.ml.statistics.json.JsonRecord;
import com.dorsadex.ml.statistics.service.IParserService;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JsonParserService implements IParserService {

    private static final Logger LOG = LoggerFactory.getLogger(JsonParserService.class);

    @Autowired
    private SequenceRepository sequenceRepository;

    @Autowired
    private TokenRepository tokenRepository;

    @Autowired
    private JsonTokenBuilder tokenBuilder;

    @Override
    public void parseFile(Run run, File sourceFile, Document document) throws IOException, InvalidFileFormatException {

        ObjectMapper mapper = new ObjectMapper();

        // tokenCount covers the whole file, while tokenInSequence is reset whenever a new sequence
        // begins.
        long tokenCount = 0;
        long tokenInSequence = 0;
        long sequenceCount = 0;
        Double sequenceScore = null;
        Sequence sequence = null;

        int lineNum = 0;
        // The whole file is read into memory before any line is parsed.
        for (final Object line : FileUtils.readLines(sourceFile, Charsets.UTF_8)) {
            try {
                lineNum++;
                JsonRecord result = mapper.readValue(line.toString(), JsonRecord.class);

                // A new sequence starts on the first record and whenever the score differs from
                // the previous one. Scores 0.9, 0.9, 0.7 give two sequences with 2 and 1 tokens;
                // equal scores that are not adjacent still start separate sequences, and a null
                // score starts a new sequence on every line.
                if (sequenceScore == null || !sequenceScore.equals(result.getSentenceScore())) {
                    if (sequence != null) {
                        // The finished sequence gets its count only here, when the next sequence
                        // begins, because that is the point where its last token is known.
                        sequence.setTokenCount(tokenInSequence);
                    }
                    sequence = new Sequence();
                    sequenceScore = result.getSentenceScore();
                    sequence.setDocument(document);
                    sequence.setProbability(sequenceScore);

                    sequenceRepository.save(sequence);

                    sequenceCount++;
                    tokenInSequence = 0;
                }

                Token token = tokenBuilder.buildToken(sequence, result);

                // Tokens with neither a gold nor a model label are not saved, yet they still count
                // toward both token totals below.
                if (token.getModelLabel() != null || token.getGoldLabel() != null) {
                    tokenRepository.save(token);
                }

                tokenCount++;
                tokenInSequence++;

            } catch (IOException e) {
                LOG.error("Exception thrown while processing line {}", lineNum, e);
            }
        }

        // The last sequence never sees a following score change, so its count is set after the
        // loop.
        if (sequence != null) {
            sequence.setTokenCount(tokenInSequence);
        }

        // Zero sequences means that no line parsed, which covers both empty and fully malformed
        // files.
        if (sequenceCount == 0) {
            throw new InvalidFileFormatException("Empty or malformed file", sourceFile, ParserTypes.CRF_JSON);
        }

        document.setTokenCount(tokenCount);
    }
}
