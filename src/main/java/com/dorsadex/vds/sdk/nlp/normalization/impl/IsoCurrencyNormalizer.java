package com.dorsadex.vds.sdk.nlp.normalization.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.nlp.similarity.StringSimilarity;
import com.dorsadex.vds.nlp.similarity.impl.JaroWinkler;
import com.dorsadex.vds.sdk.nlp.normalization.Normalizer;
import com.dorsadex.vds.sdk.nlp.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

/**
 * Normalize currency in ISO format. Custom currency lists are supported - see constructors of the class.
 */
@Api
@Experimental
public class IsoCurrencyNormalizer implements Normalizer {

    private static final String NORMALIZATION_CURRENCIES_CSV = "normalization/currencies.csv";

    private StringSimilarity stringSimilarity = new JaroWinkler();
    private double score = 0.6;
    /**
     * Filled from the resource only by constructors that call initCurrencyCodes. The list-only
     * constructor keeps the given list even when it is empty, and then every input is returned
     * unchanged.
     */
    private List<String> currencyIsoCodes = new ArrayList<>();

    public IsoCurrencyNormalizer() {
        initCurrencyCodes();
    }

    public IsoCurrencyNormalizer(List<String> currencyIsoCodes) {
        this.currencyIsoCodes = currencyIsoCodes;
    }

    public IsoCurrencyNormalizer(StringSimilarity stringSimilarity, double score) {
        initCurrencyCodes();
        this.stringSimilarity = stringSimilarity;
        this.score = score;
    }

    public IsoCurrencyNormalizer(List<String> currencyIsoCodes, StringSimilarity stringSimilarity, double score) {
        if (currencyIsoCodes == null || currencyIsoCodes.isEmpty()) {
            // read all possible currencies from file
            initCurrencyCodes();
        } else {
            this.currencyIsoCodes = currencyIsoCodes;
        }
        this.stringSimilarity = stringSimilarity;
        this.score = score;
    }

    private void initCurrencyCodes() {
        // Appends to the existing list, so each constructor calls it at most once to avoid
        // duplicate codes.
        try (CSVParser parser = new CSVParser(ResourceUtils.getResourceReader(NORMALIZATION_CURRENCIES_CSV), CSVFormat.DEFAULT)) {
            // only the ISO code (column 0) of each record is put into the currency list
            parser.forEach(r -> currencyIsoCodes.add(r.get(0)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String normalize(String text) {
        if (text == null) {
            return null;
        }
        // Uppercased and reduced to A-Z before comparison, e.g. "us$ d" becomes "USD".
        String preProcessedText = removeNonLetters(text);
        // An input that is already a listed code is returned as that code.
        if (currencyIsoCodes.contains(preProcessedText)) {
            return preProcessedText;
        }
        // Otherwise the first code in list order that reaches the score wins, not the closest one.
        // With the loose default of 0.6, an earlier code can take a match.
        for (String isoCode : currencyIsoCodes) {
            if (stringSimilarity.similarity(preProcessedText, isoCode) >= score) {
                return isoCode;
            }
        }
        // With no match the original text is returned, not the letter-only form.
        return text;
    }

    protected String removeNonLetters(String input) {
        return input.toUpperCase().replaceAll("[^A-Z]", "");
    }

}
