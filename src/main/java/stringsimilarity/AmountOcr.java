/*
 * Scores how far apart two amount strings are through looser and looser comparisons. Identical
 * strings after removing whitespace give 0. An equal value after mapping look-alike letters and
 * parsing separators gives 0.01, and equal digits after dropping separators and trailing zeros
 * give 0.02. Anything else gives 1.
 */
package stringsimilarity;

import com.dorsadex.vds.nlp.similarity.StringSimilarity;

import java.math.BigDecimal;

/**
 * Distance in the range 0 to 1 between two OCR'd amounts. Each normalisation step returns its own
 * fixed distance once the strings match, so earlier steps give lower distances.
 */
public class AmountOcr implements StringSimilarity {

  /**
   * Prints the similarity of sample pairs; arguments are ignored.
   */
  public static void main(String[] args) {
    AmountOcr amountOcr = new AmountOcr();
    // Prints 0.99, because 1234.50 and 1234.5 compare equal.
    System.out.println(amountOcr.similarity("1,234.50", "1234.5"));
    // Becomes $1,254.50 after removing the space and mapping l, S and O, which parses to 1254.50,
    // so it also prints 0.99.
    System.out.println(amountOcr.similarity("$ l,2S4.5O", "1,254.50"));
    // The last separator decides the decimals, so 1.234,50 also parses as 1234.50 and prints 0.99.
    System.out.println(amountOcr.similarity("1.234,50", "1,234.50"));
    // Digits 12345 and 43215 differ, so this prints 0.0.
    System.out.println(amountOcr.similarity("1234.50", "4321.50"));
  }

  @Override
  public double similarity(String string1, String string2) {
    return 1 - distance(string1, string2);
  }

  /**
   * Calculates distance between two amounts. If test case is not erroneous, then it should be ~ 0.
   * Otherwise, it should be ~ 1.
   */
  public double distance(String string1, String string2) {
    // Two null or empty values count as equal (0); exactly one empty gives 1.
    if ((string1 == null || string1.isEmpty()) && (string2 == null || string2.isEmpty()))
      return 0;
    else if ((string1 == null || string1.isEmpty()) || (string2 == null || string2.isEmpty()))
      return 1;

    string1 = string1.replaceAll("\\s", "");
    string2 = string2.replaceAll("\\s", "");

    // identical strings
    if (string1.equals(string2))
      return 0d;

    string1 = mapOcrNumberChars(string1);
    string2 = mapOcrNumberChars(string2);

    BigDecimal amount1 = toAmount(string1);
    BigDecimal amount2 = toAmount(string2);

    // compareTo ignores scale, which equals would not, so 1234.50 and 1234.5 compare as 0.
    if (amount1 != null && amount2 != null && amount1.compareTo(amount2) == 0)
      return 0.01d; // same amount after mapping OCR number chars and separators

    // Example: 12.34 parses as 12.34 but 1,234 as 1234, yet both leave digits 1234; likewise 1200
    // and 12 both leave 12.
    string1 = string1.replaceAll("[^0-9]", "").replaceAll("0+$", "");
    string2 = string2.replaceAll("[^0-9]", "").replaceAll("0+$", "");

    if (!string1.isEmpty() && string1.equals(string2))
      return 0.02d; // same digits, separators or trailing zeroes misread

    return 1;
  }

  /**
   * Reads an amount whose decimal separator is the last '.' or ',' followed by one or two digits
   * at the end; other separators group thousands. Null when no number is left.
   */
  private BigDecimal toAmount(String str) {
    String digits = str.replaceAll("[^0-9.,]", "");
    String decimals = "";
    // Requires a separator and one or two digits at the end, so .5 gives 0.5, 12. gives 12.0, and
    // 1,234 is read as 1234.0.
    if (digits.matches(".*[.,]\\d{1,2}")) {
      int separator = Math.max(digits.lastIndexOf('.'), digits.lastIndexOf(','));
      decimals = digits.substring(separator + 1);
      digits = digits.substring(0, separator);
    }
    digits = digits.replaceAll("[.,]", "");
    // With no digits left, the result is null and the caller skips the value comparison.
    if (digits.isEmpty() && decimals.isEmpty())
      return null;
    return new BigDecimal((digits.isEmpty() ? "0" : digits) + "." + (decimals.isEmpty() ? "0" : decimals));
  }

  /**
   * Maps alpha characters frequently confused by OCR with the digits that look (roughly) the same:
   * O, o, D to 0; l, I, i to 1; S, s to 5; B to 8.
   */
  private String mapOcrNumberChars(String str) {
    return str.replaceAll("[OoD]", "0")
        .replaceAll("[lIi]", "1")
        .replaceAll("[Ss]", "5")
        .replaceAll("B", "8");
  }
}
