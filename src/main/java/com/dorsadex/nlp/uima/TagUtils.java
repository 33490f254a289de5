/*
 * Static helpers that read and write tag attributes. A tag's kind comes from substrings in its
 * class attribute, its order from the tagorder or ml-tagorder attribute, and its depth from
 * tag-depth-artificial. Numeric attributes are parsed with Integer.valueOf, so a non-numeric value
 * throws NumberFormatException.
 */
package com.dorsadex.nlp.uima;

import com.dorsadex.nlp.automl.docparser.TagDTO;
import com.dorsadex.nlp.uima.util.Tag;

import org.apache.commons.lang3.StringUtils;

public class TagUtils {
    public static final String EXTRACTION_TAG = "extraction-tag";
    public static final String MACHINE_EXTRACTION_TAG = "ml-tag";
    public static final String ALIEN_ELEMENT_NAME = "ignorable-alien-element";
    public static final String TAB_NUMBER = "tabnumber";
    public static final String STYLE_CLASS = "class";

    private static final String TAG_ORDER = "tagorder";
    private static final String MACHINE_TAG_ORDER = "ml-" + TAG_ORDER;

    public static final String BLOCK_TYPE_TABLE = "table";

    public static final String TAG_BLOCK0 = "block";
    public static final String TAG_TABLE = "table";


    private TagUtils() {
    }

    private static boolean containsSubstring(String source, String substring) {
        return source != null && source.contains(substring);
    }

    public static boolean isExtractionTag(final Tag tag) {
        return hasExtractionStyleClass(tag) || isMachineExtractionTag(tag);
    }

    public static boolean isGoldExtractionTag(final Tag tag) {
        return hasExtractionStyleClass(tag) && !isMachineExtractionTag(tag);
    }

    private static boolean hasExtractionStyleClass(Tag tag) {
        return hasStyleClass(tag, EXTRACTION_TAG);
    }

    public static boolean isMachineExtractionTag(final Tag tag) {
        return hasStyleClass(tag, MACHINE_EXTRACTION_TAG);
    }

    /**
     * A substring test, not a token match: class "extraction-tag ml-tag" matches both markers, so
     * isExtractionTag is true and isGoldExtractionTag is false.
     */
    public static boolean hasStyleClass(Tag tag, String styleClass) {
        String styleClasses = tag.getAttribute(STYLE_CLASS);
        return styleClasses != null && styleClasses.contains(styleClass);
    }

    public static boolean isAlienTag(final Tag tag) {
        return ALIEN_ELEMENT_NAME.equals(tag.getName());
    }

    public static Integer getTagOrder(Tag tag) {
        // tagorder takes precedence; ml-tagorder is read only when tagorder is blank, and null is
        // returned when both are blank.
        String tagOrder = tag.getAttribute(TAG_ORDER);
        if (StringUtils.isNotBlank(tagOrder)) {
            return Integer.valueOf(tagOrder);
        }
        tagOrder = tag.getAttribute(MACHINE_TAG_ORDER);
        if (StringUtils.isNotBlank(tagOrder)) {
            return Integer.valueOf(tagOrder);
        }
        return null;
    }

    public static Integer getTagDepth(Tag tag) {
        String tagDepth = tag.getAttribute("tag-depth-artificial");
        if (StringUtils.isBlank(tagDepth)) {
            return null;
        }
        return Integer.valueOf(tagDepth);
    }

    public static int getTagDepthWithDefault(Tag tag) {
        Integer tagDepth = getTagDepth(tag);
        if (tagDepth == null) {
            // A missing depth becomes Integer.MAX_VALUE, so an ascending sort places depthless
            // tags after every tag that has a depth.
            return Integer.MAX_VALUE;
        }
        return tagDepth.intValue();
    }

    public static Tag convertDtoToTag(TagDTO tagDto) {
        // Builds a Tag from the DTO's name, text, attribute map and span.
        return new Tag(tagDto.getName(), tagDto.getText(), tagDto.getAttributes(), tagDto.getStartIndex(), tagDto.getEndIndex());
    }

    public static void setTagOrder(TagDTO tag, Integer tagOrder) {
        setTagOrder(convertDtoToTag(tag), tagOrder);
    }

    public static void setTagOrder(Tag tag, Integer tagOrder) {
        // An existing tagorder is never overwritten; when it is absent, both attributes get the
        // same value, and tagOrder must then be non-null.
        if (tag.getAttribute(TAG_ORDER) == null) {
            tag.putAttribute(TAG_ORDER, tagOrder.toString());
            tag.putAttribute(MACHINE_TAG_ORDER, tagOrder.toString());
        }
    }
}
