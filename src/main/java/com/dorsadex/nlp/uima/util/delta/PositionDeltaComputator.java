/*
 * Compares two strings word by word and converts an offset in the old string into how far that
 * offset moves in the new one. The constructor turns newlines and tabs into spaces and diffs the
 * two strings as single lines. The result is one merged line in which removed and inserted words
 * are wrapped in marker strings, and it is parsed once into spans of type, start and length.
 * computeDelta then walks those spans in order of start, adding inserted lengths and subtracting
 * removed lengths that lie before the offset.
 */
package com.dorsadex.nlp.uima.util.delta;

import com.github.difflib.algorithm.DiffException;
import com.github.difflib.text.DiffRow;
import com.github.difflib.text.DiffRowGenerator;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PositionDeltaComputator {

    private static final String NEW_TAG_TEMPLATE = "<^^>";
    private static final String OLD_TAG_TEMPLATE = "<~~>";
    /**
     * Reluctant matching takes each marked span separately; the generator puts the same marker
     * before and after a span.
     */
    private static final Pattern DIFF_POSITION_PATTERN =
            Pattern.compile("(<~~>.*?<~~>)|(<\\^\\^>.*?<\\^\\^>)");
    /**
     * Each newline or tab becomes exactly one space, so the single-line input keeps its length and
     * its offsets.
     */
    private static final Pattern NORMALIZE_PATTERN = Pattern.compile("[\\n\\t]");

    private final List<DeltaTagInformation> deltaTags;
    /**
     * With merged output, both removed and inserted words appear in the old line; the identity
     * normalizer leaves characters as they are, so span offsets match the input.
     */
    private final DiffRowGenerator diffRowGenerator = DiffRowGenerator.create()
            .showInlineDiffs(true)
            .inlineDiffByWord(true)
            .mergeOriginalRevised(true)
            .lineNormalizer(f -> f)
            .newTag(f -> NEW_TAG_TEMPLATE)
            .oldTag(f -> OLD_TAG_TEMPLATE)
            .build();

    private List<DiffRow> difference;

    public PositionDeltaComputator(String oldLine, String newLine) {
        List<String> oldText = Collections.singletonList(normalizeWhitespace(oldLine));
        List<String> newText = Collections.singletonList(normalizeWhitespace(newLine));
        this.deltaTags = computeDeltaTags(oldText, newText);
    }

    /**
     * Span starts are offsets in the merged text, which holds removed and inserted words alike, so
     * after each inserted span the position is moved forward to stay in that text. For old "a dog"
     * and new "a big dog", an inserted span at 2 of length 4 maps position 2 to delta 4.
     */
    public int computeDelta(int position) {
        if (position < 0) {
            throw new SdkException(String.format("Position for delta calculation shouldn't be negative: %s", position));
        }
        int delta = 0;
        List<DeltaTagInformation> sortedDeltaTags = deltaTags.stream()
                .sorted(Comparator.comparingDouble(DeltaTagInformation::getPosition))
                .collect(Collectors.toList());
        for (DeltaTagInformation deltaTag : sortedDeltaTags) {
            // The sorted order lets the loop stop at the first span that starts after the
            // position.
            if (deltaTag.getPosition() > position) {
                break;
            }
            int tagEnd = deltaTag.getPosition() + deltaTag.getLength();
            // For a removed span only the part before the position counts. Old "a big dog" against
            // "a dog" has a removed span at 2 of length 4, so position 3 gives delta -1 and
            // position 6 gives -4.
            int endOffset = tagEnd - position;
            if (DeltaTagType.NEW.equals(deltaTag.getType())) {
                int deltaOffset = deltaTag.getLength();
                position += deltaOffset;
                delta += deltaOffset;
            } else if (DeltaTagType.OLD.equals(deltaTag.getType())) {
                endOffset = endOffset > 0 ? endOffset : 0;
                delta -= (deltaTag.getLength() - endOffset);
            }
        }
        return delta;
    }

    public List<DeltaTagInformation> getDeltaTags() {
        return deltaTags;
    }

    private List<DeltaTagInformation> computeDeltaTags(List<String> oldText, List<String> newText) {
        try {
            difference = diffRowGenerator.generateDiffRows(oldText, newText);
        } catch (DiffException e) {
            throw new SdkException(e);
        }
        // Single-line input gives one diff row, and its old line holds the merged text with its
        // markers.
        return parseDeltaTags(difference.get(0).getOldLine());
    }

    private List<DeltaTagInformation> parseDeltaTags(String inlineDifferenceText) {
        List<DeltaTagInformation> deltaTags = new ArrayList<>();
        Matcher matcher = DIFF_POSITION_PATTERN.matcher(inlineDifferenceText);
        int shifting = 0;
        while (matcher.find()) {
            DeltaTagType type = matcher.group().contains(OLD_TAG_TEMPLATE) ?
                    DeltaTagType.OLD :
                    DeltaTagType.NEW;
            int tagTemplateLength = getTagLength(type);
            // Each earlier match added one opening and one closing marker, eight characters, so
            // subtracting them gives the start in the unmarked merged text. In "a <~~>big <~~>dog
            // <^^>cat<^^>" the second span starts at 18, maps to 10 and has length 3.
            int position = matcher.start() - shifting * tagTemplateLength;
            int length = matcher.group().length() - tagTemplateLength;
            deltaTags.add(new DeltaTagInformation(type, position, length));
            shifting++;
        }
        return deltaTags;
    }

    private static String normalizeWhitespace(String line) {
        return NORMALIZE_PATTERN.matcher(line).replaceAll(" ");
    }

    // Opening plus closing tag; both tag templates have the same length
    private static int getTagLength(DeltaTagType tagType) {
        return OLD_TAG_TEMPLATE.length() * 2;
    }
}
