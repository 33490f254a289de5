/*
 * Turns one CSV row into an initialized AccountExtractorRule. The pattern, flags and the two
 * booleans go to the constructor, the optional columns go through setters, and initPatterns runs
 * last. One lookup helper treats a missing column and an empty cell the same way, as absent.
 */
package com.dorsadex.nlp;

import com.dorsadex.nlp.ssi.AccountExtractorRule;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads an account number rule from a row of the rules CSV (with header). Columns: match_regexp,
 * regexp_flags (java.util.regex.Pattern flags as a number), smart_replacer and yesno_answer
 * (true/false), group_num, group_extract (a template such as "${1}${2}"), confidence (0 to 100),
 * preproc_matches and preproc_repls (one regex / replacement a line, in pairs), left_context and
 * right_context. Empty cells keep the rule's defaults.
 */
public final class CSVReaderAccountExtractorRule {

  private CSVReaderAccountExtractorRule() {
  }

  /**
   * @return the rule of the row, or null for a row without match_regexp
   */
  public static AccountExtractorRule readFromCSV(CSVRecord record) {
    String matchRegexp = get(record, "match_regexp");
    // An absent or empty pattern makes the row yield null, so callers must skip null results.
    if (matchRegexp == null) {
      return null;
    }
    String flags = get(record, "regexp_flags");
    // Missing flags default to 0, while a non-numeric cell throws NumberFormatException.
    // Boolean.parseBoolean turns null or any text other than true, in any case, into false.
    AccountExtractorRule rule = new AccountExtractorRule(matchRegexp,
        flags == null ? 0 : Integer.parseInt(flags),
        Boolean.parseBoolean(get(record, "smart_replacer")),
        Boolean.parseBoolean(get(record, "yesno_answer")));

    String groupNum = get(record, "group_num");
    if (groupNum != null) {
      // Parsed only when present; text such as 2a throws NumberFormatException.
      rule.setGroupNum(Integer.parseInt(groupNum));
    }
    // Passed through as it is, so the rule receives null when the cell is missing or empty.
    rule.setGroupExtract(get(record, "group_extract"));
    String confidence = get(record, "confidence");
    if (confidence != null) {
      // Parsed as an integer with no range check, so a value such as 150 is stored as given.
      rule.setConfidence(Integer.parseInt(confidence));
    }
    String preprocMatches = get(record, "preproc_matches");
    if (preprocMatches != null) {
      rule.setPreprocMatches(lines(preprocMatches));
      // Replacements are read only when matches exist. record.get is called directly here, so a
      // missing preproc_repls column throws IllegalArgumentException, while an empty cell becomes
      // one empty line.
      rule.setPreprocRepls(lines(StringUtils.defaultString(record.get("preproc_repls"))));
    }
    rule.setLeftContext(get(record, "left_context"));
    rule.setRightContext(get(record, "right_context"));
    // Runs after every setter, so it sees the final values.
    rule.initPatterns();
    return rule;
  }

  private static String get(CSVRecord record, String column) {
    // A column missing from the header and an empty cell both yield null.
    return record.isMapped(column) && StringUtils.isNotEmpty(record.get(column)) ? record.get(column) : null;
  }

  private static List<String> lines(String cell) {
    // Splits on LF or CRLF. The limit of -1 keeps trailing empty lines, so the cell a followed by
    // a newline gives the list a and an empty string.
    return Arrays.asList(cell.split("\\r?\\n", -1));
  }
}
