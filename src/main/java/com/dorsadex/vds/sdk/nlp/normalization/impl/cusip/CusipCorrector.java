package com.dorsadex.vds.sdk.nlp.normalization.impl.cusip;

import es.usc.citius.hipster.algorithm.Algorithm;
import es.usc.citius.hipster.algorithm.Hipster;
import es.usc.citius.hipster.graph.GraphBuilder;
import es.usc.citius.hipster.graph.GraphSearchProblem;
import es.usc.citius.hipster.graph.HipsterDirectedGraph;
import es.usc.citius.hipster.model.problem.SearchProblem;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The CUSIP corrector itself (to be applied to CUSIPs which are candidates)
 * 
 * The main idea here is to find the shortest path in a graph G = (V,E)
 * We want to find the sequence of characters which
 * (a) have the biggest probability according to the confusion matrices
 * (b) pass the check character rule
 * To this end 
 * we build a graph describing all feasible (position, running checksum) states.
 * A node for position p (0-7) and running checksum s (0-9) has the id 10 * p + s.
 * The path starts at START_NODE = 100 and ends at END_NODE = 101.
 * The edges are
 * a) from (p - 1, s) (or START_NODE for p = 0) to (p, (s + value of x) mod 10) using a character x - the weight of the edge
 *    is the offset minus log(probability) of the character x (the probability is estimated using confusion matrices)
 * b) from (7, s) to END_NODE using a character x which is the correct check character for s.
 * 
 * Every path START_NODE -> ... -> END_NODE spells a CUSIP with a valid check character.
 * 
 * We find the shortest path for the graph and build the corrected string
 *
 */
public class CusipCorrector extends CusipCorrectionModelBase {

	private GraphBuilder<Integer, Double> graphBuilder;
	private HipsterDirectedGraph graph;
	/**
	 *  (left node, right node) -> (character, offset - log(probability))
	 */
	private Map<Integer, Pair<Character, Double>> edge2char;
	/** the corresponding score of the solution*/
	private double score;
	/** a large (arbitrary) offset to calculate the score*/
	private static final double logProbOffset = 21;

	public CusipCorrector() {
		super();
	}
	
	/**
	 * Get the score of the solution.
	 * @return the geometric mean of the character probabilities along the found path
	 */
	public double getScore() {
		return score;
	}

	/**
	 * Convert an edge key to a pair of nodes
	 * 
	 * @param id
	 * @return a pair of integers
	 */
	private static int[] nodeId2Nodes(int id) {
		// Inverse of nodePair2Edge2CharId: 45 * 256 + 52 = 11572 decodes to 45 and 52.
		int[] ret = new int[2];
		ret[0] = id / 256;
		ret[1] = id % 256;
		return ret;
	}

	/**
	 * Make a unified key for an edge in a graph
	 * 
	 * @param from
	 *            - left node
	 * @param to
	 *            - right node to
	 * @return the edge key
	 */
	private static int nodePair2Edge2CharId(int from, int to) {
		return from * 256 + to;
	}

	/**
	 * Add the edges for a character at a position
	 * 
	 * @param position
	 *            - position of the edge to be added (0-8)
	 * @param goldChar
	 *            - character for the edge
	 * @param logProb
	 *            - log likelihood(goldChar|x) (where x is the original
	 *            character)
	 * @throws InvalidParameterException
	 */
	private void addEdge(int position, char goldChar, double logProb) throws InvalidParameterException {
		logProb = logProbOffset - logProb; // make it nonnegative 
		// Lowercased so CusipChar2V gives letters their value.
		goldChar = Character.toLowerCase(goldChar);
		int[] nodesFrom = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		int[] startNode = {100}; // a virtual start position
		// Position p draws from states 10 * (p - 1) to 10 * (p - 1) + 9; position 0 draws only
		// from the start node, with running sum 0.
		if (position > 0) {
			for (int i = 0; i < 10; i++)
				nodesFrom[i] += 10 * (position - 1);
		} else {
			nodesFrom = startNode;
		}

		for (int i = 0; i < nodesFrom.length; i++) {
			int node = nodesFrom[i];
			int trgNode;
			if (position < 8) {
				// Example: from node 13 (sum 3) at position 2, 'c' adds 1 + 2 = 3 and reaches node
				// 26.
				trgNode = (i + CusipCorrectionUtils.CusipChar2V(goldChar, position)) % 10 + 10 * position;
			} else if ( CusipCorrectionUtils.CusipCheckLastChar(goldChar, i)) {
				trgNode = 101; // add an edge to the last virtual position
			} else {
				continue;
			}
			// we leave only minimal edges
			int edge2charKey = nodePair2Edge2CharId(node, trgNode);
			Pair<Character, Double> storedEdge = edge2char.get(edge2charKey);
			if (storedEdge == null || storedEdge.getRight() > logProb) {
				edge2char.put(edge2charKey, new ImmutablePair<Character, Double>(goldChar, logProb));
			}
		}

	}

