/*
 * A named markup element with case-insensitive attributes and a span of start and end offsets into
 * a document. Its text is either set directly or cut from the attached document text by the span,
 * and explicit text takes precedence. equals compares the name, span, document text and resolved
 * text; hashCode uses the name, span and resolved text.
 */
package com.dorsadex.nlp.uima.util;

import java.util.Map;
import java.util.TreeMap;

public class Tag {
    private final String name;
    private final Map<String, String> attributes;
    private String text;
    /**
     * contains whole document text (optionally)
     */
    private String documentText;
    private int startIndex;
    private int endIndex;
    /**
     * Stays -1 until a value index is set.
     */
    private int valueIndex = -1;

    public Tag(String name) {
        this(name, (Map<String, String>) null);
    }

    public Tag(String name, Map<String, String> attributes) {
        this(name, null, attributes);
    }

    public Tag(String name, String text, Map<String, String> attributes) {
        this(name, text, attributes, 0, 0);
    }

    /**
     * Attributes are copied into a new case-insensitive map, so "HREF" and "href" reach the same
     * entry and later changes to the given map are not seen. A null map gives an empty one.
     */
    public Tag(String name, String text, Map<String, String> attributes, int startIndex, int endIndex) {
        this.name = name;
        this.text = text;
        this.attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    /**
     * Copies the name, text, attributes and span, but not documentText or valueIndex. When the
     * source has no explicit text, the copy stores the text resolved from the source's document.
     */
    public Tag(Tag tag) {
        this(tag.getName(), tag.getText(), tag.getAttributes(), tag.getStartIndex(), tag.getEndIndex());
    }

    public String getName() {
        return name;
    }

    /**
     * Explicit text wins. Otherwise the span is cut from documentText, so start 4 and end 9 on
     * "The quick fox" give "quick". With neither, the result is the empty string.
     */
    public String getText() {
        if (text != null) {
            return text;
        }
        if (documentText != null) {
            return documentText.substring(startIndex, endIndex);
        }
        return "";
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getValueIndex() {
        return valueIndex;
    }

    public void setValueIndex(int valueIndex) {
        this.valueIndex = valueIndex;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * A null value removes the entry instead of storing it. In both cases the previous value is
     * returned.
     */
    public String putAttribute(String name, String value) {
        if (value == null) {
            return attributes.remove(name);
        } else {
            return attributes.put(name, value);
        }
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    /**
     * Returns the live map, so changes made through it affect this tag.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getDocumentText() {
        return documentText;
    }

    public void setDocumentText(String documentText) {
        this.documentText = documentText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tag)) {
            return false;
        }

        Tag tag = (Tag) o;

        if (endIndex != tag.endIndex) {
            return false;
        }
        if (startIndex != tag.startIndex) {
            return false;
        }
        if (name != null ? !name.equals(tag.name) : tag.name != null) {
            return false;
        }
        if (documentText != null ? !documentText.equals(tag.documentText) : tag.documentText != null) {
            return false;
        }
        if (!getText().equals(tag.getText())) {
            return false;
        }

        return true;
    }

    /**
     * Uses the resolved text, as equals does. Leaving out documentText still gives equal tags
     * equal hashes.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        String text = getText();
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + startIndex;
        result = 31 * result + endIndex;
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Tag{");
        sb.append("name='").append(name).append('\'');
        sb.append(", text='").append(getText()).append('\'');
        sb.append(", startIndex=").append(startIndex);
        sb.append(", endIndex=").append(endIndex);
        sb.append('}');
        return sb.toString();
    }
}
