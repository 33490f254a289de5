/*
 * Builds a multinomial naive Bayes model, at most once per JVM, from training files under
 * email/mnb/all/train/preprocess, relative to the working directory. It reads per-category word
 * counts from .txt files and per-category document counts and names from .dat files, then computes
 * Laplace-smoothed word probabilities and category priors. The constructor's three steps must run
 * in that order, since the probabilities need both count tables. The feature extractors read the
 * finished model through getCondProd, getPrior and getCategoryNames. These return the internal map
 * and arrays themselves, so a change made by one caller is seen by every user.
 */
package com.dorsadex.nlp.uima.fe.tfidf;

import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Singleton class for MNB.
 */
public class MnbSingleton {

	/**
	 * Number of immediate subdirectories of the training directory; it sizes the prior, document
	 * count and category name arrays.
	 */
	private final int categoryCount;
	private final HashMap<String, Map<Integer, Integer>> wordCounts = new HashMap<>(); // Integer= category , Integer= word count
	private final int[] documentCountInCategory;
	private final double[] prior;
	private final String[] categoryNames;
	private final Map<String, Map<Integer, Double>> condProd = new HashMap<>();//Map<< word, Map<category, prob>>

	// singleton
	private static class Holder {
		/**
		 * Built on the first getInstance call, when the JVM initializes Holder; a load failure is
		 * rethrown from the static initializer wrapped in SdkException.
		 */
		static MnbSingleton instance;
		static {
			try {
				instance = new MnbSingleton();
			} catch (Exception e) {
				throw new SdkException(e);
			}
		}
	};

	private MnbSingleton() throws Exception {
		File file = new File("email/mnb/all/train/preprocess/");
		categoryCount = file.list(DirectoryFileFilter.INSTANCE).length;
		prior = new double[categoryCount];
		documentCountInCategory = new int[categoryCount];
		categoryNames = new String[categoryCount];

		loadWordCounts(file);
		loadDocumentCounts(file);
		computeProbabilities();
	}

	public static MnbSingleton getInstance() {
		return Holder.instance;
	}

	private void loadWordCounts(final File file) throws IOException {
		// reads term counts for word in category
		wordCounts.clear();
		Collection<File> vocabFiles = FileUtils.listFiles(file, new SuffixFileFilter(".txt"), TrueFileFilter.INSTANCE);
		if ((vocabFiles == null) || (vocabFiles.isEmpty())) {
			throw new IOException("Word Count file does not exist");
		}
		// Each .txt file found anywhere below the directory takes the next category index, in the
		// order FileUtils.listFiles returns them, so the index is tied to listing order rather
		// than to a directory name.
		int category = -1;
		for (File vocabFile : vocabFiles) {
			category++;
			try (BufferedReader br = new BufferedReader(new FileReader(vocabFile))) {
				String s;
				while ((s = br.readLine()) != null) {
					// A line needs a word and a count separated by a tab. Shorter lines are
					// ignored, extra fields are dropped, and Integer.valueOf throws on a
					// non-numeric count. If a word repeats in one file, its last count wins.
					String arr[] = s.split("\\t");
					if (arr.length >= 2) {
						// Words are stored XML-escaped, so a word containing & is keyed as &amp;.
						arr[0] = StringEscapeUtils.escapeXml(arr[0]);
						Map<Integer, Integer> countsByCategory;
						if (wordCounts.containsKey(arr[0])) {
							countsByCategory = wordCounts.get(arr[0]);
						} else {
							countsByCategory = new HashMap<>();
						}
						countsByCategory.put(category, Integer.valueOf(arr[1]));
						wordCounts.put(arr[0], countsByCategory);
					}
				}
			}
		}
	}

	private void loadDocumentCounts(File file) throws IOException {
		// reads number of documents in each category
		for (int x = 0; x < categoryCount; x++) {
			documentCountInCategory[x] = 0;
		}
		Collection<File> vocabFiles = FileUtils.listFiles(file, new SuffixFileFilter(".dat"), TrueFileFilter.INSTANCE);
		if ((vocabFiles == null) || (vocabFiles.isEmpty())) {
			throw new IOException("TF-IDF file does not exist");
		}
		String s;
		int category = -1;
		// Each .dat file takes the next index in listing order and names that category after its
		// parent directory.
		for (File vocabFile : vocabFiles) {
			category++;
			categoryNames[category] = vocabFile.getParentFile().getName();
			try (BufferedReader br = new BufferedReader(new FileReader(vocabFile))) {
				while ((s = br.readLine()) != null) {
					// Only the first NUM DOCUMENTS line with exactly two tab-separated fields is
					// used; a file without one leaves the category at zero documents.
					if (s.startsWith("NUM DOCUMENTS")) {
						String arr[] = s.split("\\t");
						if (arr.length == 2) {
							documentCountInCategory[category] = Integer.valueOf(arr[1]);
							break;
						}
					}
				}
			}
		}
	}

	private void computeProbabilities() {
		int totalDocCount = 0;
		condProd.clear();
		for (int x = 0; x < categoryCount; x++) {
			totalDocCount += documentCountInCategory[x];
		}
		for (int category = 0; category < categoryCount; category++) {
			int trainingDocuments = documentCountInCategory[category];
			// The prior is the category's share of all training documents; for example, 30 and 10
			// documents give 0.75 and 0.25.
			prior[category] = (double) trainingDocuments / (double) totalDocCount;
			// word count in category
			Map<String, Integer> classTokenCount = new HashMap<>();
			for (String word : wordCounts.keySet()) {
				if (wordCounts.get(word).containsKey(category)) {
					classTokenCount.put(word, wordCounts.get(word).get(category));
				} else {
					classTokenCount.put(word, 0);
				}
			}
			int classTokenCountSum = 0;
			// Laplace smoothing, +1 for each word in each class
			for (String word : wordCounts.keySet()) {
				classTokenCountSum += classTokenCount.get(word) + 1;
			}
			for (String word : wordCounts.keySet()) {
				Map<Integer, Double> probabilityByCategory;//<Integer= category of word, Double = probability>
				if (condProd.containsKey(word)) {
					probabilityByCategory = condProd.get(word);
				} else {
					probabilityByCategory = new HashMap<>();
				}
				// Add-one smoothing over the whole vocabulary: counts 2, 0 and 1 give a sum of 3 +
				// 1 + 2 = 6, so the probabilities are 0.5, 1/6 and 1/3, and an unseen word still
				// gets a nonzero value. The zero branch covers an empty vocabulary.
				double prob = classTokenCountSum > 0 ? (double) (classTokenCount.get(word) + 1) / (double) classTokenCountSum : 0;
				probabilityByCategory.put(category, prob);
				condProd.put(word, probabilityByCategory);
			}
		}
	}

	public Map<String, Map<Integer, Double>> getCondProd() {
		return condProd;
	}

	public String[] getCategoryNames() {
		return categoryNames;
	}

	public double[] getPrior() {
		return prior;
	}
}
