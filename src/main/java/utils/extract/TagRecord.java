/*
 * Holds what one tagged text occurrence needs: the tag name and raw attributes, the lowercased
 * text, its 1-based occurrence, its start index, a confidence count and the tab numbers it came
 * from. SkipTagTokenizer reads these to locate, group and wrap the text.
 */
package utils.extract;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents tag information for a tagged text occurrence.
 */
class TagRecord {

    /**
     * Same attribute name that SkipTagTokenizer writes literally onto wrapped tags.
     */
    public static final String ATTR_TAGGED_TABNUMBER = "tabnumber";

    private final String tagName;
    private final String text;
    private final String attributes;
    private int occurrence;
    /**
     * Compared across records in collectExtrudeTags, together with the text length, to find
     * records that start or end at the same position.
     */
    private int index;
    private int confidence;
    private Set<Integer> tabNumbers = new HashSet<>();

    @Deprecated
    private double accuracy;

    /**
     * A non-numeric, empty or null tabName adds no tab number. A digits-only name too large for an
     * int makes parseInt throw.
     */
    TagRecord(String tagName, String attributes, String text, String tabName) {
        this.tagName = tagName;
        this.attributes = attributes;
        if (StringUtils.isNumeric(tabName)) {
            tabNumbers.add(Integer.parseInt(tabName));
        }
        // Stored lowercased, so equality and the length comparisons in collectExtrudeTags see the
        // lowercase form.
        this.text = text.toLowerCase();
    }

    public String getAttributes() {
        return attributes;
    }

    String getTagName() {
        return tagName;
    }

    String getText() {
        return text;
    }

    int getOccurrence() {
        return occurrence;
    }

    void setOccurrence(int occurrence) {
        this.occurrence = occurrence;
    }

    int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    int getConfidence() {
        return confidence;
    }

    void setConfidence(int confidence) {
        this.confidence = confidence;
    }

    double getAccuracy() {
        return accuracy;
    }

    void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public Set<Integer> getTabNumbers() {
        return tabNumbers;
    }

    /**
     * Stores the given set itself, so the caller's set and this record share later changes.
     */
    public void setTabIndexes(Set<Integer> tabIndexes) {
        this.tabNumbers = tabIndexes;
    }

    /**
     * StringUtils.contains returns false when attributes is null, so a record without attributes
     * is never an empty cell.
     */
    public boolean isEmptyCell() {
        return StringUtils.contains(attributes,
                "data-value=\"&amp;nbsp;\"");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TagRecord)) return false;

        TagRecord that = (TagRecord) o;

        if (occurrence != that.occurrence) return false;
        if (!tagName.equals(that.tagName)) return false;
        if (!text.equals(that.text)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = tagName.hashCode();
        result = 31 * result + text.hashCode();
        result = 31 * result + occurrence;
        return result;
    }
}
