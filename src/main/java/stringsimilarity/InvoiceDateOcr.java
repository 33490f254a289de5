/*
 * Measures how far apart two OCR-read date strings are, from 0 for the same date to 1 for no
 * match, and exposes similarity as its complement. distance first parses each string against the
 * pattern list and rewrites it in a fixed form. It then converts separators, day/month order,
 * month names and two-digit years, testing equality after each step. Later steps give small graded
 * distances for zero padding, future years and OCR character confusion, and 0.8 when two of month,
 * day and year agree.
 */
package stringsimilarity;

import com.dorsadex.vds.nlp.similarity.StringSimilarity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class InvoiceDateOcr implements StringSimilarity {

  /**
   * Fixed once, when the class loads.
   */
  private static final int CURRENT_YEAR = Calendar.getInstance().get(Calendar.YEAR);

  /**
   * Whitespace is stripped from these patterns before use, because inputs are stripped too. Each
   * parse that succeeds rewrites the string, and later patterns then see the rewritten text.
   */
  private static List<String> dateFormats = Arrays
      .asList("M/d/yyyy", "M/dd/yy", "M/dd/yyyy",
          "MMM/d/yy", "MMM/d/yyyy", "MMM/dd/yy", "MMM/dd/yyyy",
          "M-d-yy", "M-d-yyyy", "M-dd-yy", "M-dd-yyyy",
          "MM-d-yy", "MM-d-yyyy", "MM-dd-yy", "MM-dd-yyyy",
          "MMM-d-yy", "MMM-d-yyyy", "MMM-dd-yy", "MMM-dd-yyyy",
          "dd-MMM-yyyy", "d-MMM-yyyy", "dd-MMM-yy", "d-MMM-yy",
          "dd MMM yyyy", "d MMM yyyy", "yyyy-MM-dd", "yyyy-MM-d",
          "MM/d/yy", "MM/d/yyyy", "MM/dd/yy", "MM/dd/yyyy",
          "MMMdd,yyyy", "MMMd,yyyy", "MMM dd yyyy", "d MMM, yyyy",
          "dd MMM, yyyy", "MMM. dd, yyyy", "dd. MMM, yyyy",
          "MMM dd. yyyy", "dd.MMM.yyyy", "dd.MMM yyyy", "dd MMM.yyyy",
          "dd.MM.yy");


  @Override
  public double similarity(String string1, String string2) {
    return 1 - distance(string1, string2);
  }

  public double distance(String string1, String string2) {

    // Both empty or null counts as identical (distance 0); only one empty gives the maximum
    // distance 1.
    if ((string1 == null || string1.isEmpty()) && (string2 == null || string2.isEmpty()))
      return 0;
    else if ((string1 == null || string1.isEmpty()) || (string2 == null || string2.isEmpty()))
      return 1;

    // Kept unmodified so the warning below can show the caller's text.
    String input1 = string1;

    string1 = string1.replaceAll("\\s", "");
    string2 = string2.replaceAll("\\s", "");


    for (String dateFormat : dateFormats.stream().map(f -> f.replaceAll("\\s", ""))
        .collect(Collectors.toList())) {
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
      try {
        // The parser is lenient by default, reads month names in the default locale and may stop
        // before the end of the text.
        Date date = simpleDateFormat.parse(string1);
        // A yyyy pattern reads "3/05/15" as year 15, so that result is skipped; a later yy pattern
        // gives 2015 instead.
        if (dateFormat.contains("yyyy") && yearOf(date) < 100)
          continue;
        // string1 and string2 get different forms here, dd-MMM-yyyy and M/dd/yyyy. The sequence
        // swap and month-name mapping below bring them back together.
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
        string1 = format.format(date);
      } catch (ParseException e) {
        // ignored
      }
    }
    for (String dateFormat : dateFormats.stream().map(f -> f.replaceAll("\\s", ""))
        .collect(Collectors.toList())) {
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
      try {
        Date date = simpleDateFormat.parse(string2);
        if (dateFormat.contains("yyyy") && yearOf(date) < 100)
          continue;
        SimpleDateFormat format = new SimpleDateFormat("M/dd/yyyy");
        string2 = format.format(date);
      } catch (ParseException e) {
        // ignored
      }
    }

    string1 = reformatDateSplitter(string1);
    string2 = reformatDateSplitter(string2);

    // identical strings
    if (string1.equals(string2)) {
      return 0d;
    }

    // same date
    if (patchYearTo4Digit(reformatDateMonthName(string1)).equals(patchYearTo4Digit(reformatDateMonthName(string2))))
      return 0d;
    // Moves the month name first, e.g. "05/Mar/2015" becomes "Mar/05/2015". This step must run
    // before month-name mapping, or "05/3/2015" would not match "3/05/2015".
    string1 = reformatDateSequence(string1);
    string2 = reformatDateSequence(string2);

    if (string1.equals(string2))
      return 0d;
    string1 = reformatDateMonthName(string1);
    string2 = reformatDateMonthName(string2);
    if (string1.equals(string2))
      return 0d;

    string1 = patchYearTo4Digit(string1);
    string2 = patchYearTo4Digit(string2);
    if (string1.equals(string2))
      return 0d;

    // equality occurs when in real form mm/dd/yy, mm is a single-digit
    // month (e.g., January is 1 and not 01).
    string1 = string1.replaceAll("^0+", "");
    string2 = string2.replaceAll("^0+", "");

    if (string1.equals(string2))
      return 0.03d; // differ in leading zeroes

    string1 = string1.replaceAll("0+$", "");
    string2 = string2.replaceAll("0+$", "");

    if (string1.equals(string2))
      return 0.04d; // differ in trailing zeroes

    String[] parts1;
    // Fewer than three slash-separated parts logs a warning and returns the maximum distance 1.
    if ((parts1 = string1.split("/")).length < 3) {
      System.err.printf("WARNING: Unable to parse date string '%s' into month/day/year format.%n",
          input1);
      return 1;
    }

    String month1 = parts1[0], day1 = parts1[1];
    String year1 = parts1[2];
    // Two-digit years are read as 20xx for the comparisons below.
    if (year1.length() == 2) {
      year1 = "20" + year1;
    }
    String[] parts2 = string2.split("/");
    if (parts2.length < 3) {
      return 1;
    }
    String month2 = parts2[0], day2 = parts2[1];
    String year2 = parts2[2];
    if (year2.length() == 2) {
      year2 = "20" + year2;
    }
    try {
      // A year after the current one returns a fixed small distance. Non-numeric years fall
      // through silently.
      if (Integer.valueOf(year1) > CURRENT_YEAR || Integer.valueOf(year2) > CURRENT_YEAR) {
        return 0.05d;
      }
    } catch (Exception ignored) {
    }


    // Uses this class's mapping, which also turns digit 3 into 0.
    string1 = mapOcrNumberChars(string1);
    string2 = mapOcrNumberChars(string2);

    if (string1.equals(string2))
      return 0.01d; // identical after mapping OCR number chars

    string1 = string1.replaceAll("[356]", "8");
    string2 = string2.replaceAll("[356]", "8");

    // For example, two equal 8-character strings give 1/8 = 0.125.
    if (string1.equals(string2))
      return 1d / string1.length(); // identical after replacing 3, 5, 6 with
    // 8

    if (string2.contains(string1)) {
      // Containment gives a value between 0 and 0.5. For example, "1/5/2015" (8) inside
      // "11/5/2015" (9) gives 0.5 - 8/9/2 ≈ 0.056.
      return 0.5d - ((double) string1.length() / (double) string2.length() / 2);
    }
    if (string1.contains(string2)) {
      return 0.5d - ((double) string2.length() / (double) string1.length() / 2);
    }

    // Uses the parts split before OCR mapping. Any two matching fields out of three give 0.8.
    if (month1.equals(month2) && day1.equals(day2)) {
      return 0.8d;
    } else if (year1.equals(year2) && day1.equals(day2)) {
      return 0.8d;
    } else if (year1.equals(year2) && month1.equals(month2)) {
      return 0.8;
    }

    return 1;
  }

  public static String patchYearTo4Digit(String dateInput) {
    // Only a final group of exactly two digits is widened, e.g. "3/5/15" becomes "3/5/2015".
    return dateInput.replaceAll("(?i)\\b(\\d+)/(\\d+)/(\\d{2})\\b", "$1/$2/20$3");
  }

  public static String reformatDateMonthName(String dateInput) {
    // Case-insensitive and not anchored, so a name anywhere in the text is replaced. "Sept" is
    // covered by the optional t.
    return dateInput.replaceAll("(?i)Jan(uary)?", "1")
        .replaceAll("(?i)Feb(ruary)?", "2").replaceAll("(?i)Mar(ch)?", "3")
        .replaceAll("(?i)Apr(il)?", "4").replaceAll("(?i)May", "5").replaceAll("(?i)Jun(e)?", "6")
        .replaceAll("(?i)Jul(y)?", "7").replaceAll("(?i)Aug(ust)?", "8")
        .replaceAll("(?i)Sep(t)?(ember)?", "9").replaceAll("(?i)Oct(ober)?", "10")
        .replaceAll("(?i)Nov(ember)?", "11").replaceAll("(?i)Dec(ember)?", "12");
  }


  public static String reformatDateSplitter(String dateInput) {
    return dateInput.replaceAll("[\\-]", "/");
  }

  public static String reformatDateSequence(String dateInput) {
    // Swaps only a digits/letters/digits sequence, e.g. "05/Mar/2015" becomes "Mar/05/2015".
    return dateInput.replaceAll("(?i)(\\d+)/([a-zA-Z]+)/(\\d+)", "$2/$1/$3");
  }

  /**
   * Each replacement is one character for one character, so the length never changes.
   */
  public static String mapOcrNumberChars(String str) {
    return str
        .replace("l", "1")
        .replace("I", "1")
        .replace("i", "1")
        .replace("r", "1")
        .replace("O", "0")
        .replace("o", "0")
        .replace("D", "0")
        .replace("C", "0")
        .replace("3", "0")
        .replace("S", "5");
  }

  private static int yearOf(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return calendar.get(Calendar.YEAR);
  }

}
