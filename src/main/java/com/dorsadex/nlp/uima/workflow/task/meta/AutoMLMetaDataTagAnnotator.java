/*
 * Adds extraction-tag fields to a document from model result chunks read out of the evaluation
 * folders. process reads the records, drops those whose spans fall outside the text, and turns
 * each remaining record into a Field through convert, which subclasses may replace. The
 * constructor calls initialize, so an overriding initialize runs before any subclass constructor
 * body.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.workflow.task.meta.data.AutoMLIeMetaData;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.util.Collection;
import java.util.List;

public class AutoMLMetaDataTagAnnotator implements AutoMLProcessor {

    public static final String EXTRACTION_TAG = "extraction-tag";
    protected List<String> subModels;
    protected String evalResultDir;
    protected AutoMLMetaDataReader<AutoMLIeMetaData> metaDataReader;

    public AutoMLMetaDataTagAnnotator(List<String> subModels, String evalResultDir) {
        this.subModels = subModels;
        this.evalResultDir = evalResultDir;
        initialize();
    }

    public void initialize() {
        String annotationSubPath = "ModelResultChunk";
        metaDataReader = new AutoMLMetaDataReader<>(subModels, AutoMLIeMetaData.class, evalResultDir, annotationSubPath);
    }

    @Override
    public void process(Document document) {
        Collection<AutoMLIeMetaData> autoMLMetaData = metaDataReader.process(document);
        // Filtering first keeps convert's substring from throwing on spans that end past the text
        // or begin before it.
        autoMLMetaData = BaseDataValueProcessor.filter(autoMLMetaData, document);
        autoMLMetaData.forEach(metaData -> document.add(convert(metaData, document)));
    }

    protected Field.Descriptor convert(AutoMLIeMetaData metaData, Document document) {
        int begin = metaData.getBegin();
        int end = metaData.getEnd();
        // The value is cut from the document text itself; a record with begin greater than end
        // still passes the filter and makes substring throw.
        String value = document.getText().substring(begin, end);
        Double score = metaData.getScore();
        // A null score becomes the string "null" in the score attribute.
        Field.Descriptor descriptor = Field.descriptor()
                .setName(metaData.getName())
                .setBegin(begin)
                .setEnd(end)
                .setScore(score)
                .setValue(value)
                .setAttribute("data-value", value)
                .setAttribute("fold-name", metaData.getFoldName())
                .setAttribute("class", EXTRACTION_TAG)
                .setAttribute("score", String.valueOf(score));
        if (metaData.getTabNumber() != null) {
            descriptor.setAttribute("tabnumber", metaData.getTabNumber());
        }
        return descriptor;
    }
}
