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

/**
 * Finds phone numbers in two passes: libphonenumber's default search over the whole text, then a
 * looser per-word search for numbers the surrounding text hides. Each hit is typed as toll-free,
 * fax or the configured type.
 */
public class PhoneNerAnnotator implements Annotator<Document> {

    private String mentionType;
    private static final String WORDS_SPLIT_REGEX = "[\\s.,|()\\[\\]{}]";


    public static final String TOLL_FREE_MENTION_TYPE = "toll_free_phone";
    public static final String FAX_MENTION_TYPE = "fax";

    private static final String LOCALE = "US";

    /**
     * Every entity gets this fixed score, whichever pass found it.
     */
    private static final Double HIGH_CONFIDENCE = 1.0;

    private static final Set<String> TOLL_FREE_CODES = Sets.newHashSet("800", "844", "855", "866", "877", "888");
    private static final Set<String> FAX_PREFIXES = Sets.newHashSet("fax", "f", "fx", "telefax");
    private static final Set<String> PHONE_PREFIXES = Sets.newHashSet("phone", "mobile", "telephone", "billing hotline", "ph", "tel", "teléfono", "telefono");


    public PhoneNerAnnotator(String mentionType) {
        this.mentionType = mentionType;
    }


    @Override
    public void process(Document document) {
        String text = document.getText();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Find phone numbers with the default parameters of findNumbers(CharSequence text, String defaultRegion) for LOCALE
        RangeSet<Integer> rangeSet = TreeRangeSet.create(); // keep information where matches are located in the text
        // The spans from this pass are recorded so the per-word pass does not annotate the same
        // text again.
        for (PhoneNumberMatch match : phoneUtil.findNumbers(text, LOCALE)) {
            annotateMatch(document, match);
            rangeSet.add(Range.closedOpen(match.start(), match.end()));
        }

        int counter = 0;
        // Now iterate over all words separately to catch those phone numbers that are not recognised when they are in a context
        for (String word : text.split(WORDS_SPLIT_REGEX)) {
            int start = counter;
            counter += word.length();
            int end = counter;
            counter++;// +1 - for separator


            // POSSIBLE leniency accepts numbers the default pass rejects. Match offsets are
            // relative to the word, so the document offsets come from start and end.
            for (PhoneNumberMatch match : phoneUtil.findNumbers(word, LOCALE, PhoneNumberUtil.Leniency.POSSIBLE, Long.MAX_VALUE)) {
                if (match.end() - match.start() == word.length()) { // the match covers the whole word
                    // Because the range is closed, a first-pass span that starts on the character
                    // right after the word also blocks it.
                    if (rangeSet.subRangeSet(Range.closed(start, end)).isEmpty()) { // none of the thus far caught phone numbers intersects the word (so we do not over-annotate)
                        classifyMatch(document, match, start, end);
                    }
                }
            }

        }


    }

    private void annotateMatch(Document document, PhoneNumberMatch match) {
        classifyMatch(document, match, match.start(), match.end());
    }


    /**
     * The toll-free check runs first and wins over fax context. The area code is the first three
     * digits of the national number, e.g. 8005551234 gives "800". A number with fewer than three
     * digits is never toll-free.
     */
    private void classifyMatch(Document document, PhoneNumberMatch match, int start, int end) {
        String asNumbers = Long.toString(match.number().getNationalNumber());
        String areaCode = asNumbers.length() >= 3 ? asNumbers.substring(0, 3) : "";

        if (TOLL_FREE_CODES.contains(areaCode)) {
            addEntity(document, TOLL_FREE_MENTION_TYPE, start, end);
            return;
        }

        if (isFaxContext(document, start)) {
            addEntity(document, FAX_MENTION_TYPE, start, end);
        } else {
            addEntity(document, mentionType, start, end);
        }

    }

    private static void addEntity(Document document, String entityName, int begin, int end) {
        NamedEntity.Descriptor neDesc = NamedEntity.descriptor();
        neDesc.setBegin(begin);
        neDesc.setEnd(end);
        neDesc.setType(entityName);
        neDesc.setScore(HIGH_CONFIDENCE);
        document.add(neDesc);
    }

    private static boolean isTollFree(PhoneNumberMatch match) {
        String asNumbers = Long.toString(match.number().getNationalNumber());
        String areaCode = asNumbers.length() >= 3 ? asNumbers.substring(0, 3) : "";
        return TOLL_FREE_CODES.contains(areaCode);

    }

    /**
     * Only letters in the up to 100 characters before the number are examined, and at most the two
     * words nearest it, nearest first. A phone word closer to the number therefore overrides a fax
     * word further back.
     */
    private static boolean isFaxContext(Document document, int start) {
        // Math.max keeps the window from starting before the text when the number is near the
        // beginning.
        String before = document.getText().substring(Math.max(start - 100, 0), start);
        String[] beforeWords = before.split("[^a-zA-Z]+");
        // iterating over two last words before the phone number. So, -1 for words length and -1 for iteration
        // iterating from the last word, so if next word found - it will have big index
        for (int i = beforeWords.length - 1; i > 0 && i >= beforeWords.length - 2; i--) {
            String word = beforeWords[i].toLowerCase();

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
