package com.dorsadex.nlp.uima.api.balancing.smote;

import cc.mallet.types.Instance;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps at most maxN instances, ordered by ascending cost. NaN in costs marks a slot that is still
 * free.
 */
class KInstanceCollection {

	private final int maxN;
	private final double[] costs;
	private final ArrayList<Instance> items;

	public KInstanceCollection(int maxN) {
		this.maxN = maxN;
		costs = new double[maxN];
		items = new ArrayList<>(maxN);
		Arrays.fill(costs, Double.NaN);
	}

	public void put(double cost, Instance value) {
		// Find index to insert new element
		int index = insertionIndex(cost, costs);
		if (index != -1) {
			// Shift the costs so they stay aligned with the items
			System.arraycopy(costs, index, costs, index + 1, costs.length - index - 1);
			costs[index] = cost;
			items.add(index, value);
			int size = items.size();
			if(size > maxN) {
				items.remove(size-1);
			}
		}
	}

	/**
	 * Finds the position where the new element should be inserted.
	 * If not found then returns -1
	 *
	 * @param cost  Cost of the element we want to insert
	 * @param costs Array of costs
	 * @return Insertion index
	 */
	private static final int insertionIndex(double cost, double[] costs) {
		for (int i = 0; i < costs.length; i++) {
			// Find a free space
			if (Double.isNaN(costs[i])) {
				return i;
			}
			// If found an element with larger cost then the new one goes before it
			if (costs[i] > cost) {
				// A strictly greater comparison places a new element after earlier ones with the
				// same cost.
				return i;
			}
		}
		// Returned when every slot is full and no stored cost exceeds the new one, so the element
		// is dropped.
		return -1;
	}

	public double[] getCosts() {
		// This is the internal array itself; slots that were never filled stay NaN.
		return costs;
	}

	public Instance[] getValues() {
		return items.toArray(new Instance[0]);
	}

}
