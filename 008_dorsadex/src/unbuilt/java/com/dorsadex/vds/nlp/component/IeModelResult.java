/*
 * Carries one extraction result: scores, a tag count, tagged text, the extracted tags, a set of
 * group names and result meta info. Setters return this so calls can be chained. The nested
 * serializer and deserializer let Gson store the group set as one pipe-joined string and split it
 * back into a sorted set.
 */
package com.dorsadex.vds.nlp.component;

import com.google.common.base.Joiner;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class IeModelResult {

    private double finalScore;

    private double sumScore;

    private double tagsCounter;

    private String taggedText;

    private List<ExtractionTag> tags = new ArrayList<>();

    /**
     * TreeSet keeps group names sorted and unique, so the same groups always serialize to the same
     * string.
     */
    private Set<String> group = new TreeSet<>();

    private ResultMetaInfo metaInfo;

    public IeModelResult() {
    }

    /**
     * The given list is kept as is, not copied.
     */
    public IeModelResult(List<ExtractionTag> tags) {
        this.tags = tags;
    }

    public double getFinalScore() {
        return finalScore;
    }

    public IeModelResult setFinalScore(double finalScore) {
        this.finalScore = finalScore;
        return this;
    }

    public double getSumScore() {
        return sumScore;
    }

    public IeModelResult setSumScore(double sumScore) {
        this.sumScore = sumScore;
        return this;
    }

    public double getTagsCounter() {
        return tagsCounter;
    }

    public IeModelResult setTagsCounter(double tagsCounter) {
        this.tagsCounter = tagsCounter;
        return this;
    }

    public String getTaggedText() {
        return taggedText;
    }

    public IeModelResult setTaggedText(String taggedText) {
        this.taggedText = taggedText;
        return this;
    }

    public List<ExtractionTag> getTags() {
        return tags;
    }

    public IeModelResult setTags(List<ExtractionTag> tags) {
        this.tags = tags;
        return this;
    }

    public Set<String> getGroup() {
        return group;
    }

    public IeModelResult setGroup(final Set<String> group) {
        this.group = group;
        return this;
    }

    public ResultMetaInfo getMetaInfo() {
        return metaInfo;
    }

    public IeModelResult setMetaInfo(ResultMetaInfo metaInfo) {
        this.metaInfo = metaInfo;
        return this;
    }

    public static class GroupSerializer implements JsonSerializer<Set<String>> {
        @Override
        public JsonElement serialize(Set<String> groups, Type typeOfSrc, JsonSerializationContext context) {
            // Groups are joined with a pipe in set order, so {a, b} becomes "a|b" and an empty set
            // becomes the empty string; a name that itself contains a pipe comes back as separate
            // groups.
            return context.serialize(Joiner.on("|").join(groups));
        }
    }

    public static class GroupDeserializer implements JsonDeserializer<Set<String>> {
        @Override
        public Set<String> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String serializedGroup = context.deserialize(json, String.class);
            // The empty string maps to an empty set, because splitting it would yield one empty
            // name.
            if (serializedGroup.isEmpty()) {
                return new TreeSet<>();
            }
            // Splitting "b|a" yields the sorted set {a, b}; duplicate names collapse into one.
            return Arrays.stream(serializedGroup.split("\\|")).collect(Collectors.toCollection(TreeSet::new));
        }
    }

}
