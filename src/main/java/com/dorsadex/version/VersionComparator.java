package com.dorsadex.version;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * <p>
 * Class to make semantic version comparison.
 * The comparison is performed part by part, where part is position in version string
 * split by <code>.</code>. First the version will be parsed like <code>{&lt;numberPrefix&gt;}{&lt;suffix&gt;}</code>,
 * where suffix is optional (for example 23 and 23abc would produce numberPefix = 23 and
 * suffix = null and abc, respectively). Once parsed, numberPrefix are compared for each
 * corresponding parts of the version string. For example, for 3.4.5 and 4.3.2 the comparison
 * result will be -1,because 3 < 4
 * </p>
 */
public class VersionComparator implements Comparator<String> {
    /**
     * The comparator holds no state, so one shared instance is enough.
     */
    public static final VersionComparator INSTANCE = new VersionComparator();

    private static class VersionPart implements Comparable<VersionPart> {
        private int numberPrefix;
        private String suffix;

        public VersionPart(String versionText) {
            int firstNonDigitPos = getNonDigitPos(versionText);
            // An empty part, such as the middle of "1..2", has no non-digit. It reaches
            // parseInt("") and throws NumberFormatException, as do digit runs above
            // Integer.MAX_VALUE.
            if (firstNonDigitPos == -1) {
                this.numberPrefix = Integer.parseInt(versionText);
            } else if (firstNonDigitPos == 0) {
                this.numberPrefix = Integer.MAX_VALUE; // make greatest, so if text is 1.6.xx.1 and 1.6.0.0, then it greatest
                this.suffix = versionText.substring(firstNonDigitPos);
            } else {
                // For example, "23abc" gives prefix 23 and suffix "abc".
                this.numberPrefix = Integer.parseInt(versionText.substring(0, firstNonDigitPos));
                this.suffix = versionText.substring(firstNonDigitPos);
            }
        }

        /**
         * The numeric prefix decides first, so "10" > "9". Suffixes break ties lexically: "5" <
         * "5ab" < "5b".
         */
        @Override
        public int compareTo(VersionPart other) {
            // null values are always less
            return ComparisonChain.start()
                    .compare(this.numberPrefix, other.numberPrefix)
                    .compare(this.suffix, other.suffix, Ordering.natural().nullsFirst())
                    .result();
        }

        /**
         * Returns the index of the first non-digit, or -1 when every character is a digit,
         * including for an empty string.
         */
        private int getNonDigitPos(String text) {
            int result = -1;
            for (int i = 0; i < text.length(); ++i) {
                if (!Character.isDigit(text.charAt(i))) {
                    return i;
                }
            }
            return result;
        }
    }


    @Override
    public int compare(String version1, String version2) {
        List<VersionPart> versionParts1 = convertToVersionParts(version1);
        List<VersionPart> versionParts2 = convertToVersionParts(version2);
        int equalPrefixSize;
        // Counts how many leading parts compare equal.
        for (equalPrefixSize = 0;
             equalPrefixSize < versionParts1.size() && equalPrefixSize < versionParts2.size()
                     && versionParts1.get(equalPrefixSize).compareTo(
                     versionParts2.get(equalPrefixSize)) == 0;
             ++equalPrefixSize) {
            // continue
        }
        // The first differing part decides. For "1.2.10" against "1.2.9", 10 > 9 gives a positive
        // result.
        if (equalPrefixSize < versionParts1.size() && equalPrefixSize < versionParts2.size()) {
            return versionParts1.get(equalPrefixSize).compareTo(
                    versionParts2.get(equalPrefixSize));
        }
        // the larger version is that one that includes more levels (suffixes matter only if numeric part is equal)
        return Integer.compare(versionParts1.size(), versionParts2.size());
    }

    private List<VersionPart> convertToVersionParts(String version) {
        // Splits on a literal dot. split drops trailing empty strings, so "1.2." compares like
        // "1.2". A null version throws NullPointerException.
        return Stream.of(version.split("\\.")).
                map(VersionPart::new)
                .collect(Collectors.toList());
    }
}
