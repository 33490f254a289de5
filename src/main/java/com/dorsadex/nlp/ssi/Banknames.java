/*
 * Loads a set of normalized upper-case bank names when the class is first used, and exposes a
 * checker that looks names up in it exactly.
 */
package com.dorsadex.nlp.ssi;

import com.dorsadex.nlp.uima.util.RegexpUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Known bank names, read once from {@value #BANK_NAMES_FILE} (one upper-case name a line).
 */
public final class Banknames {

  private static final String BANK_NAMES_FILE = "/dictionary/BankNames.txt";

  /**
   * Only the static initializer writes to it.
   */
  private static final Set<String> bankNames = new HashSet<>();

  /**
   * Accepts (100) an upper-case name that is a known bank name, rejects (-1) anything else.
   */
  public static final Checker checker = str -> bankNames.contains(str) ? 100 : -1;

  static {
    try (BufferedReader reader = Utils.getResourceAsStream(BANK_NAMES_FILE)) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (!line.trim().isEmpty()) {
          bankNames.add(cutoffBankNameInput(line.toUpperCase()));
        }
      }
    } catch (IOException e) {
      // A read failure aborts class initialization, so the class cannot be used at all.
      throw new SdkException(e);
    }
  }

  private Banknames() {
  }

  /**
   * Normalizes a name before the look-up: whitespace runs become one space, and trailing
   * punctuation and a trailing legal form (N.A., NA, PLC, LTD, LIMITED, AG, SA, INC, CORP) are cut
   * off. For example "BANK OF AMERICA, N.A." gives "BANK OF AMERICA".
   */
  public static String cutoffBankNameInput(String str) {
    String name = RegexpUtils.replaceAll(str, "\\s+", " ").trim();
    // Only one legal form is removed, so "X LTD PLC" gives "X LTD"; the word boundary keeps a name
    // such as "ABSA" whole.
    name = RegexpUtils.replaceAll(name, "[\\s\\p{Punct}]*\\b(N\\.?A|PLC|LTD|LIMITED|AG|SA|INC|CORP)\\.?$", "");
    return RegexpUtils.replaceAll(name, "[\\s\\p{Punct}]+$", "");
  }
}
