/*
 * Finds phone numbers in a document's text with libphonenumber under US rules and adds a
 * full-score named entity for each one. process first scans the whole text strictly and records
 * every match span. It then splits the text into words and rescans each word with POSSIBLE
 * leniency, keeping only matches that cover the whole word and overlap no span from the first
 * pass. Every match goes through addMatchEntity, which picks the toll-free type, the fax type or
 * the constructor's type, in that order.
 */
package com.dorsadex.vds.nlp.uima.annotator.ner;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeRangeSet;
import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.Set;

public class PhoneNerAnnotator implements Annotator<Document> {

    private static final String WORDS_SPLIT_REGEX = "[\\s.,|()\\[\\]{}]";

    public static final String TOLL_FREE_MENTION_TYPE = "toll_free_phone";
    public static final String FAX_MENTION_TYPE = "fax";

    private static final String LOCALE = "US";

    private static final Double HIGH_CONFIDENCE = 1.0;

    private static final Set<String> TOLL_FREE_CODES = Sets.newHashSet("800", "844", "855", "866", "877", "888");
    private static final Set<String> FAX_PREFIXES = Sets.newHashSet("fax", "f", "fx", "telefax");
    private static final Set<String> PHONE_PREFIXES = Sets.newHashSet("phone", "MOBILE", "TELEPHONE",
            "BILLING HOTLINE", "ph", "tel", "teléfono", "telefono");

    /**
     * Type given to numbers that are neither toll-free nor preceded by a fax word.
     */
    private String mentionType;

    public PhoneNerAnnotator(String mentionType) {
        this.mentionType = mentionType;
    }

    @Override
    public void process(Document document) {
        String text = document.getText();
        RangeSet<Integer> matchedRanges = TreeRangeSet.create();

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        for (PhoneNumberMatch match : phoneNumberUtil.findNumbers(text, LOCALE)) {
            addEntity(document, match);
            matchedRanges.add(Range.closedOpen(match.start(), match.end()));
        }

        // Process pure numbers
        int position = 0;
        for (String word : text.split(WORDS_SPLIT_REGEX)) {
            int wordStartIndex = position;
            int wordEndIndex = wordStartIndex + word.length();
            // Each split removes exactly one separator character, and consecutive separators yield
            // empty words, so adding one keeps offsets aligned: "a, 5551234" gives "a" at 0 to 1,
            // "" at 2 to 2, and "5551234" at 3 to 10.
            position = wordEndIndex + 1;

            for (PhoneNumberMatch match : phoneNumberUtil.findNumbers(word, LOCALE,
                    PhoneNumberUtil.Leniency.POSSIBLE, Long.MAX_VALUE)) {

                // Only whole-word matches that don't overlap a match from the previous findNumbers() pass
                if (match.end() - match.start() != word.length() ||
                        !matchedRanges.subRangeSet(Range.closed(wordStartIndex, wordEndIndex)).isEmpty()) {
                    continue;
                }

                // Word offsets are passed because the match's own offsets are relative to the
                // word, not to the document.
                addMatchEntity(document, match, wordStartIndex, wordEndIndex);
            }
        }
    }

    private void addEntity(Document document, PhoneNumberMatch match) {
        addMatchEntity(document, match, match.start(), match.end());
    }

    /**
     * Toll-free is tested first, so a toll-free number right after "fax" is still typed
     * toll_free_phone.
     */
    private void addMatchEntity(Document document, PhoneNumberMatch match, int from, int to) {
        if (isTollFree(match)) {
            addNamedEntity(document, TOLL_FREE_MENTION_TYPE, from, to);
        } else if (isFaxContext(document, from)) {
            addNamedEntity(document, FAX_MENTION_TYPE, from, to);
        } else {
            addNamedEntity(document, mentionType, from, to);
        }
    }

    private static void addNamedEntity(Document document, String type, int from, int to) {
        NamedEntity.Descriptor descriptor = NamedEntity.descriptor();
        descriptor.setBegin(from);
        descriptor.setEnd(to);
        descriptor.setType(type);
        descriptor.setScore(HIGH_CONFIDENCE);
        document.add(descriptor);
    }

    private static boolean isTollFree(PhoneNumberMatch match) {
        // The national number excludes the country code, so 8005551234 gives "800", which is a
        // toll-free code; numbers under three digits compare as "" and never match.
        String number = Long.toString(match.number().getNationalNumber());
        String firstThreeDigits = number.length() >= 3 ? number.substring(0, 3) : "";

        return TOLL_FREE_CODES.contains(firstThreeDigits);
    }

    private static boolean isFaxContext(Document document, int startIndex) {
        String text = document.getText();
        // Only the up to 100 characters before the number are searched for a label.
        String context = text.substring(Math.max(startIndex - 100, 0), startIndex);
        String[] words = context.split("[^a-zA-Z]+");
        // Walks backwards over at most the last two letter-only words, stopping before index 0,
        // which is an empty string when the context starts with a non-letter; the word nearest the
        // number decides, so "fax or phone" yields false.
        for (int i = words.length - 1; i > 0 && i >= words.length - 2; --i) {
            String word = words[i].toLowerCase();
            if (PHONE_PREFIXES.contains(word)) {
                return false;
            }
            if (FAX_PREFIXES.contains(word)) {
                return true;
            }
        }
        return false;
    }

}
