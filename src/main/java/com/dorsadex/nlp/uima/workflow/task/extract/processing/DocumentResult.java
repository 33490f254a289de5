/*
 * Holds an ordered list of TagResult entries and answers lookups by tag name. A tag name may
 * appear more than once. Single-value lookups take the first match, and the aggregate ones combine
 * every match.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.processing;

import java.util.ArrayList;
import java.util.List;

import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

public class DocumentResult {

    private List<TagResult> tagResults;

    public DocumentResult() {
        this(new ArrayList<>());
    }

    public DocumentResult(final DocumentResult source) {
        this(source, false);
    }

    /**
     * A deep copy builds each element through the TagResult copy constructor; otherwise a new list
     * shares the same TagResult objects.
     */
    public DocumentResult(final DocumentResult source, boolean deepCopy) {
        this(deepCopy
                ? source.tagResults.stream().map(TagResult::new).collect(toList())
                : new ArrayList<>(source.tagResults)
        );
    }

    /**
     * The given list is stored as is, so later changes to it show up in this result.
     */
    public DocumentResult(final List<TagResult> tagResults) {
        this.tagResults = tagResults;
    }

    public TagResult getFirst(final String tagName) {
        return tagResults.stream()
                .filter(tagResult -> tagName.equals(tagResult.getTag()))
                .findFirst()
                .orElse(null);
    }

    public List<TagResult> getAll(final String tagName) {
        return tagResults.stream()
                .filter(tagResult -> tagName.equals(tagResult.getTag()))
                .collect(toList());
    }

    /**
     * Values are sorted before joining, so ["b", "a"] gives "a|b". A tag with no entries gives
     * null, not an empty string.
     */
    public String getTagValues(final String tagName) {
        final List<TagResult> tags = getAll(tagName);
        if (tags.isEmpty()) {
            return null;
        }
        return tags.stream()
                .map(TagResult::getValue)
                .sorted()
                .collect(joining("|"));
    }

    /**
     * Averages the scores of every entry with this tag, so 0.8 and 0.4 give 0.6. A tag with no
     * entries gives null.
     */
    public Double getTagScore(final String tagName) {
        final List<TagResult> tags = getAll(tagName);
        if (tags.isEmpty()) {
            return null;
        }
        return tags.stream()
                .mapToDouble(TagResult::getScore)
                .average()
                .orElse(0);
    }

    /**
     * Creates the tag only if it is missing, and appends it to the end of the list.
     */
    public TagResult getOrCreate(final String tagName) {
        final TagResult tagResult = getFirst(tagName);
        if (tagResult != null) {
            return tagResult;
        }

        final TagResult tag = new TagResult(tagName);
        add(tag);
        return tag;
    }

    public List<String> getTagNames() {
        return tagResults.stream()
                .map(TagResult::getTag)
                .collect(toList());
    }

    public boolean containsTag(final String tagName) {
        return getFirst(tagName) != null;
    }

    public void add(final TagResult tagResult) {
        tagResults.add(tagResult);
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<TagResult> tags() {
        return tagResults;
    }

}
