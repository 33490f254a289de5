/*
 * Parses one result file into Sequence and Token rows linked to the given Document. Each JSON
 * record found in the file becomes a saved Sequence, and SvmTokenBuilder builds its tokens and
 * spans, which are saved too. The document takes its score from the first record and its token
 * count as the sum over all sequences. A file that yields no records is rejected.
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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SvmParserService implements IParserService {

    @Autowired
    private SequenceRepository sequenceRepository;
    @Autowired
    private TokenRepository tokenRepository;

    @Autowired
    private SvmTokenBuilder tokenBuilder;

    @Override
    public void parseFile(Run run, File sourceFile, Document document) throws IOException, InvalidFileFormatException {
        ObjectMapper mapper = new ObjectMapper();

        long tokenCount = 0;
        long sequenceCount = 0;
        for (Object line : FileUtils.readLines(sourceFile, Charsets.UTF_8)) {
            // Each match runs from a { to the first following }, extended by a directly following
            // "} when present, and is read as one JsonRecord, so a single line can hold several
            // records.
            Pattern pattern = Pattern.compile("\\{.+?\\}(\"\\}|)");
            Matcher matcher = pattern.matcher(line.toString());
            while (matcher.find()) {
                // Malformed JSON in a match makes Jackson throw, and the method exits with that
                // exception as an IOException.
                JsonRecord result = mapper.readValue(matcher.group(), JsonRecord.class);
                // Only the first record sets the document score; the scores of later records are
                // ignored.
                if (document.getScore() == null) {
                    document.setScore(result.getScore());
                }

                Sequence sequence = new Sequence();
                sequence.setDocument(document);
                sequence.setProbability(result.getSentenceScore());
                // The sequence is saved before its tokens are built so that tokens and spans can
                // refer to it.
                sequenceRepository.save(sequence);
                sequenceCount++;
                List<Token> tokens = tokenBuilder.buildToken(sequence, result);
                long tokenInSequence = tokens.size();
                sequence.setTokenCount(tokenInSequence);
                tokenCount += tokenInSequence;
                for (Token token : tokens) {
                    tokenRepository.save(token);
                }
            }
        }
        // Also covers files that have lines but no matching record; in that case nothing has been
        // saved for this document.
        if (sequenceCount == 0){
            throw new InvalidFileFormatException("Empty file", sourceFile, ParserTypes.SVM_FORMAT);
        }
        document.setTokenCount(tokenCount);
    }
}
