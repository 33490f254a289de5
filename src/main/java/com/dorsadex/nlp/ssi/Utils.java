/*
 * Static text helpers for matching extracted spans. They cover filling templates from regex
 * groups, finding a word in text despite hyphens, parentheses and punctuation, and listing
 * contiguous word n-grams. They also mask AccNum spans with underscores and score string
 * similarity by character unigram and bigram overlap or by edit distance. Masking and
 * getWordCombinations work together: the underscore runs written by extracted2Underscores stop a
 * combination from crossing an extracted span. AccNum spans are treated as [start, end) ranges by
 * intersects and are ordered by start, then end, by accNumComparator.
 */
package com.dorsadex.nlp.ssi;

import com.dorsadex.nlp.uima.util.RegexpUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class Utils {

    /**
     * Matches a placeholder such as ${2} and captures its digits as group 1.
     */
    private static final Pattern numPattern = RegexpUtils.pattern("[$][{]([0-9]+)[}]");

    /**
     * Each ${n} becomes group n of m, in the order the placeholders appear. For example, template
     * "${2}-${1}" with groups "a" and "b" gives "b-a". Since String.format does the substitution,
     * any other % in the template is read as a format specifier.
     */
    public static String smartReplace(Matcher m, String template) {

        Collection<String> args = new LinkedList<>();
        Matcher numMatcher = numPattern.matcher(template);
        int offset = 0;
        while (numMatcher.find(offset)) {
            // find(offset) resets the matcher, so the offset must move past each placeholder or
            // the same one would be found forever.
            offset = numMatcher.end();
            args.add(m.group(Integer.parseInt(numMatcher.group(1))));
        }

        return String.format(RegexpUtils.replaceAll(template, "[$][{][0-9]+[}]", "%s"), args.toArray(new String[args.size()]));
    }

    public static int[] repairStrPos(String text, String wx) {

        // Hyphens and parentheses become spaces here and in the text below. Each one is swapped
        // for a single character, so offsets found in the normalized text stay valid in the
        // original.
        String w = RegexpUtils.replaceAll(wx, "[-()]", " ");
        int len = w.length();
        String reg = "(?:^|\\s|[\\p{Punct}'`\\u2018])(";

        // Between consecutive characters of the word, optional runs of punctuation or blanks are
        // allowed. For w = "ab" the group becomes a[-\p{Punct}\p{Blank}]*b, which matches "a.b" or
        // "a - b".
        for (int m = 0; m < len; ++m) {
            if (m > 0) {
                reg = reg + "[-\\p{Punct}\\p{Blank}]*";
            }

            reg = reg + Pattern.quote(Character.toString(w.charAt(m)));
        }

        reg = reg + ")(?:$|\\s|[\\p{Punct}'`\\u2018])";
        Pattern pattern;
        Matcher matcher;
        // Returns the [start, end) span of the word, or null when it does not occur between
        // boundaries.
        if ((matcher = (pattern = Pattern.compile(reg, Pattern.CASE_INSENSITIVE)).matcher(RegexpUtils.replaceAll(text, "[-()]", " "))).find()) {
            int[] pos;
            (pos = new int[2])[0] = matcher.start(1);
            pos[1] = matcher.end(1);
            return pos;
        } else {
            return null;
        }
    }

    /**
     * Returns every contiguous run of 1 to maxLength tokens, longest runs first, and within each
     * length ordered by start position. For example, "a b c" with delim " " and maxLength 2 gives
     * ["a b", "b c", "a", "b", "c"].
     */
    public static List<String> getWordCombinations(String text, String delim, int maxLength) {
        List<String> wordCombinations = new ArrayList<String>();
        // Index 0 is never used; combinations[k] holds runs whose token window is k tokens wide.
        ArrayList<String>[] combinations = new ArrayList[maxLength + 1];
        for (int i = 1; i <= maxLength; i++)
            combinations[i] = new ArrayList<>();
        // A standalone alphanumeric word ending in a period loses the period, so "No. 5" is split
        // as "No 5".
        String[] tokens = RegexpUtils.replaceAll(text, "(^|\\s)(\\p{Alnum}+)[.](\\s|$)", "$1$2$3").trim().split(delim);
        for (int i = 0; i < tokens.length; ++i) {
            String combination = "";
            for (int j = 0; j < maxLength && i + j < tokens.length; ++j) {
                String token = tokens[i + j];
                // Empty tokens, which come from adjacent delimiters, are skipped but still take a
                // window slot. So "a  b" split on " " files "a b" under length 3.
                if (!token.isEmpty()) {
                    // An underscore-only token is a span masked by extracted2Underscores, so no
                    // combination may extend across it.
                    if (RegexpUtils.matches(token, "^_+$"))
                        break;
                    // A leading '(' is stripped from the first token. Together with the ')' check
                    // below, this turns "(abc)" into "abc" while "f(x)" is kept whole.
                    if (combination.isEmpty() && token.charAt(0) == '(')
                        token = token.substring(1);
                    if (!combination.isEmpty())
                        combination += " ";
                    if (!(combination = combination + token).isEmpty()) {
                        if (combination.charAt(combination.length() - 1) == ')' && combination.indexOf('(') == -1) {
                            combinations[j + 1].add(combination.substring(0, combination.length() - 1));
                        } else
                            combinations[j + 1].add(combination);
                    }
                }
            }
        }

        for (int i = maxLength; i > 0; i--) {
            wordCombinations.addAll(combinations[i]);
        }
        return wordCombinations;
    }

    /**
     * Builds suffixes that grow leftward from the last token, joined by single spaces. For
     * example, "a b c" with maxLength 2 gives ["c", "b c"]. Empty tokens are kept here.
     */
    public static List<String> getLastWordCombinations(String text, String delim, int maxLength) {
        List<String> wordCombinations = new ArrayList<>();
        String[] tokens = text.trim().split(delim);
        String combination = "";
        for (int i = tokens.length - 1; i >= 0 && i >= tokens.length - maxLength; --i) {
            if (!combination.equals(""))
                combination = " " + combination;
            combination = tokens[i] + combination;
            wordCombinations.add(combination);
        }
        return wordCombinations;
    }

    /**
     * Builds prefixes that grow rightward from the first token. For example, "a b c" with
     * maxLength 2 gives ["a", "a b"].
     */
    public static List<String> getFirstWordCombinations(String text, String delim, int maxLength) {
        List<String> wordCombinations = new ArrayList<>();
        String[] tokens = text.trim().split(delim);
        String combination = "";
        for (int i = 0; i < tokens.length && i < maxLength; ++i) {
            if (!combination.equals(""))
                combination = combination + " ";
            combination = combination + tokens[i];
            wordCombinations.add(combination);
        }
        return wordCombinations;
    }

    /**
     * Replaces [start, end) with the same number of underscores, so the length and every other
     * offset stay unchanged. This requires 0 <= start <= end <= field.length(), or substring
     * throws.
     */
    public static String extracted2Underscores(String field, AccNum aux) {
        int start = aux.getStart();
        int end = aux.getEnd();
        return field.substring(0, start) + StringUtils.repeat('_', end - start) + field.substring(end);
    }

    /**
     * Because each mask keeps the length, the order of the spans does not matter and overlapping
     * spans are fine.
     */
    public static String extracted2Underscores(String field, List<AccNum> auxes) {
        for (AccNum aux : auxes) {
            field = extracted2Underscores(field, aux);
        }
        return field;
    }

    /**
     * A path without a leading '/' is resolved against this class's package, and the platform
     * default charset is used. The caller must close the reader.
     */
    public static BufferedReader getResourceAsStream(String resourcePath) {
        InputStream stream = Utils.class.getResourceAsStream(resourcePath);
        return new BufferedReader(new InputStreamReader(stream));
    }

    public static boolean intersects(AccNum accNum, List<AccNum> auxes) {
        for (AccNum aux : auxes) {
            // Half-open spans that only touch do not intersect, so [0,5) and [5,8) give false.
            if (accNum.getEnd() > aux.getStart() && aux.getEnd() > accNum.getStart())
                return true;
        }
        return false;
    }

    /**
     * A single stateless instance shared by all callers. Spans with equal start and end compare as
     * 0.
     */
    public static final Comparator<AccNum> accNumComparator = new AccNumComparator();

    private static class AccNumComparator implements Comparator<AccNum> {

        @Override
        public int compare(AccNum o1, AccNum o2) {
            if (o1.getStart() < o2.getStart())
                return -1;
            else if (o1.getStart() > o2.getStart())
                return 1;
            if (o1.getEnd() < o2.getEnd())
                return -1;
            else if (o1.getEnd() > o2.getEnd())
                return 1;
            return 0;
        }
    }

    /**
     * Duplicates are kept and the list is sorted, so it acts as a character multiset.
     */
    public static List<String> string2unigrams(String text) {
        List<String> unigrams = new ArrayList<>();
        for (int i = 0; i < text.length(); ++i) {
            unigrams.add("" + text.charAt(i));
        }
        Collections.sort(unigrams);
        return unigrams;
    }

    /**
     * A space-padded pair is added at each end, so "ab" gives [" a", "ab", "b "], which is n+1
     * bigrams for n characters. The text must not be empty.
     */
    public static List<String> string2bigrams(String text) {
        List<String> bigrams = new ArrayList<>();
        for (int i = 1; i < text.length(); ++i) {
            bigrams.add("" + text.charAt(i - 1) + text.charAt(i));
        }
        bigrams.add(" " + text.charAt(0));
        bigrams.add(text.charAt(text.length() - 1) + " ");
        Collections.sort(bigrams);
        return bigrams;
    }

    public static int commonBigramsCount(List<String> bigrams1, String text2) {
        return commonBigramsCount(bigrams1, string2bigrams(text2));
    }

    public static int commonUnigramsCount(List<String> unigrams1, String text2) {
        return commonUnigramsCount(unigrams1, string2unigrams(text2));
    }

    /**
     * CollectionUtils.intersection counts each element the smaller number of times it occurs. For
     * example, [aa, aa, ab] against [aa, ab, ab] gives 2.
     */
    public static int commonBigramsCount(List<String> bigrams1, List<String> bigrams2) {
        return CollectionUtils.intersection(bigrams1, bigrams2).size();
    }

    public static int commonUnigramsCount(List<String> unigrams1, List<String> unigrams2) {
        return CollectionUtils.intersection(unigrams1, unigrams2).size();
    }


    /**
     * Shared unigrams as a truncated percentage of the larger list. For example, "abc" against
     * "abd" shares 2 of 3, which gives 66.
     */
    public static int unigramsRate(List<String> unigrams1, String text2) {
        List<String> unigrams2 = string2unigrams(text2);
        int squaresLength = Math.max(unigrams1.size(), unigrams2.size());
        int c = commonUnigramsCount(unigrams1, text2);
        assert c <= squaresLength;
        return c * 100 / squaresLength;
    }

    /**
     * For example, "ab" against "ac" shares only " a" out of 3 bigrams each, which gives 33.
     */
    public static int bigramsRate(List<String> bigrams1, String text2) {
        List<String> bigrams2 = string2bigrams(text2);
        int squaresLength = Math.max(bigrams1.size(), bigrams2.size());
        int c = commonBigramsCount(bigrams1, text2);
        return c * 100 / squaresLength;
    }

    /**
     * Returns false when either string is shorter than numChars. The comparison is case-sensitive.
     */
    public static boolean commonPrefix(String s, String t, int numChars) {
        if (s.length() < numChars || t.length() < numChars)
            return false;
        String prefix = s.substring(0, numChars);
        String tPrefix = t.substring(0, numChars);
        return prefix.equals(tPrefix);
    }

    public static boolean commonSuffix(String s, String t, int numChars) {
        if (s.length() < numChars || t.length() < numChars)
            return false;
        String suffix = s.substring(s.length() - numChars);
        String tSuffix = t.substring(t.length() - numChars);
        return suffix.equals(tSuffix);
    }

    /**
     * totalCommonLetters is the shorter length, and the rate is (shorter - edits) * 100 / shorter.
     * For example, "kitten" against "sitting" gives (6 - 3) * 100 / 6 = 50. The rate goes negative
     * when the edits outnumber the shorter length.
     */
    public static int distanceRate(String s, String t, Integer maxNumChange) {
        int n = s.length();
        int m = t.length();
        int totalCommonLetters = n + m - Math.max(n, m);
        int numChanges = minDistance(s, t);
        return (totalCommonLetters - numChanges) * 100 / totalCommonLetters;
    }

    /**
     * Levenshtein distance with unit costs. dp[i][j] is the distance between the first i
     * characters of word1 and the first j of word2, and memory grows as len1 * len2.
     */
    public static int minDistance(String word1, String word2) {
        int len1 = word1.length();
        int len2 = word2.length();

        // len1+1, len2+1, because finally return dp[len1][len2]
        int[][] dp = new int[len1 + 1][len2 + 1];

        // Turning a prefix into the empty string costs one deletion per character.
        for (int i = 0; i <= len1; i++) {
            dp[i][0] = i;
        }

        for (int j = 0; j <= len2; j++) {
            dp[0][j] = j;
        }

        // iterate though, and check last char
        for (int i = 0; i < len1; i++) {
            char c1 = word1.charAt(i);
            for (int j = 0; j < len2; j++) {
                char c2 = word2.charAt(j);

                // if last two chars equal
                if (c1 == c2) {
                    // update dp value for +1 length
                    dp[i + 1][j + 1] = dp[i][j];
                } else {
                    // Replace comes from the diagonal, insert adds c2 to the shorter word2 prefix,
                    // and delete drops c1.
                    int replace = dp[i][j] + 1;
                    int insert = dp[i][j + 1] + 1;
                    int delete = dp[i + 1][j] + 1;

                    int min = replace > insert ? insert : replace;
                    min = delete > min ? min : delete;
                    dp[i + 1][j + 1] = min;
                }
            }
        }

        return dp[len1][len2];
    }
}
