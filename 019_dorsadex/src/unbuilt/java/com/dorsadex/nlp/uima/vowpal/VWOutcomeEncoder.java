package com.dorsadex.nlp.uima.vowpal;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cleartk.ml.encoder.outcome.OutcomeEncoder;

/**
 * Encodes (outcome, {@link Integer}) pairs, where outcomes are {@link String}s. This class also
 * provides the ability to write out a mapping file that lists these pairs, which can be later
 * read for label labeling.
 *
 */
public class VWOutcomeEncoder implements OutcomeEncoder<String, Integer> {

	private static final long serialVersionUID = -4592095619017878663L;

	public static final String LOOKUP_FILE_NAME = "outcome-lookup.txt";

	/**
	 * Both maps change together, so each outcome and its index stay a one-to-one pair.
	 */
	private final Map<String, Integer> map = new TreeMap<String, Integer>();

	private final Map<Integer, String> reverseMap = new TreeMap<Integer, String>();

	private int nextIndex = 1;

	private final int stepSize;

	/**
	 * Starts label numbers from 1 with step size 1. Use {@link #VWOutcomeEncoder(int, int)} for
	 * other number sequence.
	 */
	public VWOutcomeEncoder() {
	    this.stepSize = 1;
	}

	/**
	 * @param startFrom - start label numbers from
	 * @param stepSize - step size for increment label number. Some examples: step size 2 and start from 0 - 0, 2, 4, 6 ;  step size 1 and start from 1: 1, 2 ,3; step size 1 and start from -1: -1, 0, 1;
	 * */
	public VWOutcomeEncoder(int startFrom, int stepSize) {
        // With startFrom -1 and stepSize 2 the indexes run -1, 1, 3, so binary data uses -1 and 1
        // for the first two outcomes seen.
        this.nextIndex = startFrom;
        this.stepSize = stepSize;
    }

	/**
	 * Given an outcome, returns the {@link Integer} value it encodes via the internal mapping. The
	 * mapping will grow as new outcomes are seen.
	 *
	 * @return The {@link Integer} encoding of <code>outcome</code>, or <code>null</code> if
	 *         outcome is <code>null</code>.
	 */
	@Override
	public Integer encode(String outcome) {
		if (outcome == null)
			return null;
		if (!this.map.containsKey(outcome)) {
			this.map.put(outcome, this.nextIndex);
			this.reverseMap.put(this.nextIndex, outcome);
			// Indexes follow first-seen order, not the alphabetical order of the TreeMap keys.
			this.nextIndex += stepSize;
		}
		return this.map.get(outcome);
	}

	/**
	 * Given an {@link Integer}, returns the {@link String} it decodes to via the internal mapping.
	 *
	 * @return A {@link String}, or <code>null</code> if <code>outcome</code> is
	 *         <code>null</code> or the internal mapping does not contain <code>outcome</code>.
	 */
	@Override
	public String decode(Integer index) {
		if (index == null)
			return null;
		return this.reverseMap.get(index);
	}

	/**
	 * Writes the current encoder's mapping file to <i>directory</i>.
	 *
	 * @param directory
	 *            The directory where <i>outcome-lookup.txt</i> should be written.
	 * @throws IOException
	 */
	public void finalizeOutcomeSet(File directory) throws IOException {
		File outcomeLookupFile = new File(directory, LOOKUP_FILE_NAME);
		// Any existing lookup file is overwritten.
		PrintWriter pw = new PrintWriter(outcomeLookupFile);
		List<Integer> keys = new ArrayList<Integer>(this.map.values());
		// Sorting by index lists labels numerically, e.g. "-1 NO" before "1 YES". Lines end with
		// "\n" on every platform.
		Collections.sort(keys);
		for (int key : keys) {
			pw.format("%d %s\n", key, this.reverseMap.get(key));
		}
		pw.close();
	}

}
