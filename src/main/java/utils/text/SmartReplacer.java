/*
 * Keeps, next to the text that Replacer rewrites, two int arrays that give each current character
 * the half-open span of the original string it stands for. The constructor starts them as an
 * identity map. Each replace rebuilds both arrays around the edited range. getOffsetStart,
 * getOffsetEnd and substring then read the arrays to turn current offsets back into original ones.
 * When withReplaceMap is false no arrays are built, and offsets pass through unchanged.
 */
package utils.text;

/**
 * A {@link Replacer} that keeps, for every character of the current text, the span of the
 * original text it came from, so offsets in the rewritten text map back to the original.
 */
public class SmartReplacer extends Replacer {

    /**
     * Kept unmodified so that substring can cut from the original text rather than the rewritten
     * one.
     */
    private final String original;
    private final boolean withReplaceMap;
    /** Original span [origStart[i], origEnd[i]) of current character i; index length() is the end. */
    private int[] origStart;
    private int[] origEnd;

    public SmartReplacer(String text) {
        this(text, true);
    }

    public SmartReplacer(String text, boolean withReplaceMap) {
        super(text);
        this.original = text;
        this.withReplaceMap = withReplaceMap;
        if (withReplaceMap) {
            // One slot longer than the text: the extra entry at index length() maps the end
            // position, with span [n, n+1).
            origStart = new int[text.length() + 1];
            origEnd = new int[text.length() + 1];
            for (int i = 0; i <= text.length(); i++) {
                origStart[i] = i;
                origEnd[i] = i + 1;
            }
        }
    }

    public boolean isWithReplaceMap() {
        return withReplaceMap;
    }

    @Override
    public Replacer replace(int start, int end, String replacement) {
        if (withReplaceMap) {
            // the new characters all stand for the original span the replaced ones came from
            int spanStart = origStart[start];
            // An empty range is an insertion, so the new characters get the empty span [s, s) at
            // the insertion point.
            int spanEnd = start < end ? origEnd[end - 1] : origStart[start];
            // Old size minus the removed characters plus the inserted ones; for "abc" plus the end
            // slot, replace(1,2,"XY") gives 4 - 1 + 2 = 5.
            int length = origStart.length - (end - start) + replacement.length();
            int[] newStart = new int[length];
            int[] newEnd = new int[length];
            System.arraycopy(origStart, 0, newStart, 0, start);
            System.arraycopy(origEnd, 0, newEnd, 0, start);
            for (int i = 0; i < replacement.length(); i++) {
                newStart[start + i] = spanStart;
                newEnd[start + i] = spanEnd;
            }
            // Shifts the tail, including the end slot, to sit right after the inserted characters.
            System.arraycopy(origStart, end, newStart, start + replacement.length(), origStart.length - end);
            System.arraycopy(origEnd, end, newEnd, start + replacement.length(), origEnd.length - end);
            origStart = newStart;
            origEnd = newEnd;
        }
        return super.replace(start, end, replacement);
    }

    /** The original offset where the character at offset of the current text starts. */
    public int getOffsetStart(int offset) {
        return withReplaceMap ? origStart[offset] : offset;
    }

    /** The original offset of the last character the character at offset of the current text stands for. */
    public int getOffsetEnd(int offset) {
        // origEnd is exclusive, so one is taken off to give the last original character.
        return withReplaceMap ? origEnd[offset] - 1 : offset;
    }

    /** The original text behind the span [start, end) of the current text. */
    public String substring(int start, int end) {
        // After "abc" becomes "aXYc", substring(1,3) reads start 1 and end 2 - 1 + 1 = 2, which
        // gives "b".
        return original.substring(getOffsetStart(start), getOffsetEnd(end - 1) + 1);
    }
}
