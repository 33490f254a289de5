/*
 * Reads the stored classification results for a document and adds each as a Label annotation. The
 * constructor builds the reader at once through initialize, with no sub-models, so process can run
 * right after construction. Process passes each returned record through convert.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.workflow.task.meta.data.AutoMlClassificationMetaData;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Label;

import java.util.Collection;
import java.util.Collections;

/**
 * Adds one Label per entry read from the "ClassifiedDocument" subfolder of evalResultDir.
 */
public class AutoMLMetaDataLabelAnnotator implements AutoMLProcessor {

    private final String evalResultDir;
    private AutoMLMetaDataReader<AutoMlClassificationMetaData> metaDataReader;

    public AutoMLMetaDataLabelAnnotator(String evalResultDir) {
        this.evalResultDir = evalResultDir;
        // This call must come after the field assignment because initialize reads evalResultDir.
        // An override of initialize in a subclass would run here, before that subclass's own
        // fields are set.
        initialize();
    }

    public void initialize() {
        metaDataReader = new AutoMLMetaDataReader<>(Collections.emptyList(), AutoMlClassificationMetaData.class, evalResultDir, "ClassifiedDocument");
    }

    @Override
    public void process(Document document) {
        // Unlike the tag annotator, spans are not filtered against the document text, so
        // out-of-range begin and end values go straight into the Label.
        Collection<AutoMlClassificationMetaData> autoMLMetaData = metaDataReader.process(document);
        autoMLMetaData.forEach(metaData -> document.add(convert(metaData)));
    }

    /**
     * The category becomes the label name; score is passed on as stored and may be null.
     */
    protected Label.Descriptor convert(AutoMlClassificationMetaData metaData) {
        int begin = metaData.getBegin();
        int end = metaData.getEnd();
        String value = metaData.getCategory();
        Double score = metaData.getScore();
        return Label
                .descriptor()
                .setBegin(begin)
                .setEnd(end)
                .setName(value)
                .setScore(score);
    }
}
