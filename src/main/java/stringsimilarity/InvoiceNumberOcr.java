package stringsimilarity;

import com.dorsadex.vds.nlp.similarity.StringSimilarity;
import info.debatty.java.stringsimilarity.LongestCommonSubsequence;

import java.io.IOException;

/**
 * Distance in the range 0 to 1 between two OCR'd invoice numbers. Each normalisation step returns
 * its own fixed distance once the strings match, so earlier steps give lower distances.
 */
public class InvoiceNumberOcr implements StringSimilarity {

  /**
   * Prints the similarity of sample pairs, grouped by expected outcome; arguments are ignored.
   */
  public static void main(String[] args) throws IOException {
    InvoiceNumberOcr invoiceNumberOcr = new InvoiceNumberOcr();
    System.out.println("\nCurrent rejected, but Should NOT be rejected");
    System.out.println(invoiceNumberOcr.similarity("n/a", "4194104052915"));
    System.out.println(invoiceNumberOcr.similarity("4194104052915", ""));
    System.out.println(invoiceNumberOcr.similarity("NCORVS905180515000", "150000"));
    System.out.println(invoiceNumberOcr.similarity("DL03312015", "DL3/31/2015"));
    System.out.println(invoiceNumberOcr.similarity("SFI2150815661014", "USFI215081566"));
    System.out.println(invoiceNumberOcr.similarity("USSCS862081", "USCCS862081"));
    System.out.println(invoiceNumberOcr.similarity("195921220202151", "01959/21 /22/02/0215-104291"));
    System.out.println(invoiceNumberOcr.similarity("1120150200003", "0000400011 -20150200003"));
    System.out.println(invoiceNumberOcr.similarity("H25525", "H28825"));
    System.out.println(invoiceNumberOcr.similarity("32830115", "03233"));
    System.out.println(invoiceNumberOcr.similarity("5660220150200010", "1000156602-20150200019"));
    System.out.println(invoiceNumberOcr.similarity("3338220150100050", "1000233382-20150100054"));
    System.out.println(invoiceNumberOcr.similarity("220150100005", "0000400002-20150100005"));
    System.out.println(invoiceNumberOcr.similarity("USFI215121539", "USF121512I539"));
    System.out.println(invoiceNumberOcr.similarity("SBSH0315ZE", "bBSHOol 5-ZE"));
    System.out.println("\nCurrent rejected, and Should be rejected");
    System.out.println(invoiceNumberOcr.similarity("73220411", "C36273"));
    System.out.println(invoiceNumberOcr.similarity("859600020414", "19189364"));
    System.out.println(invoiceNumberOcr.similarity("414950052815", "82582"));
    System.out.println(invoiceNumberOcr.similarity("5041059505", "4166611"));
    System.out.println(invoiceNumberOcr.similarity("C1488362015", "19193180"));
    System.out.println(invoiceNumberOcr.similarity("4121052663", "3988364"));
    System.out.println(invoiceNumberOcr.similarity("128405600", "1283890500"));
    System.out.println(invoiceNumberOcr.similarity("244659", "237187"));

    System.out.println("\nCurrent not rejected, but Should be rejected");
    System.out.println(invoiceNumberOcr.similarity("GI37298001090", "57117"));
    System.out.println(invoiceNumberOcr.similarity("25785460030215", "158000"));
    System.out.println(invoiceNumberOcr.similarity("117963", "13000150"));
    System.out.println(invoiceNumberOcr.similarity("I088411884582", "1411410612208"));
    System.out.println(invoiceNumberOcr.similarity("28580335050415", "19466342"));
    System.out.println(invoiceNumberOcr.similarity("24297510", "1-XQ9545"));
    System.out.println(invoiceNumberOcr.similarity("12662748RI", "19391184"));
    System.out.println(invoiceNumberOcr.similarity("10873", "19663357"));
    System.out.println(invoiceNumberOcr.similarity("04577", "19492715"));

  }

