/*
 * Collects one information-extraction result: scores, tagged text, tag and metadata lists, a set
 * of group names, and per-key LIME explanations and liblinear feature statistics. Collection
 * fields start empty and mutable, metaInfo starts null, and every setter returns this for
 * chaining. When registered on a Gson instance, the nested GroupSerializer and GroupDeserializer
 * store the group set as one pipe-joined string and read it back into a sorted TreeSet.
 */
package com.dorsadex.vds.nlp.component;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorsadex.vds.nlp.component.explanation.IeExplanationResult;
import com.dorsadex.vds.nlp.component.explanation.statistics.IeFeatureStatistics;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class IeModelResult {

    private double finalScore;

    private ResultMetaInfo metaInfo;

    private double sumScore;

    private double tagsCounter;

    private String taggedText;

    private List<ExtractionTag> tags = new ArrayList<>();

    private List<ExtractionTag> metadata = new ArrayList<>();

    /**
     * A TreeSet keeps the names sorted and free of duplicates, which keeps the serialized
     * pipe-joined string stable. setGroup can swap in another Set type, and then that set's
     * iteration order is what gets joined.
     */
    private Set<String> group = new TreeSet<>();

    private Map<String, List<IeExplanationResult>> limeExplanation = new HashMap<>();

    private Map<String, List<IeFeatureStatistics>> liblinearFeatureImportance = new HashMap<>();

    public IeModelResult() {
    }

    /**
     * Replaces the default list with the caller's list by reference; the other collections keep
     * their empty defaults.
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

    public List<ExtractionTag> getMetadata() {
        return metadata;
    }

    public IeModelResult setMetadata(List<ExtractionTag> metadata) {
        this.metadata = metadata;
        return this;
    }

    public Set<String> getGroup() {
        return group;
    }

    public IeModelResult setGroup(Set<String> group) {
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

    public Map<String, List<IeExplanationResult>> getLimeExplanation() {
        return limeExplanation;
    }

    public IeModelResult setLimeExplanation(Map<String, List<IeExplanationResult>> limeExplanation) {
        this.limeExplanation = limeExplanation;
        return this;
    }

    public Map<String, List<IeFeatureStatistics>> getLiblinearFeatureImportance() {
        return liblinearFeatureImportance;
    }

    public IeModelResult setLiblinearFeatureImportance(Map<String, List<IeFeatureStatistics>> liblinearFeatureImportance) {
        this.liblinearFeatureImportance = liblinearFeatureImportance;
        return this;
    }

    public static class GroupSerializer implements JsonSerializer<Set<String>> {
        @Override
        public JsonElement serialize(Set<String> set, Type type, JsonSerializationContext jsonSerializationContext) {
            // Joins elements in the set's iteration order: {"b", "a"} in a TreeSet becomes "a|b",
            // and an empty set becomes "". Elements must not contain "|", or reading them back
            // splits them into several names.
            return jsonSerializationContext.serialize(String.join("|", set));
        }
    }

    public static class GroupDeserializer implements JsonDeserializer<Set<String>> {
        @Override
        public Set<String> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            String group = jsonDeserializationContext.deserialize(jsonElement, String.class);
            // The pipe is escaped because split takes a regex. An empty string yields an empty
            // set. Trailing separators add nothing: "a|" gives {"a"}.
            if (group.isEmpty()) {
                return new TreeSet<>();
            }
            // Returns a TreeSet, so the names come back sorted and deduplicated: "b|a|b" gives
            // {"a", "b"}. A leading separator is kept as an empty name, so "|a" gives {"", "a"}.
            return Arrays.stream(group.split("\\|")).collect(Collectors.toCollection(TreeSet::new));
        }
    }
}
