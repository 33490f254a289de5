/*
 * Mutable value object for a tag: its name, optional text, attributes and a start/end index span.
 * Every constructor chains to the five-argument one, which defaults text to null and both indices
 * to 0 and copies the attributes into a case-insensitive map. The copy constructors do the same
 * from another TagDTO or from a Tag. Equality and hashing depend only on the name and span.
 */
package com.dorsadex.nlp.automl.docparser;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.dorsadex.nlp.uima.util.Tag;

import java.util.Map;
import java.util.TreeMap;

public class TagDTO {
    private String name;
    private Map<String, String> attributes;
    private String text;
    private int startIndex;
    private int endIndex;

    public TagDTO() {

    }

    public TagDTO(String tagName) {
        this(tagName, null);
    }

    public TagDTO(String tagName, Map<String, String> attributes) {
        this(tagName, null, attributes);
    }

    public TagDTO(String tagName,
                  String content,
                  Map<String, String> attributes) {
        this(tagName, content, attributes, 0, 0);
    }

    public TagDTO(String tagName,
                  String content,
                  Map<String, String> attributes,
                  int startIndex,
                  int endIndex) {
        this.name = tagName;
        this.text = content;
        // Attribute keys are compared case-insensitively, so getAttribute("CLASS") finds a value
        // stored under "class"; a null map gives an empty one.
        this.attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public TagDTO(TagDTO tag) {
        this(tag.getName(), tag.getText(), tag.getAttributes(), tag.getStartIndex(), tag.getEndIndex());
    }

    public TagDTO(Tag tag) {
        this(tag.getName(), tag.getText(), tag.getAttributes(), tag.getStartIndex(), tag.getEndIndex());
    }

    public String getName() {
        return name;
    }

    public void setName(String tagName) {
        this.name = tagName;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    public void setAttributes(Map<String, String> attributes) {
        // Stores the given map as is, so from then on lookups follow that map's own key comparison
        // instead of the case-insensitive order.
        this.attributes = attributes;
    }

    public String getText() {
        return text;
    }

    public void setText(String content) {
        this.text = content;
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

    @Override
    public int hashCode() {
        // Must stay consistent with equals: it uses the name and span only and ignores text and
        // attributes.
        return Objects.hashCode(this.name, this.startIndex, this.endIndex);
    }

    @Override
    public boolean equals(Object obj) {
        // Two tags named "b" spanning 3 to 7 are equal even with different text or attributes; the
        // getClass() check means a subclass instance is never equal to a plain TagDTO.
        boolean result = false;
        if (obj != null) {
            if (getClass() == obj.getClass()) {
                TagDTO other = (TagDTO) obj;
                result = Objects.equal(this.name, other.name)
                        && Objects.equal(this.startIndex, other.startIndex)
                        && Objects.equal(this.endIndex, other.endIndex);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Prints only the fields that take part in equality.
        return MoreObjects.toStringHelper(TagDTO.class)
                .add("name", name)
                .add("startIndex", startIndex)
                .add("endIndex", endIndex)
                .toString();
    }
}
