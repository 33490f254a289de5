/*
 * Turns a tab-separated score table with a header row into one number built from its CORRECT
 * counts. Each row's TAG is checked against the excluded tags given to the constructor, and each
 * kept row becomes a TagResult holding its count. When nothing is excluded and a row tagged
 * OVERALL (in any case) exists, that row's score is returned. Otherwise the scores of all kept
 * rows are summed and divided by 10000. A read failure yields 0.0.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.score;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Score based on the total count of correct results.
 */
public final class TotalCorrectCountScore implements ScoreFunction {
    private static final Logger logger = LoggerFactory.getLogger(TotalCorrectCountScore.class);

    /**
     * Tags to skip; it is a set, so repeated constructor arguments collapse into one entry.
     */
    private final Set<String> excludes = new HashSet<>();

    public TotalCorrectCountScore(String ...excludes) {
        Collections.addAll(this.excludes, excludes);
    }


    @Override
    public final Double score(File scoreFile) {

        // withHeader takes column names from the first row, so the file needs TAG and CORRECT
        // columns; TDF splits fields on tabs.
        try (CSVParser csvParser = CSVParser.parse(scoreFile, Charsets.UTF_8, CSVFormat.TDF.withHeader())) {
            List<CalculateScoreUtil.TagResult> tagResults = new ArrayList<>();
            csvParser.forEach(row -> {
                final String tag = row.get("TAG");

                if (excludes.isEmpty() || !excludes.contains(tag)) {
                    // A CORRECT value that is not an integer throws NumberFormatException, which
                    // the IOException handler below does not catch.
                    double correct = Integer.parseInt(row.get("CORRECT"));
                    CalculateScoreUtil.TagResult tagResult = new CalculateScoreUtil.TagResult(tag, correct, correct, correct);
                    tagResults.add(tagResult);
                }
            });

            Optional<CalculateScoreUtil.TagResult> overall = tagResults.stream()
                    .filter(tagResult -> "OVERALL".equalsIgnoreCase(tagResult.getTag()))
                    .findAny();

            if (excludes.isEmpty() && overall.isPresent()) {
                return overall.get().getScore();
            } else {
                double scoreSum = 0.0;
                for (CalculateScoreUtil.TagResult tag : tagResults) {
                    scoreSum += tag.getScore();
                }
                // Every kept row adds to this sum, an OVERALL row included; for example, kept rows
                // scoring 3000 and 2000 give 0.5.
                return scoreSum / 10000.0;
            }

        } catch (IOException e) {
            logger.error("Error caluclating score. Score 0.0 will be returned.", e);
            return 0.0;
        }
    }
}
