package com.zallero.dorsadex.utils.math;

import com.zallero.dorsadex.utils.collections.CollectionUtil;

import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.rank.Median;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/**
 * Some math functions using Apache commons math3 implementations
 */
public class MathUtils {

  private MathUtils() {
  }

  /**
   * An empty array yields NaN, which the long overloads turn into 0.
   */
  public static double getMedian(double... values) {
    return new Median().evaluate(values);
  }

  public static long getMedian(long... values) {
    // Truncates toward zero, e.g. the median of 1 and 2 is 1.5, returned as 1. Longs above 2^53
    // lose precision in the double step.
    return Double.valueOf(getMedian(CollectionUtil.convertLongsToDoubles(values))).longValue();
  }

  /**
   * Get 90 percentile value
   *
   * @param values values
   * @return value
   */
  public static double getPercentile90(double... values) {
    // The result may be interpolated between two inputs, so it need not equal any given value.
    return new Percentile(90.0).evaluate(values);
  }

  /**
   * Get 90 percentile value
   *
   * @param values values
   * @return value
   */
  public static long getPercentile90(long... values) {
    return Double.valueOf(getPercentile90(CollectionUtil.convertLongsToDoubles(values))).longValue();
  }

  /**
   * Get mean value for values array
   *
   * @param values values
   * @return value
   */
  public static double getMeanValue(double... values) {
    return new Mean().evaluate(values);
  }

  /**
   * Get mean value for values array
   *
   * @param values values
   * @return value
   */
  public static long getMeanValue(long... values) {
    return Double.valueOf(getMeanValue(CollectionUtil.convertLongsToDoubles(values))).longValue();
  }
}
