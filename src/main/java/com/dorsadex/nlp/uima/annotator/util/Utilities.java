/*
 * Static helpers for text-attribute annotators. They count or extract dates, numbers, image tags
 * and words with regular expressions, turn number and price strings into doubles, build
 * character-shape signatures, and deduplicate or relocate ClearTK Chunk annotations by their
 * covered text. The only state is precompiled, immutable Pattern constants, so the methods keep no
 * state between calls and need no call order. Counting methods share countMatches, and the five
 * shape methods share getCharType. Most patterns use java.util.regex; isNumber uses the re2j
 * engine.
 */
package com.dorsadex.nlp.uima.annotator.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cleartk.ne.type.Chunk;

/**
 * Static class that consists of a compilation of methods that are used much throughout the document attributes annotators modules.
 *
 */
public final class Utilities {

  /**
   * Both price patterns are used through matches(), so the leading .* lets any text come first but
   * the whole string must end right after the number. For example, "Price: $12.50" matches, while
   * "$5 each" does not.
   */
  static final private Pattern PRICE_CURRENCY_FIRST_PATTERN = Pattern.compile(".*(?:[$€£₤￥¥円]|USD|EUR|GBP|CAD|CRC|JPY)\\s*\\d+(?:[.,]\\d+)?");
  /**
   * The trailing form accepts only the five listed codes after the number. For example, "100 EUR"
   * matches.
   */
  static final private Pattern PRICE_CURRENCY_LAST_PATTERN = Pattern.compile(".*\\d+(?:[.,]\\d+)?\\s*(?:USD|EUR|GBP|CAD|CRC)");

  /**
   * Matches a single token: an optional currency code or symbol before or after (possibly in
   * parentheses), an optional minus, then either comma-grouped thousands or a plain digit run,
   * with an optional decimal part. "$1,234.50" and "1234" match, but "12,34" fails because a comma
   * must be followed by exactly three digits.
   */
  static final private com.google.re2j.Pattern NUMBER_PATTERN = com.google.re2j.Pattern.compile("^(?:(?:\\(\\s*)?(?:USD|EUR|GBP|JPY|€|£|₤|￥|¥|円|\\$)(?:\\s*\\))?\\s*)?(?:-\\s*)?[0-9]{1,3}(?:(?:[,]?[0-9]{3})*|[0-9]*)(?:[.][0-9]+)?(?:\\s*(?:\\(\\s*)?(?:USD|EUR|GBP|JPY|€|£|₤|￥|¥|円|\\$)(?:\\s*\\))?)?$");



  /**
   * Private so the class cannot be instantiated.
   */
  private Utilities() {
  }

  public static int getDateCountInString(String s) {
    return countMatches(DATE_PATTERN, s);
  }

  /**
   * The input is trimmed first, so with wholeWord set, surrounding spaces do not stop the ^...$
   * match.
   */
  public static int getDigitGroupNumberCountInString(String s, boolean wholeWord) {
    final Pattern pattern = wholeWord ? NUMBER_PATTERN_WHOLE_STRING : NUMBER_PATTERN_PARTIAL_STRING;
    return countMatches(pattern, s.trim());
  }
  
  public static boolean isDigitGroupNumberMatchPartially(String s) {
    return NUMBER_PATTERN_PARTIAL_STRING.matcher(s.trim()).find();
  }

  public static List<String> getDigitGroupNumberMatchesInString(String s, boolean wholeWord) {
    final Pattern pattern = wholeWord ? NUMBER_PATTERN_WHOLE_STRING : NUMBER_PATTERN_PARTIAL_STRING;
    final Matcher matcher = pattern.matcher(s.trim());
    List<String> matches = new ArrayList<>();
    while (matcher.find()) {
      // Skips empty matches so that only real digit groups are returned.
      if (!matcher.group(0).isEmpty()) {
        matches.add(matcher.group(0));
      }
    }
    return matches;
  }

