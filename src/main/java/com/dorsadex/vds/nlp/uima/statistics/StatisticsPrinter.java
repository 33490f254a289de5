package com.dorsadex.vds.nlp.uima.statistics;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Map keys are file names. Each list holds that document's statistics, possibly several per field.
 */
public interface StatisticsPrinter {
	/**
	 * Prints statistics in form of per field stats per document
	 *
	 * @param targetFolder the folder where to store output file
	 * @param documentStatistics map of file name vs. field statistics with this name
	 */
	void print(Path targetFolder, Map<String, List<FieldStatistics>> documentStatistics);
}
