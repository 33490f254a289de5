/*
 * Holds a scored extraction result in a map-like form: scores, tagged text, a list of tag
 * attribute maps, group names and meta info. Partial results are merged with add, and build then
 * aggregates the tagged text and attaches tab numbers to tags. toJson and fromJson convert to and
 * from a flat JSON object whose keys are the public constants, and setters return this so calls
 * can be chained.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.google.common.base.Joiner;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.Tag;
import com.dorsadex.nlp.uima.util.TaggedTextUtils;
import com.dorsadex.vds.nlp.component.ModelMetaInfo;
import com.dorsadex.vds.nlp.component.ResultMetaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

import utils.extract.TextAggregationProcessor;

@Deprecated
public class IeCompositeAnnotatorResult {

    public static final String FINAL_SCORE = "finalScore";
    public static final String SUM_SCORE = "sumScore";
    public static final String TAGS_COUNTER = "tagsCounter";
    public static final String TAGGED_TEXT = "taggedText";
    public static final String ATTRIBUTE_TAGS = "tags";
    public static final String ATTRIBUTE_TAG_NAME = "tag";
    public static final String ATTRIBUTE_GROUP = "group";
    public static final String ESTIMATED_ACCURACY = "estimatedAccuracy";
    public static final String META_INFO = "metaInfo";
    public static final String META_INFO_MODEL = "model";
    public static final String META_INFO_MODEL_CORE_VERSION = "coreVersion";

    /**
     * sumScore and tagsCounter are the running totals that add keeps; finalScore is their ratio.
     */
    private double finalScore;
    private double sumScore;
    private double tagsCounter;
    private String taggedText;
    private Double estimatedAccuracy = null;
    private List<Map<String, Object>> tags = new ArrayList<>();
    private Set<String> group = new TreeSet<>();
    private ResultMetaInfo metaInfo;
    /**
     * Tagged texts collected by add for aggregation in build; it is not serialized.
     */
    private final List<String> docs = new ArrayList<>();

    /**
     * Merges res into this object: totals are summed, tag maps appended and group names unioned,
     * and the receiver is returned for chaining.
     */
    public IeCompositeAnnotatorResult add(IeCompositeAnnotatorResult res) {
        setSumScore(sumScore + res.sumScore);
        setTagsCounter(tagsCounter + res.tagsCounter);
        // Example: totals of 1.5 over 2 tags plus 0.5 over 2 give sumScore 2.0, tagsCounter 4 and
        // finalScore 0.5; a zero counter gives 0 instead of dividing zero by zero.
        setFinalScore(tagsCounter == 0 ? 0 : sumScore / tagsCounter);
        tags.addAll(res.tags);
        group.addAll(res.group);
        // The first text seen becomes this result's text and is always recorded; later texts are
        // recorded only when the merged groups are non-empty and res brought tags, so text from a
        // result without tags is not aggregated.
        if (taggedText == null) {
            taggedText = res.taggedText;
            docs.add(res.taggedText);
        } else if (!group.isEmpty() && !res.tags.isEmpty()) {
            docs.add(res.taggedText);
        }
        return this;
    }

    /**
     * Must run after all add calls, since it reads the collected texts and the merged groups.
     */
    public IeCompositeAnnotatorResult build() {
        if (docs.size() > 1) {
            // With a single recorded text, that text is kept unchanged.
            taggedText = TextAggregationProcessor.process(docs, group);
        }
        List<Tag> tabNumbers = TaggedTextUtils.collectTabNumbers(taggedText);
        tags.forEach(tag -> {
            String tagName = (String) tag.get(ATTRIBUTE_TAG_NAME);
            // Tags are matched to tab numbers by name and exact begin and end offsets; offsets are
            // read as Number because maps restored from JSON hold them as doubles.
            Integer tabNumber = tabNumbers.stream()
                    .filter(tn -> tn.getName().equals(tagName))
                    .filter(tn -> tn.getStartIndex() == ((Number) tag.get("begin")).intValue())
                    .filter(tn -> tn.getEndIndex() == ((Number) tag.get("end")).intValue())
                    .mapToInt(tn -> Integer.valueOf(tn.getAttribute("tabnumber")))
                    .findFirst()
                    .orElse(-1);
            // -1 marks no match, and such tags are left without a tabnumber entry.
            if (tabNumber != -1) {
                tag.put("tabnumber", tabNumber);
            }
        });

        return this;
    }

    public static IeCompositeAnnotatorResult fromJson(String json) {
        // Gson parses every JSON number as Double into this map, hence the Double casts.
        Map<String, Object> resultMap = GsonUtils.GSON.fromJson(json, GsonUtils.TYPE_MAP_STRING_OBJECT);
        return new IeCompositeAnnotatorResult()
                .setFinalScore(((Double) resultMap.get(FINAL_SCORE)))
                .setSumScore(((Double) resultMap.get(SUM_SCORE)))
                .setTagsCounter(((Double) resultMap.get(TAGS_COUNTER)))
                .setTaggedText((String) resultMap.get(TAGGED_TEXT))
                .setTags((List) resultMap.get(ATTRIBUTE_TAGS))
                .setGroup(new TreeSet<>(Arrays.asList(getGroups(resultMap))))
                .setMetaInfo(getMetaInfo(resultMap));
    }

    private static String[] getGroups(Map<String, Object> resultMap) {
        // The group names are stored as one string joined with "|", as written by toJson.
        return StringUtils.split((String) resultMap.get(ATTRIBUTE_GROUP), "\\|");
    }

    /**
     * Returns null when the JSON has no metaInfo; the model part is filled only when present, with
     * a null core version when that key is missing.
     */
    private static ResultMetaInfo getMetaInfo(Map<String, Object> resultMap) {
        if (resultMap.containsKey(META_INFO)) {
            ResultMetaInfo metaInfo = new ResultMetaInfo();
            Map<String, Object> metaInfoMap = (Map) resultMap.get(META_INFO);
            if (metaInfoMap.containsKey(META_INFO_MODEL)) {
                ModelMetaInfo modelMetaInfo = new ModelMetaInfo();
                Map<String, Object> modelMetaInfoMap = (Map) metaInfoMap.get(META_INFO_MODEL);
                if (modelMetaInfoMap.containsKey(META_INFO_MODEL_CORE_VERSION)) {
                    modelMetaInfo.setCoreVersion((String) modelMetaInfoMap.get(META_INFO_MODEL_CORE_VERSION));
                } else {
                    modelMetaInfo.setCoreVersion(null);
                }
                metaInfo.setModel(modelMetaInfo);
            }
            return metaInfo;
        } else {
            return null;
        }
    }

    public String toJson() {
        Map<String, Object> asJson = new HashMap<>();
        asJson.put(FINAL_SCORE, finalScore);
        asJson.put(SUM_SCORE, sumScore);
        asJson.put(TAGS_COUNTER, tagsCounter);
        asJson.put(TAGGED_TEXT, taggedText);
        asJson.put(ATTRIBUTE_TAGS, tags);
        asJson.put(ESTIMATED_ACCURACY, estimatedAccuracy);
        // The TreeSet keeps group names sorted, so {"b","a"} is written as "a|b".
        asJson.put(ATTRIBUTE_GROUP, Joiner.on("|").join(group));
        // Gson serializes the meta info object as nested JSON, which getMetaInfo reads back key by
        // key.
        asJson.put(META_INFO, metaInfo);
        return GsonUtils.GSON.toJson(asJson);
    }

    /**
     * @return the finalScore
     */
    public double getFinalScore() {
        return finalScore;
    }

    /**
     * @param finalScore the finalScore to set
     */
    public IeCompositeAnnotatorResult setFinalScore(double finalScore) {
        this.finalScore = finalScore;
        return this;
    }

    /**
     * @return the sumScore
     */
    public double getSumScore() {
        return sumScore;
    }

    /**
     * @param sumScore the sumScore to set
     */
    public IeCompositeAnnotatorResult setSumScore(double sumScore) {
        this.sumScore = sumScore;
        return this;
    }

    /**
     * @return the tagsCounter
     */
    public double getTagsCounter() {
        return tagsCounter;
    }

    /**
     * @param tagsCounter the tagsCounter to set
     */
    public IeCompositeAnnotatorResult setTagsCounter(double tagsCounter) {
        this.tagsCounter = tagsCounter;
        return this;
    }

    /**
     * @return the taggedText
     */
    public String getTaggedText() {
        return taggedText;
    }

    /**
     * @param taggedText the taggedText to set
     */
    public IeCompositeAnnotatorResult setTaggedText(String taggedText) {
        this.taggedText = taggedText;
        return this;
    }

    /**
     * @return the tags
     */
    public List<Map<String, Object>> getTags() {
        return tags;
    }

    /**
     * @param tags the tags to set
     */
    public IeCompositeAnnotatorResult setTags(List<Map<String, Object>> tags) {
        // Replaces the list reference; later add calls append to the list passed in.
        this.tags = tags;
        return this;
    }

    /**
     * @return the group names
     */
    public Set<String> getGroup() {
        return group;
    }

    /**
     * @param group the group names
     */
    public IeCompositeAnnotatorResult setGroup(Set<String> group) {
        this.group = group;
        return this;
    }

    /**
     * @return the estimatedAccuracy
     */
    public Double getEstimatedAccuracy() {
        return estimatedAccuracy;
    }

    /**
     * @param estimatedAccuracy the estimatedAccuracy to set
     */
    public IeCompositeAnnotatorResult setEstimatedAccuracy(Double estimatedAccuracy) {
        this.estimatedAccuracy = estimatedAccuracy;
        return this;
    }

    public ResultMetaInfo getMetaInfo() {
        return metaInfo;
    }

    public IeCompositeAnnotatorResult setMetaInfo(ResultMetaInfo metaInfo) {
        this.metaInfo = metaInfo;
        return this;
    }
}