  public static Double convertDigitGroupNumberToDouble(String s) {
    // The last '.' is taken as the decimal point, and every other non-digit is stripped.
    // "1,234.56" gives "1234" plus ".56", which is 1234.56. Because the test is > 0, a '.' at
    // index 0 is dropped, so ".5" becomes 5.0. Input with no digits leaves "" and makes
    // parseDouble throw NumberFormatException.
    int lastIndexOfPoint = s.lastIndexOf('.');
    String entirePart;
    String fractionPart = "";
    if (lastIndexOfPoint > 0) {
      entirePart = s.substring(0, lastIndexOfPoint).replaceAll("\\D", "");
      fractionPart = s.substring(lastIndexOfPoint + 1).replaceAll("\\D", "");
      fractionPart = "." + fractionPart;
    } else {
      entirePart = s.replaceAll("\\D", "");
    }
    return Double.parseDouble(entirePart.concat(fractionPart));
  }

  public static int getDigitGroupFloatCountInString(String s, boolean wholeWord) {
    final Pattern pattern = wholeWord ? FLOAT_NUMBER_PATTERN_WHOLE_STRING : FLOAT_NUMBER_PATTERN;
    return countMatches(pattern, s.trim());
  }

  public static int getDigitGroupIntegerCountInString(String s, boolean wholeWord) {
    final Pattern pattern = wholeWord ? INT_NUMBER_PATTERN_WHOLE_STRING : INT_NUMBER_PATTERN;
    return countMatches(pattern, s.trim());
  }

  public static int getImgCountInString(String s) {
    return countMatches(IMG_PATTERN, s);
  }

  public static int getWordsCountInString(String s) {
    return countMatches(WORD_PATTERN, s);
  }

  public static Set<String> getUniqueWords(String s) {
    final Matcher wordMatcher = WORD_PATTERN.matcher(s);
    Set<String> uniqueWords = new HashSet<>();
    while (wordMatcher.find()) {
      uniqueWords.add(wordMatcher.group());
    }
    return uniqueWords;
  }

  /**
   * Run-length shape signature in which lowercase runs are written as a bare 'x' and every other
   * run is written with its length. After trimming, "AB12cd" becomes "X2N2x". A blank string
   * returns "".
   */
  public static String getX1xN3Pattern(String s) {
    final StringBuilder sb = new StringBuilder();
    if ((s = s.trim()).length() == 0) return "";
    char curCharType = getCharType(s.charAt(0));
    int count = 1;

    for (int i = 1; i < s.length(); i++) {
      char c = s.charAt(i);
      char newCharType = getCharType(c);
      if (newCharType == curCharType) {
        ++count;
      } else {
        // Flushes the finished run before starting to count the new character type. The same flush
        // is repeated after the loop for the last run.
        if (curCharType == 'x')
          sb.append(curCharType);
        else
          sb.append(curCharType).append(count);

        curCharType = newCharType;
        count = 1;
      }
    }
    if (curCharType == 'x')
      sb.append(curCharType);
    else
      sb.append(curCharType).append(count);
    return sb.toString();
  }

  /**
   * Same run scan, but digit runs collapse to a bare 'N'. "AB12cd" gives "X2Nx2".
   */
  public static String getX1x1NPattern(String s) {
    final StringBuilder sb = new StringBuilder();
    if ((s = s.trim()).length() == 0) return "";
    char curCharType = getCharType(s.charAt(0));
    int count = 1;

    for (int i = 1; i < s.length(); i++) {
      char c = s.charAt(i);
      char newCharType = getCharType(c);
      if (newCharType == curCharType) {
        ++count;
      } else {
        if (curCharType == 'N')
          sb.append(Character.toString(curCharType));
        else
          sb.append(Character.toString(curCharType)).append(Integer.toString(count));

        curCharType = newCharType;
        count = 1;
      }
    }
    if (curCharType == 'N')
      sb.append(Character.toString(curCharType));
    else
      sb.append(Character.toString(curCharType)).append(Integer.toString(count));
    return sb.toString();
  }

  /**
   * Every run keeps its length. "AB12cd" gives "X2N2x2".
   */
  public static String getX1x2N3Pattern(String s) {
    final StringBuilder sb = new StringBuilder();
    if ((s = s.trim()).length() == 0) return "";
    char curCharType = getCharType(s.charAt(0));
    int count = 1;

    for (int i = 1; i < s.length(); i++) {
      char c = s.charAt(i);
      char newCharType = getCharType(c);
      if (newCharType == curCharType) {
        ++count;
      } else {
        sb.append(Character.toString(curCharType)).append(Integer.toString(count));

        curCharType = newCharType;
        count = 1;
      }
    }
    sb.append(Character.toString(curCharType)).append(Integer.toString(count));
    return sb.toString();
  }

