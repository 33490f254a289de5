package com.dorsadex.vds.sdk.nlp.statistics;

import com.google.common.base.Objects;
import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.model.Tag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Calculates detailed extraction statistics for the provided documents.
 */
@Api
@Experimental
public class StatisticsCalculator {

    /**
     * Calculates statistics of extraction for the provided documents
     *
     * @param goldDocument          document provider gold extraction values
     * @param extractedDocument     document with model's predictions
     * @param postProcessedDocument document with predictions after rules post processing were applied
     * @param tagNames              set of tags which statistics should be collected for
     * @return detail statistics on extraction process
     */
    public List<TagStatistics> calculateStatistics(Document goldDocument, Document extractedDocument,
                                                   Document postProcessedDocument, Set<String> tagNames) {
        List<TagStatistics> results = new ArrayList<>();

        // A null or empty set falls back to every tag found in gold or post-processed; tags only
        // in the extracted document are left out.
        if (tagNames == null || tagNames.isEmpty()) {
            tagNames = collectTags(goldDocument, postProcessedDocument);
        }

        for (String tagName : tagNames) {
            // Stands in for a tag missing from a document, so the value and score calls below
            // never run on null.
            Tag emptyTag = new Tag(tagName);

            Tag goldTag = ObjectUtils.firstNonNull(goldDocument.getTag(tagName), emptyTag);
            Tag extractedTag = ObjectUtils.firstNonNull(extractedDocument.getTag(tagName), emptyTag);
            Tag postProcessedTag = ObjectUtils.firstNonNull(postProcessedDocument.getTag(tagName), emptyTag);

            TagStatistics result = new TagStatistics(tagName, goldTag.getValue(), extractedTag.getValue(), postProcessedTag.getValue(), extractedTag.getScore(), postProcessedTag.getScore());
            // Correctness is judged on the final post-processed value, not on raw model output.
            result.setType(getResultType(goldTag.getValue(), postProcessedTag.getValue()));
            result.setReason(getReason(goldTag.getValue(), extractedTag.getValue(), postProcessedTag.getValue()));
            results.add(result);
        }
        return results;
    }

    /**
     * Collects set of tags from provided documents.
     *
     * @param goldDocument          document provider gold extraction values
     * @param postProcessedDocument document with predictions after rules post processing were applied
     */
    public Set<String> collectTags(Document goldDocument, Document postProcessedDocument) {
        Set<String> tagNames = new HashSet<>();
        goldDocument.getTags().stream().map(Tag::getName).forEach(tagNames::add);
        postProcessedDocument.getTags().stream().map(Tag::getName).forEach(tagNames::add);
        return tagNames;
    }

    /**
     * Exact, case-sensitive match where null means "no value", so gold "" and extracted "" give
     * TP. Two different non-null values keep the FN default, e.g. gold "A" with extracted "B" is
     * FN, not FP.
     */
    protected ResultType getResultType(String goldValue, String extractedValue) {
        ResultType resultType = ResultType.FN;
        if (Objects.equal(goldValue, extractedValue)) {
            if (extractedValue == null) {
                resultType = ResultType.TN;
            } else {
                resultType = ResultType.TP;
            }
        } else {
            if (extractedValue == null) {
                resultType = ResultType.FN;
            } else if (goldValue == null) {
                resultType = ResultType.FP;
            }
        }
        return resultType;
    }

    /**
     * Trims and ignores case, unlike getResultType, so gold " abc" against "ABC" gives EXTRACT_*
     * while the type is FN. Null equals only null here, not "".
     */
    protected ReasonType getReason(String gold, String extracted, String postProcessed) {
        ReasonType reason;
        gold = StringUtils.trim(gold);
        extracted = StringUtils.trim(extracted);
        postProcessed = StringUtils.trim(postProcessed);
        if (StringUtils.equalsIgnoreCase(gold, postProcessed)) {
            if (StringUtils.equalsIgnoreCase(extracted, postProcessed)) {
                reason = ReasonType.EXTRACT_MODEL;
            } else {
                reason = ReasonType.EXTRACT_RULES;
            }
        } else {
            // Rules are blamed only when the model produced a value that post-processing changed.
            // Gold "X", extracted "Y", post "Z" gives FAIL_RULES; extracted "Y", post "Y" gives
            // FAIL_MODEL.
            if (!StringUtils.isEmpty(extracted) && !StringUtils.equalsIgnoreCase(extracted, postProcessed)) {
                reason = ReasonType.FAIL_RULES;
            } else {
                reason = ReasonType.FAIL_MODEL;
            }
        }
        return reason;
    }
}
