/*
 * Recognizes bank names by giving GeneralizedExtractor a checker that scores a phrase 100 for a
 * known bank and -1 otherwise. It also passes word subsequences split on the listed separators,
 * with a limit of 10, and the BANK_NAME attribute.
 */
package com.dorsadex.nlp.ssi;

import com.dorsadex.nlp.uima.util.RegexpUtils;

public class BanknameExtractor extends GeneralizedExtractor {

  public BanknameExtractor() {
    super(new BanknameChecker(),
            new WordSubsequences("[#/\\p{Space},!?:;*+\\[\\]—’\"`-]+", 10),
            AccNum.AccNumAttr.BANK_NAME);
  }

  private static class BanknameChecker implements Checker {
    @Override
    public int check(String str) {
      String uc = str.trim().toUpperCase();
      // The bare word BANK is never accepted on its own.
      if (uc.equals("BANK")) {
        return -1;
      }

      boolean hasParentheses = hasParentheses(uc);
      if (hasParentheses) {
        // Drops parenthesized tokens that have a character on each side, so "FOO (BAR) BANK"
        // becomes "FOO  BANK". If that name is not known, only the parentheses are removed below,
        // giving "FOO BAR BANK".
        String withoutParenthesisedTokens = RegexpUtils.replaceAll(uc, "(.)[(][^()\\s]+[)](.)", "$1$2");
        if (isKnownBank(Banknames.cutoffBankNameInput(withoutParenthesisedTokens))) {
          return 100;
        }
      }

      String withoutParentheses = RegexpUtils.replaceAll(uc, "[()]", "");
      if (isKnownBank(Banknames.cutoffBankNameInput(withoutParentheses))) {
        return 100;
      }

      return -1;
    }

    private static boolean hasParentheses(String str) {
      return str.indexOf('(') != -1 && str.indexOf(')') != -1;
    }

    private static boolean isKnownBank(String str) {
      return Banknames.checker.check(str) >= 0;
    }
  }


}