	/**
	 * Build a graph data structure for the shortest path problem using the
	 * extracted sequence
	 * 
	 * @param extractedCUSIP
	 */
	private void build(String extractedCUSIP) {
		graphBuilder = GraphBuilder.create();
		edge2char = new ConcurrentHashMap<>();
		int len = extractedCUSIP.length();
		// Any other length leaves the edge map empty, so no path exists and the correction returns
		// null.
		if (len != 9)
			return;

		for (int i = 0; i < 9; i++) {
			String chExtracted = CusipCorrectionUtils.getExtractedWithContext(extractedCUSIP, i, leftContext, rightContext);
			Map<String, Map<Character, MutableInt>> matrix = getConfusionMatrices().get(i);
			// A context missing from the matrix adds no edges at that position, which cuts every
			// path.
			if (matrix.containsKey(chExtracted)) {
				int frequencySum = 0;
				for (Map.Entry<Character, MutableInt> kv : matrix.get(chExtracted).entrySet()) {
					frequencySum += kv.getValue().getValue();
				}
				for (Map.Entry<Character, MutableInt> kv : matrix.get(chExtracted).entrySet()) {
					char chGolden = kv.getKey();
					int frequency = kv.getValue().getValue();
					// A zero count gives negative infinity, which falls below the threshold.
					double logProb = Math.log(frequency) - Math.log(frequencySum);
					if (logProb > -6.9077) { // do not capture unlikely options frequency < 1/1000 - it reduces the graph a lot
						addEdge(i, chGolden, logProb);
					}
				}
			}
		}

		for (Map.Entry<Integer, Pair<Character, Double>> entry : edge2char.entrySet()) {
			int[] edge = nodeId2Nodes(entry.getKey());
			int from = edge[0];
			int to = edge[1];
			char ch = entry.getValue().getKey();
			double weight = entry.getValue().getValue();

			graphBuilder.connect(from).to(to).withEdge(weight);
		}

		graph = graphBuilder.createDirectedGraph();
	}

	/**
	 * Correct CUSIP
	 * 
	 * @param extractedCUSIP
	 *            - a CUSIP extracted by the NER-model
	 * @return a corrected CUSIP
	 */
	public String correctCusip(String extractedCUSIP) {
		try {
			build(extractedCUSIP);
			SearchProblem searchProblem = GraphSearchProblem.startingFrom(100).in(graph).takeCostsFromEdges()
					.build();

			Algorithm.SearchResult result = Hipster.createDijkstra(searchProblem).search(101);

			List<List<Integer>> paths = result.getOptimalPaths();
			if (paths.size() == 0)
				return null;
			List<Integer> nodes = paths.get(0);
			// A complete path is the start node, eight position nodes and the end node.
			if (nodes.size() != 10)
				return null;
			StringBuilder corrected = new StringBuilder();
			score = 0;

			for (int i = 0; i < 9; i++) {
				int id = nodePair2Edge2CharId(nodes.get(i), nodes.get(i + 1));
				Pair<Character, Double> value = edge2char.get(id);
				corrected.append(value.getLeft());
				score += value.getRight();
			}
			// score / 9 is the mean weight, so this is exp(mean logProb), the geometric mean of
			// the probabilities: nine picks of probability 0.5 give 0.5.
			score = Math.exp(logProbOffset - score/9);
			return corrected.toString();
		} catch (Exception e) {
			return null; // no feasible path for some reason
		}
	}

}
