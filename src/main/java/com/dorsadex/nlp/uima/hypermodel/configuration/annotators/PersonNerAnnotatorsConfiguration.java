/*
 * Declares four annotator factories, each registered under the name in its constant, that tag
 * person-related mentions with a NerTypes type. They are a regular-expression e-mail annotator, a
 * phone annotator, and two case-insensitive Aho-Corasick dictionary annotators. The dictionary
 * methods take the IeConfigurationContext as a parameter because they need it to load their CSV
 * keyword lists from the classpath.
 */
package com.dorsadex.nlp.uima.hypermodel.configuration.annotators;

import com.dorsadex.vds.nlp.uima.annotator.ner.PhoneNerAnnotator;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.AhoCorasickDictionaryNerAnnotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseRegexNerAnnotator;
import com.dorsadex.vds.sdk.nlp.component.dictionary.CsvDictionaryKeywordProvider;

/**
 * <i>PersonNerAnnotatorsConfiguration</i> class declares the person related annotator beans: e-mail
 * address, phone number, first name and last name.
 */
@ModelConfiguration
public class PersonNerAnnotatorsConfiguration {
  public static final String EMAIL_ADDRESS_NER_ANNOTATOR = "emailAddressNerAnnotator";
  public static final String PHONE_NER_ANNOTATOR = "phoneNerAnnotator";
  public static final String PERSON_FIRST_NAME_NER_ANNOTATOR = "personFirstNameNerAnnotator";
  public static final String PERSON_LAST_NAME_NER_ANNOTATOR = "personLastNameNerAnnotator";

  @Named(EMAIL_ADDRESS_NER_ANNOTATOR)
  public Annotator emailAddressNerAnnotator() {
    // A word (split on whitespace, commas, bars and brackets) with an "@" followed by a dot.
    String REGEX = "[^\\s,|()\\[\\]{}<>]+@[^\\s,|()\\[\\]{}<>]*\\.[^\\s,|()\\[\\]{}<>]+";
    // The "@" must be followed, after zero or more allowed characters, by a dot and at least one
    // more allowed character, so a word with no dot after its "@" is not tagged. The excluded
    // characters also stop a match, so surrounding brackets or commas stay out of it.
    return BaseRegexNerAnnotator.getRe2jPatternRegexNerAnnotator(NerTypes.EMAIL, REGEX);
  }

  @Named(PHONE_NER_ANNOTATOR)
  public Annotator phoneNerAnnotator() {
    return new PhoneNerAnnotator(NerTypes.PHONE);
  }

  @Named(PERSON_FIRST_NAME_NER_ANNOTATOR)
  public Annotator personFirstNameNerAnnotator(IeConfigurationContext context) {
    // setCaseSensitive(false) lets a dictionary entry match whatever its capitalization in the
    // text; the last-name annotator below is built the same way from its own list.
    return new AhoCorasickDictionaryNerAnnotator(NerTypes.PERSON_FIRST_NAME,
        new CsvDictionaryKeywordProvider(context.getResource("classpath:dictionary/personFirstname.txt")))
        .setCaseSensitive(false);
  }

  @Named(PERSON_LAST_NAME_NER_ANNOTATOR)
  public Annotator personLastNameNerAnnotator(IeConfigurationContext context) {
    return new AhoCorasickDictionaryNerAnnotator(NerTypes.PERSON_LAST_NAME,
        new CsvDictionaryKeywordProvider(context.getResource("classpath:dictionary/personSurname.txt")))
        .setCaseSensitive(false);
  }
}
