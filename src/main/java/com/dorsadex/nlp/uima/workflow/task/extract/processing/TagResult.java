/*
 * Holds one tagged span of text: its value, its original value, a score, begin and end offsets,
 * sorted group numbers and a replaced flag. Identity is a UUID fixed at construction, so equality
 * and hashing ignore every other field. Setters return the instance so calls can be chained.
 * fromMap builds an instance from a loosely typed attribute map, turning numbers stored as text or
 * doubles into ints.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.processing;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

public class TagResult {

    private static final String SCORE_NAME = "score";

    /**
     * Random for the public constructors and inherited by the copy constructor, so it is the one
     * field that decides equals and hashCode.
     */
    private final String uuid;
    private String tag;
    private String value = "";
    private String originalValue = "";
    private double score = 0.0d;
    private int begin;
    private int end;
    /**
     * The default is an immutable empty list, and setGroups keeps the caller's list as given, so
     * whether the groups can be changed in place depends on where the list came from.
     */
    private List<Integer> groups = Collections.emptyList();
    /**
     * Java serialization skips this field because it is transient; setReplaced can only turn it
     * on, never off.
     */
    private transient boolean replaced;

    public TagResult() {
        this.uuid = UUID.randomUUID().toString();
    }

    public TagResult(String tag) {
        this.uuid = UUID.randomUUID().toString();
        this.tag = tag;
    }

    private TagResult(String uuid, String tag) {
        this.uuid = uuid;
        this.tag = tag;
    }

    /**
     * The copy keeps the source's uuid and so equals it. Groups go into a new list, so editing one
     * list leaves the other unchanged.
     */
    public TagResult(TagResult copy) {
        this(copy.uuid, copy.tag);
        this.value = copy.value;
        this.originalValue = copy.originalValue;
        this.score = copy.score;
        this.begin = copy.begin;
        this.end = copy.end;
        this.groups = Lists.newArrayList(copy.groups);
        this.replaced = copy.replaced;
    }

    public String getTag() {
        return tag;
    }

    public TagResult setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public String getValue() {
        return value;
    }

    public TagResult setValue(String value) {
        this.value = value;
        return this;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public TagResult setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
        return this;
    }

    public double getScore() {
        return score;
    }

    public TagResult setScore(double score) {
        this.score = score;
        return this;
    }

    public int getBegin() {
        return begin;
    }

    public TagResult setBegin(int begin) {
        this.begin = begin;
        return this;
    }

    public int getEnd() {
        return end;
    }

    public TagResult setEnd(int end) {
        this.end = end;
        return this;
    }

    public List<Integer> getGroups() {
        return groups;
    }

    public TagResult setGroups(List<Integer> groups) {
        this.groups = groups;
        return this;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("tag", tag)
                .add("value", value)
                .add(SCORE_NAME, score)
                .toString();
    }

    @SuppressWarnings("unchecked")
    public static TagResult fromMap(Map<String, Object> attributes) {
        // Each call gets a fresh random uuid, so two maps with the same attributes produce unequal
        // results.
        TagResult distance = new TagResult();
        if (attributes.containsKey(SCORE_NAME)) {
            // The value is parsed from its string form, so both a Number and a numeric string
            // work; anything else throws NumberFormatException.
            distance.setScore(Double.parseDouble(String.valueOf(attributes.get(SCORE_NAME))));
        } else {
            distance.setScore(0.0d);
        }
        // A missing tag becomes the string "null", not a null reference.
        distance.setTag(
                String.valueOf(
                        attributes.get("tag")
                )
        );
        // data-value wins over text; if neither key is present the value becomes the string
        // "null".
        if (attributes.containsKey("data-value")) {
            distance.setValue(String.valueOf(
                    attributes.get("data-value"))
            );
        } else {
            distance.setValue(String.valueOf(
                    attributes.get("text"))
            );
        }
        if (attributes.containsKey("begin")) {
            // Parsing through Double accepts "12", "12.0" and 12.7, and truncates each to 12.
            distance.setBegin(
                    Double.valueOf(String.valueOf(attributes.get("begin"))).intValue()
            );
        }
        if (attributes.containsKey("end")) {
            distance.setEnd(
                    Double.valueOf(String.valueOf(attributes.get("end"))).intValue()
            );
        }
        if (attributes.containsKey("groups")) {
            // The groups entry must be a List whose elements are Doubles, Integers or values whose
            // toString parses as an int.
            List<Integer> numbers = ((List<?>) attributes.get("groups")).stream()
                    .map(x -> {
                        if (x instanceof Double) {
                            return ((Double) x).intValue();
                        }
                        if (x instanceof Integer) {
                            return (Integer) x;
                        }
                        return Integer.parseInt(x.toString());
                    })
                    .collect(Collectors.toList());
            // let's sort groups
            TreeSet<Integer> set = new TreeSet<>();
            // The TreeSet drops duplicates and sorts, so [3.0, 1, "3"] becomes [1, 3].
            set.addAll(numbers);
            distance.setGroups(new ArrayList<>(set));
        }
        // Boolean.parseBoolean is true only for "true" in any letter case, so any other value
        // leaves the flag false.
        if (attributes.containsKey("replaced") && Boolean.parseBoolean(String.valueOf(attributes.get("replaced")))) {
            distance.setReplaced();
        }
        return distance;
    }

    public boolean isReplaced() {
        return replaced;
    }

    public void setReplaced() {
        this.replaced = true;
    }

    /**
     * Joins groups with "|", so [1, 3] gives "1|3" and an empty list gives "".
     */
    public String getTabNumber() {
        return groups.stream()
                .map(Object::toString)
                .collect(Collectors.joining("|"));
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TagResult tagResult = (TagResult) o;
        return Objects.equals(uuid, tagResult.uuid);
    }

    @Override
    public int hashCode() {

        return Objects.hash(uuid);
    }
}
