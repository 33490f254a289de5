/*
 * Writes one CSV row per document that sets gold, extracted and post-processed values side by side
 * for every field. It first gathers every field name seen in any document, then builds seven
 * columns per name from that set. For each map entry it collects that document's occurrences of
 * each field and joins them with a pipe. Headers and row cells both iterate the same set, which
 * keeps each cell under its own column.
 */
package com.dorsadex.vds.nlp.uima.statistics;

import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoldVsExtractedStatisticsPrinter implements StatisticsPrinter {

	private static final Logger logger = LoggerFactory.getLogger(GoldVsExtractedStatisticsPrinter.class);

	public static final String OUTPUT_FILE_NAME = "gold-vs-extracted-statistics.csv";

	@Override
	public void print(Path targetFolder, Map<String, List<FieldStatistics>> statisticsMap) {
		final Path targetPath = targetFolder.resolve(OUTPUT_FILE_NAME);

		// The names go into a HashSet, so column order follows hash iteration, not input or
		// alphabetical order.
		final Set<String> fields = statisticsMap.values().stream()
				.flatMap(Collection::stream)
				.map(FieldStatistics::getField)
				.collect(Collectors.toSet());

		List<String> headers = new ArrayList<>();
		headers.add("file_name");
		fields.forEach(field -> {
			headers.add(field + "_gold");
			headers.add(field + "_extracted");
			headers.add(field + "_post_processed");
			headers.add(field + "_model_score");
			headers.add(field + "_final_score");
			headers.add(field + "_error_type");
			headers.add(field + "_reason");
		});
		final String[] headerSet = headers.toArray(new String[headers.size()]);
		// Any existing file is truncated, and the text is written as UTF-8.
		try (CSVPrinter csvPrinter = new CSVPrinter(
				Files.newBufferedWriter(targetPath, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
						StandardOpenOption.TRUNCATE_EXISTING),
				CSVFormat.RFC4180.withHeader(headerSet))
		) {
			// Row order follows the iteration order of the given map.
			for (Map.Entry<String, List<FieldStatistics>> entry : statisticsMap.entrySet()) {
				List<String> values = new ArrayList<>();
				values.add(entry.getKey());
				for (String field : fields) {
					// A document without this field yields an empty list, so all seven of its
					// cells become empty strings.
					List<FieldStatistics> occurrences = findFieldStatistics(entry.getValue(), field);
					values.add(occurrences.stream().map(FieldStatistics::getGoldValue).collect(Collectors.joining("|")));
					values.add(occurrences.stream().map(FieldStatistics::getExtractedValue).collect(Collectors.joining("|")));
					values.add(occurrences.stream().map(FieldStatistics::getPostProcessedValue).collect(Collectors.joining("|")));
					// Each score is rounded half-up to four places, e.g. 0.12345 becomes 0.1235
					// and zero becomes 0.0000; two occurrences give a cell such as 0.9000|0.4500.
					values.add(occurrences.stream().map(FieldStatistics::getModelScore)
							.map(s -> s.setScale(4, RoundingMode.HALF_UP).toString()).collect(Collectors.joining("|")));
					values.add(occurrences.stream().map(FieldStatistics::getFinalScore)
							.map(s -> s.setScale(4, RoundingMode.HALF_UP).toString()).collect(Collectors.joining("|")));
					values.add(occurrences.stream().map(FieldStatistics::getType).map(t -> t == null ? "" : t.name()).collect(Collectors.joining("|")));
					values.add(occurrences.stream().map(FieldStatistics::getReason).map(r -> r == null ? "" : r.name()).collect(Collectors.joining("|")));
				}
				csvPrinter.printRecord(values);
			}
		} catch (Exception e) {
			// Any exception is logged and swallowed, so the caller is not told and the file may be
			// left partly written.
			logger.error("Could not write gold vs extracted statistics.", e);
		}
	}

	/**
	 * Matches names exactly and case-sensitively, and keeps the input order.
	 */
	protected List<FieldStatistics> findFieldStatistics(Collection<FieldStatistics> statisticsList, String fieldName) {
		return statisticsList.stream()
				.filter(o -> o.getField().equals(fieldName))
				.collect(Collectors.toList());
	}
}
