/*
 * Holds one information-extraction result: scores, tag maps, group names, tagged text and optional
 * meta info. Partial results are merged with add(), and build() then finalises them. When more
 * than one tagged text was collected, build() aggregates the texts with TextAggregationProcessor
 * over the merged groups. It then copies a matching tab number from the tagged text into each tag
 * map. fromJson and toJson convert through GsonUtils using the key constants, and the object
 * mutates its own lists and sets in place.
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

/**
 * NOT THREAD SAFE
 */
public class IeCompositeProcessorResult {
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

    private double finalScore;
    private double sumScore;
    private double tagsCounter;
    private String taggedText;
    /**
     * Boxed so that a result without an accuracy estimate keeps null instead of 0.
     */
    private  Double estimatedAccuracy = null;

    private List<Map<String, Object>> tags = new ArrayList<>();
    /**
     * The TreeSet keeps group names unique and sorted, so the "|"-joined string written by toJson
     * has a stable order.
     */
    private Set<String> group = new TreeSet<>();
    private ResultMetaInfo metaInfo;

    /**
     * Tagged texts gathered by add(); build() aggregates them only when there are at least two.
     */
    private final List<String> docs = new ArrayList<>();

    /**
     * Sums and counters accumulate, and the final score is recomputed as their ratio; for example,
     * merging sum 3.0 over 2 tags with sum 1.0 over 1 tag gives sum 4.0, counter 3.0 and final
     * score about 1.333.
     */
    public IeCompositeProcessorResult add(IeCompositeProcessorResult res) {
        setSumScore(sumScore + res.sumScore);
        setTagsCounter(tagsCounter + res.tagsCounter);
        // Reads the fields already updated by the two setters above, and guards the division when
        // no tags were counted.
        setFinalScore(tagsCounter == 0 ? 0 : sumScore / tagsCounter);
        tags.addAll(res.tags);
        group.addAll(res.group);
        // The first result with text becomes the base text and is always recorded. Later texts are
        // recorded only when the merged groups are non-empty and the added result carries tags. If
        // the added text is null, this branch runs again on the next add.
        if (taggedText == null) {
            taggedText = res.taggedText;
            docs.add(res.taggedText);
        } else {
            if (!group.isEmpty() && !res.tags.isEmpty()) {
                docs.add(res.taggedText);
            }
        }
        return this;
    }

    public IeCompositeProcessorResult build() {
        // With a single collected text, taggedText is left unchanged.
        if (docs.size() > 1) {
            taggedText = TextAggregationProcessor.process(docs, group);
        }
        List<Tag> tabNumbers = TaggedTextUtils.collectTabNumbers(taggedText);
        tags.forEach(tag -> {
            String tagName = (String) tag.get(ATTRIBUTE_TAG_NAME);
            // A tag matches on the same name and the same begin and end offsets; the first match's
            // tabnumber attribute is parsed as an integer, and -1 means no match.
            Integer tabNumber =
                    tabNumbers.stream()
                            .filter(tn -> tn.getName().equals(tagName)
                                    && tn.getStartIndex() == ((Number) tag.get("begin")).intValue()
                                    && tn.getEndIndex() == ((Number) tag.get("end")).intValue())
                            .mapToInt(tn -> Integer.valueOf(tn.getAttribute("tabnumber")))
                            .findFirst().orElse(-1);

            // Unmatched tags get no tabnumber key; the tag maps are changed in place, including
            // maps that came from merged results.
            if (tabNumber != -1) {
                tag.put("tabnumber", tabNumber);
            }
        });
        return this;
    }

    /**
     * The finalScore, sumScore and tagsCounter keys must be present, because their values are
     * unboxed into the double setters.
     */
    public static IeCompositeProcessorResult fromJson(String json) {
        Map<String, Object> resultMap = GsonUtils.GSON.fromJson(json, GsonUtils.TYPE_MAP_STRING_OBJECT);
        return new IeCompositeProcessorResult()
                .setFinalScore((Double) resultMap.get(FINAL_SCORE))
                .setSumScore((Double) resultMap.get(SUM_SCORE))
                .setTagsCounter((Double) resultMap.get(TAGS_COUNTER))
                .setTaggedText((String) resultMap.get(TAGGED_TEXT))
                .setEstimatedAccuracy((Double) resultMap.get(ESTIMATED_ACCURACY))
                .setTags((List<Map<String, Object>>) resultMap.get(ATTRIBUTE_TAGS))
                .setGroup(new TreeSet<>(Arrays.asList(getGroups(resultMap))))
                .setMetaInfo(getMetaInfo(resultMap));
    }

    /**
     * StringUtils.split treats each character of the separator string as a separator, so backslash
     * and pipe both split, and adjacent separators merge: "a||b" gives [a, b].
     */
    private static String[] getGroups(Map<String, Object> resultMap) {
        return StringUtils.split((String) resultMap.get(ATTRIBUTE_GROUP), "\\|");
    }

    /**
     * Returns null without a metaInfo key; otherwise the model part is filled only when a model
     * key exists, and coreVersion is null when absent.
     */
    private static ResultMetaInfo getMetaInfo(Map<String, Object> resultMap) {
        if (!resultMap.containsKey(META_INFO)) {
            return null;
        }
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
    }

    /**
     * The group set is written as one "|"-joined string, which getGroups splits back when the JSON
     * is read.
     */
    public String toJson() {
        Map<String, Object> asJson = new HashMap<>();
        asJson.put(FINAL_SCORE, finalScore);
        asJson.put(SUM_SCORE, sumScore);
        asJson.put(TAGS_COUNTER, tagsCounter);
        asJson.put(TAGGED_TEXT, taggedText);
        asJson.put(ATTRIBUTE_TAGS, tags);
        asJson.put(ESTIMATED_ACCURACY,  estimatedAccuracy);
        asJson.put(ATTRIBUTE_GROUP, Joiner.on("|").join(group));
        asJson.put(META_INFO, metaInfo);
        return GsonUtils.GSON.toJson(asJson);
    }

    public double getFinalScore() {
        return finalScore;
    }

    public IeCompositeProcessorResult setFinalScore(double finalScore) {
        this.finalScore = finalScore;
        return this;
    }

    public double getSumScore() {
        return sumScore;
    }

    public IeCompositeProcessorResult setSumScore(double sumScore) {
        this.sumScore = sumScore;
        return this;
    }

    public double getTagsCounter() {
        return tagsCounter;
    }

    public IeCompositeProcessorResult setTagsCounter(double tagsCounter) {
        this.tagsCounter = tagsCounter;
        return this;
    }

    public String getTaggedText() {
        return taggedText;
    }

    public IeCompositeProcessorResult setTaggedText(String taggedText) {
        this.taggedText = taggedText;
        return this;
    }

    public List<Map<String, Object>> getTags() {
        return tags;
    }

    public IeCompositeProcessorResult setTags(List<Map<String, Object>> tags) {
        this.tags = tags;
        return this;
    }

    public Set<String> getGroup() {
        return group;
    }

    public IeCompositeProcessorResult setGroup(Set<String> group) {
        this.group = group;
        return this;
    }

    public Double getEstimatedAccuracy() {
        return estimatedAccuracy;
    }

    public IeCompositeProcessorResult setEstimatedAccuracy(Double estimatedAccuracy) {
        this.estimatedAccuracy = estimatedAccuracy;
        return this;
    }

    public ResultMetaInfo getMetaInfo() {
        return metaInfo;
    }

    public IeCompositeProcessorResult setMetaInfo(ResultMetaInfo metaInfo) {
        this.metaInfo = metaInfo;
        return this;
    }
}
