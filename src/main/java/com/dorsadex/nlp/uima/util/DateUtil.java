package com.dorsadex.nlp.uima.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * Extracts valid date for the provided string in following formats (ex. 08/18/2015):
 *
 * <br>mm/dd/yyyy
 * <br>m/d/yyyy
 * <br>month(full) dd, yyyy
 * <br>month(short) dd, yyyy
 */
public class DateUtil {

  public static final String OUTPUT_DATE_PATTERN = "MM/dd/yyyy";

  /**
   * Formats are tried in order and the first successful parse wins. Because parse accepts a
   * matching prefix and ignores trailing text, more specific formats must come before looser ones.
   */
  private static String[] dateFormats = {"MM/dd/yyyy", "MM/dd/yy", "M/d/yyyy", "M/d/yy" //09/20/2019
      , "dd.MM.yyyy", "d.M.yyyy"  // non american
      , "yyyy-MM-dd", "yyyy-M-d"
      , "MMMMM dd yyyy", "MMMMM dd, yyyy", "MMMMM dd yy", "MMMMM dd, yy"//September 18, 2019
      , "MMMMM d yyyy", "MMMMM d, yyyy", "MMMMM d yy", "MMMMM d, yy"
      , "dd MMMMM yyyy", "dd, MMMMM yyyy", "d MMMMM yyyy", "d, MMMMM yyyy", "dd MMMMM yy", "dd, MMMMM yy" //22 September 2019
      , "dd MMM yyyy", "dd, MMM yyyy", "dd MMM. yyyy", "dd, MMM. yyyy", "dd MMM yy", "dd, MMM yy", "dd MMM. yy", "dd, MMM. yy"
      , "MMMMM dd", "MMMMM d"//September 20
      , "MMM. dd, yyyy", "MMM. dd yyyy", "MMM. dd, yy", "MMM. dd yy"//Sept. 18, 2019
      , "MMM dd yyyy", "MMM dd, yyyy", "MMM dd, yy", "MMM. d, yyyy", "MMM. d, yy", "MMM. d yyyy", "MMM. d yy"
      , "MMM d, yyyy", "MMM d, yy", "MMM d yyyy", "MMM d yy" //same as above but without dot after the month
      , "MMM. d", "MMM d" , "dd, MMM. yyyy", "dd MMM. yyyy", "dd, MMM. yy", "dd, MMM yy", "dd-MMM-yyyy", "dd-MMM"
      , "MMM-dd-yyyy", "MMM-dd-yy", "MMM-dd", "MMM dd", "MMM. dd"
      , "dd-MM-yyyy" , "MM-dd"
      , "M/d/yyyy", "M/d"
      , "MM/dd", "dd MMMMM", "d MMMMM"//Have this on the end so it's less likely to get tested
      , "dd MMM yyyy" //15 June 2000
  };


  private static String[] dateFormatsDMYslash = {
      "dd/MM/yyyy", "dd/MM/yy", "d/M/yyyy", "d/M/yy" //19/10/2019
  };

  /**
   * Normalizes ordinal suffixes, commas and long February or September spellings, then parses with
   * US month names. Returns null when no format fits.
   */
  public static Date getDate(String s) {
    if (s == null) {
      return null;
    }

    //Replace ordinal suffixes...
    String startingString = s.replaceAll("1st", "1").replaceAll("(nd|rd|th)([ ,]|$)", " ");

    //Replace commas...
    startingString = startingString.replaceAll(",", "");

    //Replace "Febr" with "Feb"
    startingString = startingString.replaceAll("Febr(uary)?[.]?", "Feb");

    //Replace "Sept" with "Sep"
    startingString = startingString.replaceAll("Sept(ember)?[.]?", "Sep");

    for (String format : dateFormats) {
      // A new formatter is made for each attempt. It is lenient by default, so out-of-range fields
      // roll over instead of failing.
      SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
      Date d;
      try {
        d = dateFormat.parse(startingString);
        if (d == null) {
          continue;
        }

        // Without this, formats that have no year would yield 1970.
        if (!format.contains("y")) {
          d.setYear(-1900); // year 0 when the format has no year
        }
        return d;

      } catch (ParseException e) {
        // do nothing here - we'll try the next format from the list.
      }
    }
    return null;
  }

  public static Date getDateDMYslash(String s) {
    if (s == null) {
      return null;
    }
    for (String format : dateFormatsDMYslash) {
      // Day-first slash formats are parsed with a Portuguese locale. The input is not normalized
      // the way getDate normalizes it.
      Locale locale =  new Locale("pt", "PT");
      SimpleDateFormat dateFormat = new SimpleDateFormat(format,locale);
      Date d;
      try {
        d = dateFormat.parse(s);
        if (d == null) {
          continue;
        }

        if (!format.contains("y")) {
          d.setYear(-1900); // year 0 when the format has no year
        }
        return d;

      } catch (ParseException e) {
        // do nothing here - we'll try the next format from the list.
      }
    }
    return null;
  }

  public static String getFormattedDate(String s) {
    return getFormattedDate(s, OUTPUT_DATE_PATTERN);
  }


  public static String getFormattedDate(String s, String format) {
    Date date = getDate(s);
    if (date==null) {
      return null;
    }
    return getFormattedDate(date, format);
  }

  public static String getFormattedDate(Date date) {
    return getFormattedDate(date, OUTPUT_DATE_PATTERN);
  }

  /**
   * Uses the default locale and time zone.
   */
  public static String getFormattedDate(Date date, String format) {
    if (date == null) {
      return null;
    }

    SimpleDateFormat dateFormat = new SimpleDateFormat(format);
    return dateFormat.format(date);

  }

}
