/*
 * Declares one dictionary annotator that finds company-name suffixes, built from keywords read out
 * of a tab-delimited classpath file.
 */
package com.dorsadex.nlp.uima.hypermodel.configuration.annotators;

import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.AhoCorasickDictionaryNerAnnotator;
import com.dorsadex.vds.sdk.nlp.component.dictionary.CsvDictionaryKeywordProvider;
import com.dorsadex.vds.sdk.nlp.component.dictionary.KeywordActionType;

import org.apache.commons.csv.CSVFormat;

/**
 * <i>CompanyNerAnnotatorsConfiguration</i> class declares the company related annotator beans.
 *
 * <p>Each bean is exposed under the name given in its {@link com.dorsadex.vds.sdk.api.hypermodel.annotation.Named}
 * annotation.
 */
@ModelConfiguration
public class CompanyNerAnnotatorsConfiguration {
  public static final String COMPANY_SUFFIX_NER_ANNOTATOR = "companySuffixNerAnnotator";

  @Named(COMPANY_SUFFIX_NER_ANNOTATOR)
  public Annotator companySuffixNerAnnotator(IeConfigurationContext context) {
    // Column 0 of CompanySuffix.txt is read with the commons-csv TDF (tab-delimited) preset, gets
    // CAPITALIZE and then UPPER_CASE actions on that same column, and the resulting annotator is
    // set to case-insensitive matching; the context is used only to resolve the resource path.
    return new AhoCorasickDictionaryNerAnnotator("companySuffix",
        new CsvDictionaryKeywordProvider(context.getResource("classpath:dictionary/CompanySuffix.txt"))
            .setCSVFileFormat(CSVFormat.Predefined.TDF)
            .setCsvColumnsToCollect(0)
            .setColumnsToModify(KeywordActionType.CAPITALIZE, 0)
            .setColumnsToModify(KeywordActionType.UPPER_CASE, 0)
            ).setCaseSensitive(false);
  }
}
