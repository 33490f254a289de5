/*
 * Rewrites the name and score of each ModelResult in a document with the tag chosen by a pluggable
 * sequence processor. initialize loads that processor by class name, falling back to the BIESO
 * processor, and must run before process. process turns every ModelResult into a tag-to-score map
 * and hands the whole list to the processor at once, so it can weigh neighbouring words. It then
 * writes outcome i back to result i.
 */
package com.dorsadex.nlp.uima.annotator.ie.sequence;

import com.dorsadex.document.result.ModelResult;
import com.dorsadex.nlp.uima.util.ModelResultUtils;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SequenceProcessProcessor implements AutoMLProcessor {

    private static final String DEFAULT_SEQUENCE_PROCESSOR_CLASS = SequenceOfBIESOTagsProcessor.class.getName();

    private String sequenceOfOutcomeProcessorClassName;
    private ISequenceOfTagsProcessor sequenceOfOutcomeProcessor;

    public SequenceProcessProcessor(String sequenceOfOutcomeProcessorClassName) {
        this.sequenceOfOutcomeProcessorClassName = sequenceOfOutcomeProcessorClassName;
    }

    @OnInit
    @SuppressWarnings("unchecked")
    public void initialize() {
        try {
            // The class needs a public no-argument constructor; a missing class, a missing
            // constructor or a failing constructor is rethrown as SdkException.
            Class<ISequenceOfTagsProcessor> sequenceOfTagsProcessorClass = (Class<ISequenceOfTagsProcessor>) Class
                    .forName(sequenceOfOutcomeProcessorClassName != null ?
                            sequenceOfOutcomeProcessorClassName :
                            DEFAULT_SEQUENCE_PROCESSOR_CLASS);
            Constructor<ISequenceOfTagsProcessor> constructor = sequenceOfTagsProcessorClass.getConstructor();
            sequenceOfOutcomeProcessor = constructor.newInstance();
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Override
    public void process(Document document) {
        List<ModelResult> results = (List<ModelResult>) document.findAll(ModelResult.class);
        // The order of results here is both the order handed to the processor and the order in
        // which outcomes are written back.
        List<Map<String, Double>> tagsScoresOnWords = results.stream().map(ModelResultUtils::getScoreMap)
                .collect(Collectors.toList());
        List<Outcome> outcomes = sequenceOfOutcomeProcessor.process(tagsScoresOnWords);
        // Bounded by the outcome count: if the processor returns fewer outcomes than there are
        // results, the trailing results keep their old name and score.
        for (int i = 0; i < outcomes.size(); i++) {
            ModelResult modelResult = results.get(i);
            Outcome outcome = outcomes.get(i);
            modelResult.setName(outcome.getName());
            modelResult.setScore(outcome.getScore());
        }
    }
}
