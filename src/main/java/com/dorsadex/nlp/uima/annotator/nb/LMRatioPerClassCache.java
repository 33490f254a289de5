/*
 * Loads per-class ratio CSV files once per file name and serves copies from a process-wide cache.
 * getInstance hands out the single instance, created lazily through the holder class. load parses
 * a file through parseRatioFile on its first request and keeps the result in the static
 * ratioMapsCache.
 */
package com.dorsadex.nlp.uima.annotator.nb;

import com.google.common.base.Charsets;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Caches a map [ngram, map[feature name : feature value]] from discriminative ngram Naive Bayes per class csv model file */
public class LMRatioPerClassCache {
	private final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public static final String TERM_HEADER = "__term__";

	private static final Map<String, Map<String, Map<String, Double>>> ratioMapsCache = new ConcurrentHashMap<>();

	private LMRatioPerClassCache() {
	}

	public Object2ObjectMap<String, Map<String, Double>> load(final String ratioFileName) {
		// Locking the whole cache makes the exists check, parse and put one step, so concurrent
		// callers parse a given file at most once. A file that is absent and never cached gives an
		// empty map, while a cached entry is returned even if its file has since gone. Each call
		// returns a new outer map, but the inner per-class maps are shared with the cache.
		synchronized (ratioMapsCache) {
			final boolean fileExists = Paths.get(ratioFileName).toFile().exists();
			final boolean initCache = fileExists && !ratioMapsCache.containsKey(ratioFileName);

			if (initCache) {
				final Object2ObjectMap<String, Map<String, Double>> ngramToCounts = parseRatioFile(ratioFileName);
				ratioMapsCache.put(ratioFileName, ngramToCounts);
				return new Object2ObjectOpenHashMap<>(ngramToCounts);
			} else {
				final Map<String, Map<String, Double>> cached = ratioMapsCache.get(ratioFileName);
				return cached == null ? new Object2ObjectOpenHashMap<>() : new Object2ObjectOpenHashMap<>(cached);
			}
		}
	}

	private static Object2ObjectMap<String, Map<String, Double>> parseRatioFile(final String vdrFile) {
		final Object2ObjectMap<String, Map<String, Double>> result = new Object2ObjectOpenHashMap<>();
		final CSVFormat csvFormat = CSVFormat.RFC4180.withHeader().withSkipHeaderRecord();
		try (final CSVParser csvParser = CSVParser.parse(new File(vdrFile), Charsets.UTF_8, csvFormat)) {
			// Each column besides __term__ is read as a class name with a double value. A
			// non-numeric cell throws NumberFormatException, which is not wrapped, and a repeated
			// ngram row replaces the earlier one.
			for (final CSVRecord csvRecord : csvParser) {
				final Map<String, Double> perClassHash = new Object2DoubleOpenHashMap<>();
				final String ngram = csvRecord.get(TERM_HEADER);
				csvRecord.toMap().entrySet().stream()
						.filter(entry -> {
							if (!TERM_HEADER.equals(entry.getKey())) {
								return true;
							}
							return false;
						})
						.forEach(entry -> perClassHash.put(entry.getKey(), Double.parseDouble(entry.getValue())));
				result.put(ngram, perClassHash);
			}
		} catch (IOException e) {
			logger.debug("LM Ratio file cannot be read properly");
			throw new SdkException(e);
		}

		return result;
	}

	public static LMRatioPerClassCache getInstance() {
		return LMRationFeatureCacheHolder.instance;
	}

	private static class LMRationFeatureCacheHolder {
		private static LMRatioPerClassCache instance = new LMRatioPerClassCache();
	}
}
