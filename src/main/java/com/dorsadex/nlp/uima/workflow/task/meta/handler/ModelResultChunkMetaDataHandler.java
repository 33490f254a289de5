/*
 * Converts ModelResultChunk annotations to and from ModelResultChunkMetaData and turns a chunk
 * into an indexed ExtractionTagAnnotation. The tag covers the same span as the chunk. Its name and
 * attributes come from getTagAnnotationName and getTagAttributes, so any change to those methods
 * changes the tags that are produced.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.handler;

import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.types.ExtractionTagAnnotation;
import com.dorsadex.nlp.uima.types.ModelResultChunk;
import com.dorsadex.nlp.uima.types.TagAnnotation;
import com.dorsadex.nlp.uima.util.DocumentUtils;
import com.dorsadex.nlp.uima.util.TagUtils;
import com.dorsadex.nlp.uima.workflow.task.meta.data.ModelResultChunkMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.util.FSCollectionFactory;
import org.apache.uima.jcas.JCas;

public class ModelResultChunkMetaDataHandler extends BaseAnnotationMetaDataHandler<ModelResultChunkMetaData, ModelResultChunk> {

    @Override
    protected String getFileName(JCas jCas) throws AnalysisEngineProcessException {
        return FeatureFileUtils.restoreOriginalFileName(DocumentUtils.getDocumentName(jCas));
    }

    @Override
    protected ModelResultChunkMetaData convertToMetaData(ModelResultChunk annotation) {
        return new ModelResultChunkMetaData(annotation);
    }

    @Override
    protected ModelResultChunk convertToAnnotation(JCas jCas, ModelResultChunkMetaData metaData) {
        ModelResultChunk annotation = new ModelResultChunk(jCas);
        annotation.setScore(metaData.getScore());
        annotation.setName(metaData.getName());
        // Score, name and fold name are copied from the record. No span or stored attributes are
        // set here.
        annotation.setFoldName(metaData.getFoldName());

        return annotation;
    }

    @Override
    protected String getTagAnnotationName(ModelResultChunk annotation) {
        return annotation.getName();
    }

    @Override
    protected Map<String, String> getTagAttributes(ModelResultChunk annotation) {
        Map<String, String> attributes = super.getTagAttributes(annotation);

        // data-value and fold-name are added only when they are non-null. class and score are
        // always set and replace any value the base map had for those keys.
        if (annotation.getValue() != null) {
            attributes.put("data-value", annotation.getValue());
        }

        if (annotation.getFoldName() != null) {
            attributes.put("fold-name", annotation.getFoldName());
        }

        attributes.put("class", "extraction-tag");
        attributes.put("score", String.valueOf(annotation.getScore()));

        // Stored key/value pairs come last and overwrite any earlier entry with the same key. Keys
        // and values are matched by index, so the two arrays must line up one to one.
        List<String> keys = new ArrayList<>(FSCollectionFactory.create(annotation.getAttributeKeys()));
        List<String> values = new ArrayList<>(FSCollectionFactory.create(annotation.getAttributeValues()));
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = values.get(i);
            attributes.put(key, value);
        }
        return attributes;
    }

    @Override
    public TagAnnotation toTagAnnotation(JCas jCas, ModelResultChunk annotation) {
        // The tag takes the chunk's begin and end, so it marks exactly the same text. The chunk's
        // data-value, fold-name, score and stored pairs all travel through getTagAttributes into
        // the tag.
        ExtractionTagAnnotation tag = new ExtractionTagAnnotation(jCas, annotation.getBegin(), annotation.getEnd());
        tag.setName(getTagAnnotationName(annotation));
        TagUtils.insertAttributes(jCas, tag, getTagAttributes(annotation));

        // The tag is added to the CAS indexes here, so callers get a tag that is already
        // registered as well as the returned reference.
        tag.addToIndexes();
        return tag;
    }
}
