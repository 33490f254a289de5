/*
 * Compares two address strings in three steps. Exact equality gives 0, and equality after
 * normalize gives 0.01. Otherwise the distance is 1 minus NormalizedLevenshtein's similarity of
 * the normalised forms, and similarity is 1 minus that distance.
 */
package stringsimilarity;

import com.dorsadex.vds.nlp.similarity.StringSimilarity;
import com.dorsadex.vds.nlp.similarity.impl.NormalizedLevenshtein;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Distance in the range 0 to 1 between two OCR'd addresses: case, punctuation, spacing and the
 * usual street word abbreviations are normalised first, then the rest is an edit distance.
 */
public class FuzzyAddress implements StringSimilarity {

  /**
   * Maps full words to abbreviations. Lookups use the whole lowercase word, so streets stays as it
   * is, and short forms such as st pass unchanged.
   */
  private static final Map<String, String> ABBREVIATIONS = new LinkedHashMap<>();

  static {
    ABBREVIATIONS.put("street", "st");
    ABBREVIATIONS.put("avenue", "ave");
    ABBREVIATIONS.put("road", "rd");
    ABBREVIATIONS.put("boulevard", "blvd");
    ABBREVIATIONS.put("drive", "dr");
    ABBREVIATIONS.put("lane", "ln");
    ABBREVIATIONS.put("court", "ct");
    ABBREVIATIONS.put("place", "pl");
    ABBREVIATIONS.put("suite", "ste");
    ABBREVIATIONS.put("apartment", "apt");
    ABBREVIATIONS.put("highway", "hwy");
    ABBREVIATIONS.put("north", "n");
    ABBREVIATIONS.put("south", "s");
    ABBREVIATIONS.put("east", "e");
    ABBREVIATIONS.put("west", "w");
  }

  @Override
  public double similarity(String string1, String string2) {
    return 1 - distance(string1, string2);
  }

  /**
   * Calculates distance between two addresses. If test case is not erroneous, then it should be
   * ~ 0. Otherwise, it should be ~ 1.
   */
  public double distance(String string1, String string2) {
    // Two null or empty values count as equal (0); exactly one empty gives 1.
    if ((string1 == null || string1.isEmpty()) && (string2 == null || string2.isEmpty()))
      return 0;
    else if ((string1 == null || string1.isEmpty()) || (string2 == null || string2.isEmpty()))
      return 1;

    if (string1.equals(string2))
      return 0d;

    string1 = normalize(string1);
    string2 = normalize(string2);

    // Example: 12 Main Street, Apt. 4 and 12 MAIN ST APT 4 both become 12 main st apt 4.
    if (string1.equals(string2))
      return 0.01d; // identical after normalising case, punctuation and abbreviations

    return 1 - new NormalizedLevenshtein().similarity(string1, string2);
  }

  private String normalize(String address) {
    // Locale.ROOT keeps lowercasing the same under every default locale. A leading space or
    // punctuation yields an empty first element, skipped below, and an address of only punctuation
    // normalises to empty.
    String[] words = address.toLowerCase(Locale.ROOT).split("[\\s\\p{Punct}]+");
    StringBuilder sb = new StringBuilder();
    for (String word : words) {
      if (!word.isEmpty()) {
        sb.append(sb.length() == 0 ? "" : " ").append(ABBREVIATIONS.getOrDefault(word, word));
      }
    }
    return sb.toString();
  }
}
