/*
 * Finds account numbers in a string by running a list of rules and dropping any result found in a
 * set of banned numbers. Both collections are static and are filled once, from a CSV resource and
 * a text resource, when the class is initialized, before any call to extract. extract runs every
 * rule in load order and keeps only candidates that do not clash with ones already kept, so
 * earlier rules take precedence.
 */
package com.dorsadex.nlp.ssi;

import com.dorsadex.nlp.CSVReaderAccountExtractorRule;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountExtractor implements Extractor {

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private static final String ACCOUNT_NUMBER_RULES_FILE = "/AccNumsRules.csv";
  private static final String BANNED_ACCOUNT_NUMBERS_FILE = "/BannedAccNumbers.txt";

  private static final Set<String> bannedAccNums;
  private static final List<AccountExtractorRule> accountNumRules;

  static {
    bannedAccNums = new HashSet<>();
    accountNumRules = new ArrayList<>();
    // A failure to read the rules only logs a warning and keeps whatever rules were added before
    // the error. A failure to read the banned list throws, so the class fails to initialize.
    loadResources();
  }

  private static void loadResources() {
    try (BufferedReader resourceRdr = Utils.getResourceAsStream(ACCOUNT_NUMBER_RULES_FILE);
         CSVParser csvParser = new CSVParser(resourceRdr, CSVFormat.RFC4180.withHeader())) {
      for (CSVRecord csvRecord : csvParser) {
        AccountExtractorRule rule;
        // Records that the reader turns into null are skipped and do not stop the load.
        if ((rule = CSVReaderAccountExtractorRule.readFromCSV(csvRecord)) == null)
          continue;
        accountNumRules.add(rule);
      }
    } catch (IOException ex) {
      logger.warn("{} cannot be parsed", ACCOUNT_NUMBER_RULES_FILE);
    }

    try (BufferedReader loader = Utils.getResourceAsStream(BANNED_ACCOUNT_NUMBERS_FILE)) {
      String line;
      while ((line = loader.readLine()) != null) {
        // Each line is stored whole, so a number is banned only when getAccNum returns exactly
        // that text.
        bannedAccNums.add(line);
      }
    } catch (IOException ex) {
      logger.error("Banned account numbers cannot be read from {}", BANNED_ACCOUNT_NUMBERS_FILE, ex);
      throw new SdkException(ex);
    }
  }

  @Override
  public List<AccNum> extract(String str) {
    List<AccNum> accNums = new ArrayList<>();
    HashSet<Range> ranges = new HashSet<>();
    for (AccountExtractorRule rule : accountNumRules) {
      List<AccNum> extracted = rule.run(str);
      if (extracted == null)
        continue;
      extracted.stream()
              .filter(accNum -> !bannedAccNums.contains(accNum.getAccNum()))
              .filter(accNum -> !Utils.intersects(accNum, accNums) && ranges.add(accNum.getRange()))
              .forEach(accNums::add);
    }
    // Callers get null, not an empty list, when nothing is kept.
    return accNums.isEmpty() ? null : accNums;
  }

}
