/*
 * Finds company names from a per-country CSV dictionary, ignoring case. The countryCode parameter
 * chooses both the mention type and the file. getCountryMentionType builds a name, readDictionary
 * keeps the lowercased first column of each row, and the description turns off case sensitivity to
 * match those lowercase entries. A description made without a country code leaves countryCode
 * null. Then getMentionType and getDictionaryFileName fail, because both call name() on it.
 */
package com.dorsadex.nlp.uima.ner;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.WordUtils;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.NamedEntityMention;

public class CompanyNameNerAnnotator extends AhoCorasickDictionaryNerAnnotator {

    /**
     * Supported country codes, each with its own company name dictionary.
     */
    public enum CountryCode {
        HK, US, HPE_VENDOR, HPE_BILL_TO, SG_SUPPLIER, PH_SUPPLIER, UAE_SUPPLIER
    }

    private static final String PARAM_COUNTRY_CODE = "countryCode";
    /**
     * Optional in the descriptor, but it must be set before the mention type or the file name is
     * asked for.
     */
    @ConfigurationParameter(name = PARAM_COUNTRY_CODE, mandatory = false)
    private CountryCode countryCode;

    protected final Set<String> abbreviations = new HashSet<>();
    private static final String baseName = "CompanyName";

    public static AnalysisEngineDescription getDescription(CountryCode countryCode) throws ResourceInitializationException {
        return getDescription(countryCode, null);
    }

    public static AnalysisEngineDescription getDescription(CountryCode countryCode, String dictionaryPath) throws ResourceInitializationException {
        TypeSystemDescription typeSystemDescription = TypeSystemDescriptionFactory.createTypeSystemDescription(new String[]{
                NamedEntityMention.class.getName()});

        // Uses the default folder when dictionaryPath is null.
        return AnalysisEngineFactory.createEngineDescription(
                CompanyNameNerAnnotator.class, typeSystemDescription,
                PARAM_COUNTRY_CODE, countryCode,
                "dictionaryFolderPath", dictionaryPath,
                "caseSensitive", false
        );
    }

    public static String getCountryMentionType(CountryCode countryCode) {
        // The code is lowercased and its first letter capitalized: US gives "UsCompanyName", and
        // HPE_VENDOR gives "Hpe_vendorCompanyName", since an underscore does not start a new word.
        return WordUtils.capitalize(countryCode.name().toLowerCase()) + baseName;
    }

    @Override
    protected String getMentionType() {
        return getCountryMentionType(countryCode);
    }

    @Override
    protected Collection<String> readDictionary(Reader reader) throws IOException {
        Collection<String> companyNames = new HashSet<>();
        Iterable<CSVRecord> records = new CSVParser(reader, CSVFormat.DEFAULT);
        for (CSVRecord record : records) {
            String company_name = record.get(0);
            // Names are lowercased, so rows that differ only in case collapse into one entry.
            companyNames.add(company_name.toLowerCase());
        }
        return companyNames;
    }

    @Override
    protected String getDictionaryFileName() {
        // For US this resolves to "companyName/UsCompanyName.csv".
        return new StringBuilder().append("companyName/").append(getCountryMentionType(countryCode)).append(".csv").toString();
    }

}
