package com.dorsadex.nlp.uima.api.balancing.sampling;

import cc.mallet.types.Instance;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps up to maxN instances ordered by ascending cost. In costs, NaN marks an unused slot.
 */
class KInstanceCollection {
    /**
     * Maximum number of values to keep at any time
     */
    private final int maxN;
    /**
     * The costs of the current top-k items
     */
    private final double costs[];
    /**
     * The values of the current top-k items
     */
    private final List<Instance> items;

    /**
     * Construct a KInstanceCollection to track the minimum cost items up to max number.
     *
     * @param maxN Number of items to keep
     */
    public KInstanceCollection(int maxN) {
        // With maxN 0 nothing is ever stored.
        this.maxN = maxN;
        costs = new double[maxN];
        items = new ArrayList<>(maxN);

        // NaN slots accept any cost, so the first maxN puts always land.
        Arrays.fill(costs, Double.NaN);
    }

    public KInstanceCollection(KInstanceCollection other) {
        this.maxN = other.maxN;
        costs = Arrays.copyOf(other.costs, maxN);
        items = new ArrayList<>(other.items);
    }

    /**
     * Add a new item with given cost to the collection
     *
     * @param cost The cost for the item
     * @param val  The value of the item
     */
    public void put(double cost, Instance val) {
        // Find index to insert
        int insertAt = findInsertIndex(cost, costs);

        // If the cost is less than an existing cost, insert value into costs and items arrays
        if (insertAt != -1) {
            // Shift values back to make room for new cost and value
            System.arraycopy(costs, insertAt, costs, insertAt + 1, costs.length - insertAt - 1);

            // Place cost and value at correct index
            costs[insertAt] = cost;
            items.add(insertAt, val);

            // Only if items > current max items is one dropped
            if (items.size() > maxN) {
                // The shift already pushed the last cost out, and this drops the matching item so
                // both stay aligned.
                items.remove(items.size() - 1);
            }
        }
    }

    /**
     * Return the collection
     *
     * @return The items in the collection
     */
    public Instance[] getValues() {
        return items.toArray(new Instance[0]);
    }

    @VisibleForTesting
    protected double[] getCosts() {
        // Returns the live array, not a copy.
        return costs;
    }

    /**
     * Obtain column where cost would inserted into row
     *
     * @param cost The new cost
     * @param row  The current costs
     * @return The column where cost would be inserted
     */
    private static int findInsertIndex(double cost, double row[]) {
        // A cost equal to an existing one goes after it, so earlier items win ties. With maxN 3
        // and costs 1, 4, NaN, putting 2 gives 1, 2, 4. Putting 5 after that returns -1 and is
        // dropped.
        for (int i = 0; i < row.length; i++) {
            if (Double.isNaN(row[i]) || row[i] > cost) {
                return i;
            }
        }

        return -1;
    }
}
