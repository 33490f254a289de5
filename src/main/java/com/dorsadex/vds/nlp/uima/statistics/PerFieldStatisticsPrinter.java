/*
 * Folds the result types of all documents into per-field counts and writes one CSV row per field
 * with confusion counts, precision, recall, F1 and accuracy. print tallies the types in a multiset
 * per field name and passes the tallies to printRecords, which does the arithmetic and the file
 * writing.
 */
package com.dorsadex.vds.nlp.uima.statistics;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerFieldStatisticsPrinter implements StatisticsPrinter {

	private static final Logger logger = LoggerFactory.getLogger(PerFieldStatisticsPrinter.class);

	public static final String PER_FIELD_STATS_CSV_FILE_NAME = "per-field-statistics.csv";

	@Override
	public void print(Path targetFolder, Map<String, List<FieldStatistics>> statisticsMap) {
		Map<String, Multiset<ResultType>> statsByField = new HashMap<>();
		statisticsMap.values().stream()
				.flatMap(Collection::stream)
				.forEach(fieldStatistics -> {
					Multiset<ResultType> resultTypes =
							statsByField.computeIfAbsent(fieldStatistics.getField(), s -> HashMultiset.create());
					// Occurrences from every document add to the same tally for that field name.
					resultTypes.add(fieldStatistics.getType());
				});
		printRecords(targetFolder, statsByField);
	}

	protected void printRecords(Path targetFolder, Map<String, Multiset<ResultType>> countsByField) {
		try (CSVPrinter csvPrinter = new CSVPrinter(
				Files.newBufferedWriter(targetFolder.resolve(PER_FIELD_STATS_CSV_FILE_NAME), StandardOpenOption.CREATE,
						StandardOpenOption.TRUNCATE_EXISTING),
				CSVFormat.RFC4180.withHeader("FIELD", "TP", "TN", "FP", "FN", "P", "R", "F1", "A")
		)) {
			for (Map.Entry<String, Multiset<ResultType>> e : countsByField.entrySet()) {
				String field = e.getKey();
				Multiset<ResultType> stat = e.getValue();

				int tp = stat.count(ResultType.TP);
				int tn = stat.count(ResultType.TN);
				// A single FP_FN result counts once as a false positive and once as a false
				// negative.
				int fp = stat.count(ResultType.FP) + stat.count(ResultType.FP_FN);
				int fn = stat.count(ResultType.FN) + stat.count(ResultType.FP_FN);

				// Example: TP 3, TN 4, FP 0, FN 1 and FP_FN 1 give fp 1 and fn 2, so precision
				// 0.75, recall 0.6, F1 6/9 ≈ 0.667 and accuracy 7/10 = 0.7. A zero denominator
				// yields NaN, e.g. precision when tp and fp are both zero.
				double precision = (double) tp / (tp + fp);
				double recall = (double) tp / (tp + fn);
				double f1 = 2 * tp / (2.0 * tp + fp + fn);
				double accuracy = (double) (tp + tn) / (tp + tn + fp + fn);

				csvPrinter.printRecord(field, tp, tn, fp, fn, precision, recall, f1, accuracy);
			}
		} catch (IOException e) {
			// I/O failures are only logged, so the caller gets no error.
			logger.error("Could not write per fields statistics.", e);
		}
	}

}