  @Override
  public double similarity(String string1, String string2) {
    return 1 - distance(string1, string2);
  }

  /**
   * Calculates distance between two invoice numbers. If test case is not erroneous, then it should
   * be ~ 0. Otherwise, it should be ~ 1.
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
    if (string1.equals(string2)) {
      return 0d;
    }

    string1 = mapOcrNumberChars(string1);
    string2 = mapOcrNumberChars(string2);

    if (string1.equals(string2))
      return 0.01d; // identical after mapping OCR number chars

    // Only digits remain, e.g. "DL03312015" becomes "03312015".
    string1 = string1.replaceAll("[^0-9]", "").trim();
    string2 = string2.replaceAll("[^0-9]", "").trim();

    if (string1.equals(string2))
      return 0.02d; // identical after removing non-digit chars

    // Both cannot be empty here, since equal strings returned above. So the maximum length is at
    // least 1, and e.g. "" against 8 digits gives 1 - 1/16 = 0.9375.
    if (string1.isEmpty() || string2.isEmpty()) {
      double distance = 1d / (2 * Math.max(string1.length(), string2.length()));
      return 1 - distance; // invoice number ends up empty after removing non-digits
    }

    // equality occurs when both are numeric, one string has leading zeroes, but the other no
    string1 = string1.replaceAll("^0+", "");
    string2 = string2.replaceAll("^0+", "");

    if (string1.equals(string2))
      return 0.03d; // differ in leading zeroes

    string1 = string1.replaceAll("0+$", "");
    string2 = string2.replaceAll("0+$", "");

    if (string1.equals(string2))
      return 0.04d; // differ in trailing zeroes

    // Mapping has already turned 3 into 0, so in practice this step only changes 5s.
    string1 = string1.replaceAll("[35]", "8");
    string2 = string2.replaceAll("[35]", "8");

    // For example, two 6-digit strings give 0.5 + 1/12 ≈ 0.58, which is higher than any
    // containment result.
    if (string1.equals(string2))
      return 0.5d + 1d / (string1.length() + string2.length()); // identical after replacing 3, 5
                                                                // with 8

    if (string2.contains(string1)) {
      // A string left empty by zero stripping is contained in any other string and scores 0.5.
      return 0.5d - ((double) string1.length() / (double) string2.length() / 2);
    }
    if (string1.contains(string2)) {
      return 0.5d - ((double) string2.length() / (double) string1.length() / 2);
    }

    final LongestCommonSubsequence lcs = new LongestCommonSubsequence();
    final double distance = lcs.distance(string1, string2);

    // Only an LCS distance up to 2 is graded. Both strings are non-empty here, so the divisor is
    // at least the longer length.
    if (distance <= 2)
      return distance
          / (string1.length() + string2.length() - lcs.length(string1, string2));
    else
      return 1;
  }


  /**
   * Maps alpha characters frequently confused by OCR with integers that look (roughly) the same.
   * 
   * @ensures {@code result != null}
   * @ensures {@code result.lenght() == str.length()}
   * @ensures Key S is mapped to 5 <br/>
   *          Keys D, O, o, C are mapped to 0 <br/>
   *          Keys 3 is mapped to 0 <br/>
   *          Keys l, I, i, r are mapped to 1 <br/>
   *          all others are not mapped
   */
  private String mapOcrNumberChars(String str) {
    // Each pattern is a single plain character, so replaceAll acts like a literal replace and the
    // length is kept.
    String result = str.replaceAll("l", "1") // l
        .replaceAll("I", "1") // I
        .replaceAll("i", "1") // i
        .replaceAll("r", "1") // r

        .replaceAll("O", "0") // O
        .replaceAll("o", "0") // o
        .replaceAll("D", "0") // D
        .replaceAll("C", "0") // C
        .replaceAll("3", "0") // 3

        .replaceAll("S", "5"); // S
    return result;
  }



}