  /**
   * Uppercase runs collapse to a bare 'X'. "AB12cd" gives "XN2x2".
   */
  public static String getXx2N3Pattern(String s) {
    final StringBuilder sb = new StringBuilder();
    if ((s = s.trim()).length() == 0) return "";
    char curCharType = getCharType(s.charAt(0));
    int count = 1;

    for (int i = 1; i < s.length(); i++) {
      char c = s.charAt(i);
      char newCharType = getCharType(c);
      if (newCharType == curCharType) {
        ++count;
      } else {
        if (curCharType == 'X')
          sb.append(Character.toString(curCharType));
        else
          sb.append(Character.toString(curCharType)).append(Integer.toString(count));

        curCharType = newCharType;
        count = 1;
      }
    }
    if (curCharType == 'X')
      sb.append(Character.toString(curCharType));
    else
      sb.append(Character.toString(curCharType)).append(Integer.toString(count));
    return sb.toString();
  }

  /**
   * Only the sequence of character types is kept, with no counts. "AB12cd" gives "XNx".
   */
  public static String getXxNPattern(String s) {
    final StringBuilder sb = new StringBuilder();
    if ((s = s.trim()).length() == 0) return "";
    char curCharType = getCharType(s.charAt(0));

    for (int i = 1; i < s.length(); i++) {
      char c = s.charAt(i);
      char newCharType = getCharType(c);
      if (newCharType != curCharType) {
        sb.append(Character.toString(curCharType));
        curCharType = newCharType;
      }
    }
    sb.append(Character.toString(curCharType));
    return sb.toString();
  }

  /**
   * Only ASCII A-Z, a-z and 0-9 are classed. Accented letters, spaces and punctuation all become
   * '_', so "a b" gives types x, _, x.
   */
  public static char getCharType(char c) {
    if (isUpperCaseLetter(c))
      return 'X';
    else if (isLowerCaseLetter(c))
      return 'x';
    else if (isDigit(c))
      return 'N';
    else
      return '_';
  }

  /**
   * Returns a collection of unique chunks, meaning that there is no duplication in the string value of the chunk annotation
   */
  public static Collection<Chunk> getUniqueValueChunks(Collection<Chunk> chunks) {
    // Keeps the first chunk seen for each exact covered text and preserves input order. The
    // comparison is case- and punctuation-sensitive.
    List<Chunk> newChunks = new ArrayList<>();
    HashSet<String> foundChunkValues = new HashSet<>();
    for (Chunk annot : chunks) {
      final String value = annot.getCoveredText();
      if (!foundChunkValues.contains(value)) {
        foundChunkValues.add(value);
        newChunks.add(annot);
      }
    }
    return newChunks;
  }

  /**
   * Moves the location of one chunk to match the location of another chunk based on if they have the same value.
   * This function helps remove duplicates based on string value.
   *
   * @param annotations       chunks whose locations are used as reference
   * @param defaultAnnotation chunks to update and deduplicate
   * @return the collection of the updated chunks from the defaultAnnotations
   */
  public static Collection<Chunk> adjustChunkLocationByValue(Collection<Chunk> annotations,
                                                             Collection<Chunk> defaultAnnotation,
                                                             boolean caseSensitive,
                                                             boolean matchByPunc) {
    List<Chunk> newChunks = new ArrayList<>();
    // Keyed by normalized text. If several reference chunks share a text, the later one overwrites
    // the earlier, so the last one wins.
    Map<String, Chunk> annotationsAsMap = new HashMap<>();
    List<String> firstBeginEnd = new ArrayList<>();
    for (Chunk annot : annotations) {
      final String annotKey = annot.getBegin() + "_" + annot.getEnd();
      firstBeginEnd.add(annotKey);
      String annotText = annot.getCoveredText();
      if (!matchByPunc) {
        annotText = removePuncPrefixSuffixAndTrim(annotText);
      }
      if (!caseSensitive) {
        annotText = annotText.toLowerCase();
      }
      annotationsAsMap.put(annotText, annot);
    }
    HashSet<String> foundTexts = new HashSet<>();
    // Iterates over a copy of the input. The Chunk objects themselves have begin and end changed
    // in place.
    for (Chunk defAnnot : new ArrayList<>(defaultAnnotation)) {
      String defaultValue = defAnnot.getCoveredText();
      if (!matchByPunc) {
        defaultValue = removePuncPrefixSuffixAndTrim(defaultValue);
      }
      if (!caseSensitive) {
        defaultValue = defaultValue.toLowerCase();
      }
      // Only the first default chunk for each normalized text is kept; later duplicates are
      // dropped.
      if (foundTexts.contains(defaultValue)) {
        continue;
      }
      if (annotationsAsMap.containsKey(defaultValue)) {
        Chunk annot = annotationsAsMap.get(defaultValue);
        // Moves the chunk to the reference chunk's span. Chunks with no matching reference keep
        // their own span and are still returned.
        defAnnot.setBegin(annot.getBegin());
        defAnnot.setEnd(annot.getEnd());
      }
      newChunks.add(defAnnot);
      foundTexts.add(defaultValue);
    }
    return newChunks;
  }

