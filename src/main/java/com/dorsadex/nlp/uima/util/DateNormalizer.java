/*
 * Normalizes a date string to an output pattern through DateUtil, with MM/dd/yyyy as the default.
 * As a Function it uses only the matched text on the pair's right side and ignores the pattern.
 * Unparseable input gives null.
 */
package com.dorsadex.nlp.uima.util;

import com.dorsadex.nlp.uima.util.regex.RegexPattern;

import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

public class DateNormalizer implements Function<Pair<RegexPattern,String>, String> {

  private String dateOutputFormat = DateUtil.OUTPUT_DATE_PATTERN;

  public DateNormalizer(String format){
    this.dateOutputFormat = format;
  }
  public DateNormalizer(){  }

  @Override
  public String apply (Pair<RegexPattern,String> result) {
    return DateUtil.getFormattedDate(result.getRight(), dateOutputFormat);
  }

  public String apply (String input) {
    return DateUtil.getFormattedDate(input, dateOutputFormat);
  }


}
