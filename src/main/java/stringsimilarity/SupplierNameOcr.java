package stringsimilarity;

import com.dorsadex.vds.nlp.similarity.StringSimilarity;
import info.debatty.java.stringsimilarity.LongestCommonSubsequence;

import java.io.IOException;

/**
 * Distance for supplier names using the same pipeline as invoice numbers, but keeping letters.
 */
public class SupplierNameOcr implements StringSimilarity {

  /**
   * Prints the similarity of one sample pair; arguments are ignored.
   */
  public static void main(String[] args) throws IOException {
    SupplierNameOcr ocr = new SupplierNameOcr();
    System.out.println(ocr.similarity("10873", "19663357"));
  }

  @Override
  public double similarity(String string1, String string2) {
    return 1 - distance(string1, string2);
  }

  /**
   * Calculates distance between two supplier names. If test case is not erroneous, then it should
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

    // Only letters and digits remain, e.g. "Acme, Inc." becomes "Acme1nc".
    string1 = string1.replaceAll("[^\\p{L}0-9]", "").trim();
    string2 = string2.replaceAll("[^\\p{L}0-9]", "").trim();

    if (string1.equals(string2))
      return 0.02d; // identical after removing chars other than letters and digits

    // equality occurs when both are numeric, one string has leading zeroes, but the other no
    string1 = string1.replaceAll("^0+", "");
    string2 = string2.replaceAll("^0+", "");

    if (string1.equals(string2))
      return 0.03d; // differ in leading zeroes

    string1 = string1.replaceAll("0+$", "");
    string2 = string2.replaceAll("0+$", "");

    if (string1.equals(string2))
      return 0.04d; // differ in trailing zeroes

    string1 = string1.replaceAll("[35]", "8");
    string2 = string2.replaceAll("[35]", "8");

    if (string1.equals(string2))
      return 0.5d + 1d / (string1.length() + string2.length()); // identical after replacing 3, 5
                                                                // with 8

    if (string2.contains(string1)) {
      return 0.5d - ((double) string1.length() / (double) string2.length() / 2);
    }
    if (string1.contains(string2)) {
      return 0.5d - ((double) string2.length() / (double) string1.length() / 2);
    }

    // LCS distances above 2 give the maximum distance 1; smaller ones are scaled by the combined
    // length minus the LCS length.
    final LongestCommonSubsequence lcs = new LongestCommonSubsequence();
    final double distance = lcs.distance(string1, string2);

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