  /**
   * Strips at most one punctuation character from each end, together with the whitespace around
   * it. "(Price)" becomes "Price", but "((x))" becomes "(x)".
   */
  public static String removePuncPrefixSuffixAndTrim(String text) {
    text = text.replaceFirst("^\\s*\\p{Punct}\\s*", "").trim();
    text = text.replaceFirst("\\s*\\p{Punct}\\s*$", "").trim();
    return text;
  }

  private static boolean isLowerCaseLetter(char c) {
    return (c >= 'a' && c <= 'z');
  }

  private static boolean isUpperCaseLetter(char c) {
    return (c >= 'A' && c <= 'Z');
  }

  private static boolean isDigit(char c) {
    return (c >= '0' && c <= '9');
  }

  /**
   * Counts non-overlapping find() hits, so a character consumed by one match cannot begin another.
   */
  private static int countMatches(Pattern pattern, String s) {
    final Matcher matcher = pattern.matcher(s);
    int count = 0;
    while (matcher.find()) {
      count++;
    }
    return count;
  }

  private static List<String> findMatches(Pattern pattern, String s) {
    final Matcher matcher = pattern.matcher(s);
    List<String> matches = new ArrayList<>();
    while (matcher.find()) {
      if (!matcher.group(0).isEmpty()) {
        matches.add(matcher.group(0));
      }
    }
    return matches;
  }

  /**
   * Requires a '.' followed by digits. The trailing non-digit is consumed into the match, so in
   * whole-string mode "12.5x" still matches, as does "12.5".
   */
  static final private String FLOAT_NUMBER_REGEX = "(?:\\s*[€£₤$¥￥円]\\s*)?[0-9]{1,3}(?:[,.][0-9]{1,3})*\\.[0-9]+(?:\\D|$)";
  static final private Pattern FLOAT_NUMBER_PATTERN = Pattern.compile(FLOAT_NUMBER_REGEX, Pattern.CASE_INSENSITIVE);
  static final private Pattern FLOAT_NUMBER_PATTERN_WHOLE_STRING = Pattern.compile("^" + FLOAT_NUMBER_REGEX + "$", Pattern.CASE_INSENSITIVE);

  /**
   * The lookbehind and lookahead reject digits next to a decimal point, so "3.75" counts as no
   * integers at all. A three-digit group such as "1.000" is still read as a grouped integer.
   */
  static final private String INT_NUMBER_REGEX = "(?<![0-9]\\.[0-9]?)(?:\\s*[€£₤$￥¥円]\\s*)?[0-9]{1,3}(?:[,.][0-9]{3})*(?!\\.[0-9])(?:\\D|$)";
  static final private Pattern INT_NUMBER_PATTERN = Pattern.compile(INT_NUMBER_REGEX, Pattern.CASE_INSENSITIVE);
  static final private Pattern INT_NUMBER_PATTERN_WHOLE_STRING = Pattern.compile("^" + INT_NUMBER_REGEX + "$", Pattern.CASE_INSENSITIVE);

  /**
   * The lookbehind stops a match from starting right after a digit, comma or point. In "Total
   * 1,250.00 due", the partial pattern finds "1,250.00" as one match.
   */
  static final private String NUMBER_REGEX = "(?<=[^\\d,.]|^)(?:\\s*[€£₤$]\\s*)?[0-9]{1,3}(?:[,.]?[0-9]{1,3})*(?:\\.[0-9]+)?(?=\\D|$)";
  static final private Pattern NUMBER_PATTERN_PARTIAL_STRING = Pattern.compile(NUMBER_REGEX, Pattern.CASE_INSENSITIVE);
  static final private Pattern NUMBER_PATTERN_WHOLE_STRING = Pattern.compile("^" + NUMBER_REGEX + "$", Pattern.CASE_INSENSITIVE);
  
