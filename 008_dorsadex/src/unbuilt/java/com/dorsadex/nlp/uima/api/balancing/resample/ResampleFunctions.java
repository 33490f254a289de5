/*
 * Holds interchangeable rules, each turning a label and the multiset of per-label counts into a
 * target instance count for that label. Some rules scale only the label's own count. Others derive
 * one figure from all labels' counts and return it whatever label is asked.
 */
package com.dorsadex.nlp.uima.api.balancing.resample;

import com.google.common.collect.Multiset;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ResampleFunctions {

	private ResampleFunctions() {
	}

	public static class KeepOriginalCount implements IResampleCountFunction {
		@Override
		public int getExpectedInstancesCount(String label, Multiset<String> labelCountMap) {
			return labelCountMap.count(label);
		}
	}

	public static class ToMaxCount implements IResampleCountFunction {
		@Override
		public int getExpectedInstancesCount(String label, Multiset<String> labelCountMap) {
			// Counts {a:3, b:7, c:5} give 7 for every label, and an empty multiset gives 0.
			return labelCountMap.elementSet().stream().map(labelCountMap::count).max(Integer::compare).orElse(0);
		}
	}

	public static class ToMinCount implements IResampleCountFunction {
		@Override
		public int getExpectedInstancesCount(String label, Multiset<String> labelCountMap) {
			return labelCountMap.elementSet().stream().map(labelCountMap::count).min(Integer::compare).orElse(0);
		}
	}

	public static class ToAverageCount implements IResampleCountFunction {
		@Override
		public int getExpectedInstancesCount(String label, Multiset<String> labelCountMap) {
			// Counts {a:3, b:4} average 3.5; rounding to seven significant digits keeps 3.5, and
			// intValue truncates it to 3.
			return BigDecimal.valueOf(labelCountMap.elementSet().stream()
					.mapToInt(labelCountMap::count)
					.average().orElse(0))
					.round(MathContext.DECIMAL32)
					.intValue();
		}
	}

	public static class DownSampleMaxClass implements IResampleCountFunction {
		private final double coef;

		public DownSampleMaxClass() {
			coef = 1.0;
		}

		public DownSampleMaxClass(double coef) {
			this.coef = coef;
		}

		@Override
		public int getExpectedInstancesCount(String label, Multiset<String> labelCountMap) {
			Set<String> countSet = labelCountMap.elementSet();
			// With fewer than two labels there is nothing to sum beside the largest, so the target
			// is 0.
			if(countSet.size() < 2) {
				return 0;
			}
			// Sums every count except the largest and scales by coef, so counts {2, 3, 10} give
			// (2+3)*1.0 = 5, the same for every label.
			return (int) Math.round(countSet.stream()
					.mapToInt(labelCountMap::count)
					.sorted().limit(countSet.size()-1)
					.sum() * coef);

		}
	}

	public static class DownSampleToMeanPlusOneStdev implements IResampleCountFunction {

		@Override
		public int getExpectedInstancesCount(String label, Multiset<String> labelCountMap) {
			Set<String> countSet = labelCountMap.elementSet();
			if(countSet.size() < 2) {
				return 0;
			}
			double sum = 0;
			List<Double> dataArray = new ArrayList<>();

			for (String s : countSet) {
				int count = labelCountMap.count(s);
				dataArray.add((double) count);
				sum += count;
			}

			double mean = sum / countSet.size();
			double std = Math.sqrt(variance(dataArray, mean));
			// Counts {1, 1, 10} have mean 4 and standard deviation about 4.24, so the label with
			// 10 is capped at 8 and the others keep 1.
			if (labelCountMap.count(label) > mean + std)
				return (int) (mean + std);
			else
				return labelCountMap.count(label);

		}

		private static double stdev(List<Double> a, Double mean) {
			return Math.sqrt(variance(a, mean));
		}

		/**
		 * This is the population variance, dividing by the list size; a null or empty list gives
		 * 0.
		 */
		private static double variance(List<Double> a, Double mean) {
			if (a == null || a.isEmpty()) {
				return 0.0;
			}
			double sqrDiffSum = 0.0;
			// find sum
			for (double i : a) {
				sqrDiffSum += (i - mean) * (i - mean);
			}
			// variance is average of squared differences
			return sqrDiffSum / a.size();
		}
	}

	public static class Ratio implements IResampleCountFunction {

		private double r = 1.0;

		public Ratio() {}

		public Ratio(double r) {
			this.r = r;
		}

		@Override
		public int getExpectedInstancesCount(String label, Multiset<String> labelCountMap) {
			// With r = 1.5, a count of 3 gives round(4.5) = 5.
			return (int) Math.round(r * labelCountMap.count(label));
		}

	}

}
