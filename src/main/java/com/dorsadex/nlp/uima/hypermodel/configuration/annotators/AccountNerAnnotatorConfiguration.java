/*
 * Declares the account-related annotator factories, each tagged with one of the name constants
 * below. Six of them build regex annotators from inline Java patterns through
 * BaseRegexNerAnnotator.getJavaPatternRegexNerAnnotator; the other three construct dedicated
 * annotator classes directly. The class holds no mutable state, so the factories can be called in
 * any order.
 */
package com.dorsadex.nlp.uima.hypermodel.configuration.annotators;

import com.dorsadex.nlp.uima.pipeline.ssi.annotator.SsiEntitySdkAnnotator;
import com.dorsadex.vds.nlp.uima.annotator.ner.IbanNerAnnotator;
import com.dorsadex.vds.nlp.uima.annotator.ner.SwiftCodeNerAnnotator;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseRegexNerAnnotator;

/**
 * <i>AccountNerAnnotatorConfiguration</i> class declares the bank account related annotator beans.
 *
 * <p>Each bean is exposed under the name given in its {@link com.dorsadex.vds.sdk.api.hypermodel.annotation.Named}
 * annotation.
 */
@ModelConfiguration
public class AccountNerAnnotatorConfiguration {
  public static final String BANK_ACCOUNT_01_NER_ANNOTATOR = "bankAccount01NerAnnotator";
  public static final String BANK_ACCOUNT_02_NER_ANNOTATOR = "bankAccount02NerAnnotator";
  public static final String ENTITY_SSI_TAGGING_ANNOTATOR = "entitySsiTaggingAnnotator";
  public static final String SWIFT_CODE_REGEX_NER_ANNOTATOR = "swiftCodeRegexNerAnnotator";
  public static final String IBAN_NER_ANNOTATOR = "ibanNerAnnotator";
  public static final String BLZ_CODE_NER_ANNOTATOR = "blzCodeNerAnnotator";
  public static final String BSB_CODE_NER_ANNOTATOR = "bsbCodeNerAnnotator";
  public static final String BANK_ROUTING_NUMBER_NER_ANNOTATOR = "bankRoutingNumberNerAnnotator";
  public static final String BANK_SORT_CODE_NER_ANNOTATOR = "bankSortCodeNerAnnotator";

  @Named(BANK_ACCOUNT_01_NER_ANNOTATOR)
  public Annotator bankAccountNumberNerAnnotator01() {
    // A candidate needs whitespace, text start or ASCII punctuation on each side, and between them
    // 5 to 20 units, where a unit is one digit, uppercase letter, hyphen, dot or asterisk, or a
    // bullet (U+2022) with optional surrounding whitespace. Dots are both units and punctuation,
    // so in "No. 1234-5678." at the end of the text the match is "1234-5678." with the final dot
    // included.
    return BaseRegexNerAnnotator.getJavaPatternRegexNerAnnotator(
        "bankAccountNumber01",
        "(?s)(?<=\\s|^|\\p{Punct})"
            + "(?:[0-9\\p{Lu}\\-\\.\\*]|\\s*\u2022\\s*){5,20}"
            + "(?=\\s|$|\\p{Punct})");
  }

  @Named(BANK_ACCOUNT_02_NER_ANNOTATOR)
  public Annotator bankAccountNumberNerAnnotator02() {
    // The 10-digit branch is tried first, so for "123456789012" it matches ten digits, the closing
    // \b fails between "0" and "1", and the engine backtracks into the 12-digit branch.
    return BaseRegexNerAnnotator.getJavaPatternRegexNerAnnotator(
        "bankAccountNumber02",
        "\\b(((\\d-?\\s*){10})|((\\d-?\\s*){12})|([A-Z]{2}\\d{4}/\\d{6}/[A-Z]{2}))\\b");
  }

  @Named(ENTITY_SSI_TAGGING_ANNOTATOR)
  public Annotator entitySsiTaggingAnnotator() {
    return new SsiEntitySdkAnnotator(Cell.class);
  }

  @Named(SWIFT_CODE_REGEX_NER_ANNOTATOR)
  public Annotator swiftCodeRegexNerAnnotator() {
    return new SwiftCodeNerAnnotator();
  }

  @Named(IBAN_NER_ANNOTATOR)
  public Annotator ibanNerAnnotator() {
    return new IbanNerAnnotator();
  }

  @Named(BLZ_CODE_NER_ANNOTATOR)
  public Annotator blzCodeNerAnnotator() {
    // Matches an optional three-letter uppercase prefix, then eight digits grouped 3-3-2 with
    // optional whitespace between groups, e.g. "12345678" or "ABC 123 456 78".
    return BaseRegexNerAnnotator.getJavaPatternRegexNerAnnotator(
        "bankBlzCode", "\\b(([A-Z]{3}\\s*)?\\d{3}\\s*\\d{3}\\s*\\d{2})\\b");
  }

  @Named(BSB_CODE_NER_ANNOTATOR)
  public Annotator bsbCodeNerAnnotator() {
    // The word boundaries stop a match inside longer digit runs: "1234567" yields nothing, while
    // "123456" also satisfies the sort-code pattern.
    return BaseRegexNerAnnotator.getJavaPatternRegexNerAnnotator("bankBsbCode", "\\b(\\d{6})\\b");
  }

  @Named(BANK_ROUTING_NUMBER_NER_ANNOTATOR)
  public Annotator bankRoutingNumberNerAnnotator() {
    // Accepts either "1234-5678-9" or four digits, optional whitespace, then four or five digits,
    // so "1234 56789" and "12345678" both match.
    return BaseRegexNerAnnotator.getJavaPatternRegexNerAnnotator(
        "bankRoutingNumber", "\\b((\\d{4}-\\d{4}-\\d)|(\\d{4}\\s*\\d{4,5}))\\b");
  }

  @Named(BANK_SORT_CODE_NER_ANNOTATOR)
  public Annotator bankSortCodeNerAnnotator() {
    // Each separator is optional and chosen independently, so "12-34-56", "12.34.56", "123456" and
    // the mixed "12-34.56" all match.
    return BaseRegexNerAnnotator.getJavaPatternRegexNerAnnotator(
        "bankSortCode", "\\b(\\d{2}[-\\.]?\\d{2}[-\\.]?\\d{2})\\b");
  }
}
