/*
 * Write-side handler that stores each model result chunk as a checker model result record under
 * the "CheckerModelResult" folder, the same folder CheckerModelResultAnnotationHandler reads by
 * default.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.handler;

import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.types.CheckerModelResult;
import com.dorsadex.nlp.uima.types.ModelResultChunk;
import com.dorsadex.nlp.uima.util.DocumentUtils;
import com.dorsadex.nlp.uima.workflow.task.meta.data.CheckerModelResultMetaData;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;

public class CheckerModelResultMetaDataHandler extends BaseAnnotationMetaDataHandler<CheckerModelResultMetaData, ModelResultChunk> {

    private String fieldName;

    /**
     * fieldName becomes the name of every record this handler produces.
     */
    public CheckerModelResultMetaDataHandler(String fieldName) {
        super(ModelResultChunk.class);
        this.fieldName = fieldName;
    }

    @Override
    protected CheckerModelResultMetaData convertToMetaData(ModelResultChunk annotation) {

        CheckerModelResultMetaData modelResultMetaData = new CheckerModelResultMetaData();
        modelResultMetaData.setName(fieldName);
        // Example: fieldName "total" and a chunk named "positive" spanning 10 to 18 give a record
        // with name "total", value "positive", begin 10 and end 18.
        modelResultMetaData.setValue(annotation.getName());
        modelResultMetaData.setBegin(annotation.getBegin());
        modelResultMetaData.setEnd(annotation.getEnd());
        return modelResultMetaData;
    }

    @Override
    protected ModelResultChunk convertToAnnotation(JCas jCas, CheckerModelResultMetaData metaData) {
        // Reading is not supported through this handler: readMetaData throws here as soon as the
        // stored file holds any record.
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getFileName(JCas jCas) throws AnalysisEngineProcessException {
        return FeatureFileUtils.restoreOriginalFileName(DocumentUtils.getDocumentName(jCas));
    }

    @Override
    protected String getKey() {
        return CheckerModelResult.class.getSimpleName();
    }
}
