/*
 * Finds phone numbers in two passes with libphonenumber. The first pass runs findNumbers over the
 * whole text with the US region and records each match's range. The second splits the text into
 * delimiter-separated tokens, runs a lenient POSSIBLE search on each, and keeps only matches that
 * cover the whole token and do not touch a first-pass range. Each mention is classed as toll-free
 * by the national number's first three digits, as fax by nearby preceding words, or otherwise as
 * phone, and is scored HIGH_CONFIDENCE.
 */
package com.dorsadex.nlp.uima.ner;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeRangeSet;
import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Set;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.NamedEntityMention;

@Deprecated
public class PhoneNerAnnotator extends JCasAnnotator_ImplBase {
    public static final String MENTION_TYPE = "phone";
    public static final String TOLL_FREE_MENTION_TYPE = "toll_free_phone";
    public static final String FAX_MENTION_TYPE = "fax";

    /**
     * Region used to read numbers written without a country code.
     */
    private static final String LOCALE = "US";
    private static final Double HIGH_CONFIDENCE = 1.0;
    private static final Double MID_CONFIDENCE = 0.8;
    /**
     * Compared against the first three digits of the national number; 8005551234 yields "800" and
     * is toll-free.
     */
    private static final Set<String> TOLL_FREE_CODES = Sets.newHashSet("800", "844", "855", "866", "877", "888");
    private static final Set<String> FAX_PREFIXES = Sets.newHashSet("fax", "f", "fx", "telefax");
    /**
     * Checked against lowercased words before a number; a hit means the number is classed as a
     * plain phone and the search stops.
     */
    private static final Set<String> PHONE_PREFIXES = Sets.newHashSet("phone", "MOBILE", "TELEPHONE", "BILLING HOTLINE",
            "ph", "tel", "teléfono", "telefono");

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        TypeSystemDescription typeSystemDescription = TypeSystemDescriptionFactory.createTypeSystemDescription(NamedEntityMention.class.getName());
        return AnalysisEngineFactory.createEngineDescription(PhoneNerAnnotator.class, typeSystemDescription);
    }

    @Override
    public void process(JCas cas) throws AnalysisEngineProcessException {
        String text = cas.getDocumentText();
        RangeSet<Integer> mentionRanges = TreeRangeSet.create();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        // Identify complete phone numbers (with prefix, area codes etc.) - CONFIDENTLY
        for (PhoneNumberMatch match : phoneNumberUtil.findNumbers(text, LOCALE)) {
            addClassifiedPhoneMention(cas, match, match.start(), match.end());
            // closedOpen matches the exclusive end that match.end() reports.
            mentionRanges.add(Range.closedOpen(match.start(), match.end()));
        }

        // now split by typical delimiters to get tokens.
        int i = 0;
        for (String token : text.split("[.,|\\s()\\[\\]{}]")) {
            int tokenStart = i;
            i += token.length();
            // tokenEnd is exclusive, and the post-increment steps over the single delimiter
            // character.
            int tokenEnd = i++;
            // use lenient mode to recognize loosely formatted numbers
            for (PhoneNumberMatch match : phoneNumberUtil.findNumbers(token, LOCALE, PhoneNumberUtil.Leniency.POSSIBLE, Long.MAX_VALUE)) {
                // Only matches spanning the whole token count, so a number embedded in a longer
                // token is ignored.
                if (match.end() - match.start() == token.length()) {
                    // The token range is closed while first-pass ranges are closed-open, so a
                    // token ending exactly where a first-pass match begins counts as overlapping
                    // and is skipped, while one starting at a match's end does not.
                    Range<Integer> tokenRange = Range.closed(tokenStart, tokenEnd);
                    if (mentionRanges.subRangeSet(tokenRange).isEmpty()) {
                        // Offsets come from the token's place in the document, while the match
                        // carries the number parsed from the token alone.
                        addClassifiedPhoneMention(cas, match, tokenStart, tokenEnd);
                    }
                }
            }
        }
    }

    private static void addMatchMention(JCas cas, PhoneNumberMatch match) {
        addClassifiedPhoneMention(cas, match, match.start(), match.end());
    }

    private static void addClassifiedPhoneMention(JCas cas, PhoneNumberMatch match, int start, int end) {
        if (isTollFreeNumber(match)) {
            addPhoneMention(cas, TOLL_FREE_MENTION_TYPE, start, end);
        } else if (isFaxContext(cas, start)) {
            addPhoneMention(cas, FAX_MENTION_TYPE, start, end);
        } else {
            addPhoneMention(cas, MENTION_TYPE, start, end);
        }
    }

    private static void addPhoneMention(JCas cas, String mentionType, int start, int end) {
        NamedEntityMention annotation = new NamedEntityMention(cas);
        annotation.setBegin(start);
        annotation.setEnd(end);
        annotation.setMentionType(mentionType);
        annotation.setScore(HIGH_CONFIDENCE);
        annotation.addToIndexes();
    }

    private static boolean isTollFreeNumber(PhoneNumberMatch match) {
        String rawNumber = Long.toString(match.number().getNationalNumber());
        String prefix = rawNumber.length() >= 3 ? rawNumber.substring(0, 3) : "";
        return TOLL_FREE_CODES.contains(prefix);
    }

    private static boolean isFaxContext(JCas cas, int start) {
        String text = cas.getDocumentText();
        // Looks back at most 100 characters before the number, fewer near the start of the text.
        String substring = text.substring(Math.max(start - 100, 0), start);
        // Runs of non-letters are separators, so "Call us. Fax: " gives "Call", "us", "Fax".
        String[] tokens = substring.split("[^a-zA-Z]+");
        // Walks backward from the last word, nearest first, and never examines index 0.
        for (int i = tokens.length - 1; i > 0; --i) {
            // Stops after the last two words; with "Call", "us", "Fax" it reaches "fax" at index 2
            // and returns true.
            if (i < tokens.length - 2) {
                break;
            }
            String token = tokens[i].toLowerCase();
            if (PHONE_PREFIXES.contains(token)) {
                return false;
            }
            if (FAX_PREFIXES.contains(token)) {
                return true;
            }
        }
        return false;
    }
}
