/*
 * Picks the locale whose number pattern fully matches the most values. One value can count toward
 * several locales; "1234" counts for both English and French. Ties go to the earlier LocalePattern
 * constant, so data matching nothing yields ENGLISH.
 */
package com.dorsadex.automl.search.finder.locale;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberLocaleFinder implements LocaleFinder {

    /**
     * Counts live on the instance from the clear in find to the final max, so each result depends
     * on no other find running on the same instance.
     */
    private Multiset<Locale> localeFrequencies;

    public NumberLocaleFinder() {
        this.localeFrequencies = HashMultiset.create();
    }

    @Override
    public Locale find(Collection<String> data) {
        // Clearing first stops counts from an earlier call leaking into this one.
        localeFrequencies.clear();
        List<LocalePattern> localePatterns = getLocalePatterns();

        localePatterns.forEach(localePattern -> {
            Pattern pattern = Pattern.compile(localePattern.getNumberPattern());
            Locale locale = localePattern.getLocale();
            data.forEach(text -> updateLocaleFrequencies(text, pattern, locale));
        });

        return findMostFrequentLocale(localePatterns).orElse(Locale.ENGLISH);
    }

    private void updateLocaleFrequencies(String text, Pattern pattern, Locale locale) {
        Matcher matcher = pattern.matcher(text);

        // matches() needs the whole string to fit, so "1,234 kg" counts for no locale.
        if (matcher.matches()) {
            localeFrequencies.add(locale);
        }
    }

    private Optional<Locale> findMostFrequentLocale(List<LocalePattern> localePatterns) {
        return localePatterns.stream()
                .map(LocalePattern::getLocale)
                .max(Comparator.comparing(locale -> localeFrequencies.count(locale)));
    }

    private List<LocalePattern> getLocalePatterns() {
        return Lists.newArrayList(LocalePattern.values());
    }
}