  /**
   * Used as a replaceAll alternation, so each listed code, symbol, comma, parenthesis and
   * whitespace character is removed wherever it appears.
   */
  static final private String CURRENCY_REGEX = "(?:USD|EUR|GBP|JPY|円|￥|¥|€|£|₤|\\$|,|\\(|\\)|\\s)";
  /**
   * The first alternative matches numeric day, month and year joined by '/', '.' or '-', as in
   * "12/05/2020". The second matches a day from 01 to 31, a three-letter month abbreviation and a
   * 2- or 4-digit year, as in "05 Mar 2021".
   */
  static final private Pattern DATE_PATTERN = Pattern.compile("(?:(?:\\d{1,2})[/.-](?:\\d{1,2})[/.-](?:\\d{2,4}))|(?:(?:3[0-1]|2["
      +"0-9]|1[0-9]|0[1-9])[\\s{1}|/|-]"
      +"(?:Jan|JAN|Feb|FEB|Mar|MAR|Apr|APR|May|MAY|Jun|JUN|Jul|JUL|Aug|AUG|Sep|SEP|Oct|OCT|Nov|NOV|Dec|DEC)[\\s{1}|/|-]\\d{2}(?:\\d{2})?(?:\\D|$))", Pattern.CASE_INSENSITIVE);

  /**
   * Counts only tags that end with "/>". "<img src=x/>" is counted.
   */
  static final private Pattern IMG_PATTERN = Pattern.compile("<img[^>]+/>", Pattern.CASE_INSENSITIVE);
  /**
   * \w covers ASCII letters, digits and underscore, so "don't" counts as two words. getUniqueWords
   * is case-sensitive, so "The the" gives two entries.
   */
  static final private Pattern WORD_PATTERN = Pattern.compile("([\\w]+)", Pattern.CASE_INSENSITIVE);

  private static final String PUNCT_PREFIX_REGEX = "^\\s*\\p{Punct}\\s*";
  private static final String PUNCT_SUFFIX_REGEX = "\\s*\\p{Punct}\\s*$";

  private final static Pattern COMMAS_PATTERN = Pattern.compile(",");
  private final static Pattern CURRENCY_SYMBOLS_PATTERN = Pattern.compile("\\p{Sc}");

  public static boolean isNumber(String token) {
      return NUMBER_PATTERN.matcher(token).matches();
  }

  /**
   * Strips currency markers, parentheses, whitespace and commas, then parses the rest. A minus
   * sign is kept. "(USD) -1,234.50" becomes -1234.5, and any other leftover text throws
   * NumberFormatException.
   */
  public static double convertToNum(String token) {
    token = token.replaceAll(CURRENCY_REGEX, "");
    token = token.replaceAll(",", "");
    return Double.parseDouble(token);
  }

  public static boolean isTextNumber(String strNum) {
    if (strNum == null || strNum.length() == 0)
      return false;
    boolean isNum = true;
    // Every whitespace-separated token must be a number on its own. "12 34" gives true, and "12 a"
    // gives false.
    String[] tokens = strNum.split("[\\s]+");
    for (String token : tokens)
      isNum = isNum && isNumber(token);
    return isNum;
  }

  public static Double parsePrice(String price) {
    try {
      // Returns null instead of throwing when the normalized text cannot be parsed. "€1,299.99"
      // gives 1299.99, while "USD 10" keeps its letters and gives null.
      return Double.parseDouble(normalizePriceValue(price));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public static String normalizePriceValue(String value) {
    // Removes every Unicode currency symbol (\p{Sc}) and then every comma. Letter codes such as
    // "USD" are left unchanged.
    return COMMAS_PATTERN.matcher(CURRENCY_SYMBOLS_PATTERN.matcher(value).replaceAll("")).replaceAll("");
  }

  public static boolean isPrice(String text) {
    // Commas are removed first, so grouped amounts such as "$1,299.99" reach the patterns as
    // "$1299.99".
    text = text.replace(",", "");
    return (Utilities.PRICE_CURRENCY_FIRST_PATTERN.matcher(text).matches() ||
                Utilities.PRICE_CURRENCY_LAST_PATTERN.matcher(text).matches());
  }
}
