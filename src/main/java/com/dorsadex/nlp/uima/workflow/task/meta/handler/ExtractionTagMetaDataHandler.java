/*
 * Converts extraction-tag annotations to and from ModelResultChunkMetaData records, and builds the
 * attribute map that describes each annotation as a tag. When a record becomes an annotation, its
 * tab number and value are kept as stored key/value attributes. When a tag is built, those stored
 * pairs are added back on top of the base attributes, so they come out again with the rest.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.handler;

import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.types.ExtractionTagAnnotation;
import com.dorsadex.nlp.uima.util.DocumentUtils;
import com.dorsadex.nlp.uima.util.TagUtils;
import com.dorsadex.nlp.uima.workflow.task.meta.data.ModelResultChunkMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.util.FSCollectionFactory;
import org.apache.uima.jcas.JCas;

public class ExtractionTagMetaDataHandler extends BaseAnnotationMetaDataHandler<ModelResultChunkMetaData, ExtractionTagAnnotation> {

    @Override
    protected String getFileName(JCas jCas) throws AnalysisEngineProcessException {
        // The file name is the document name of the CAS after restoreOriginalFileName has turned
        // it back into the original file name.
        return FeatureFileUtils.restoreOriginalFileName(DocumentUtils.getDocumentName(jCas));
    }

    @Override
    protected ModelResultChunkMetaData convertToMetaData(ExtractionTagAnnotation annotation) {
        return new ModelResultChunkMetaData(annotation);
    }

    @Override
    protected ExtractionTagAnnotation convertToAnnotation(JCas jCas, ModelResultChunkMetaData metaData) {
        ExtractionTagAnnotation annotation = new ExtractionTagAnnotation(jCas);
        annotation.setScore(metaData.getScore());
        annotation.setName(metaData.getName());

        // Only non-null fields become attributes. A record with no tab number and no value yields
        // an empty map, and that empty map is still passed to insertAttributes.
        Map<String, String> attributes = new HashMap<>();
        if (metaData.getTabNumber() != null) {
            attributes.put("tabnumber", metaData.getTabNumber());
        }
        if (metaData.getValue() != null) {
            attributes.put("data-value", metaData.getValue());
        }
        TagUtils.insertAttributes(jCas, annotation, attributes);

        return annotation;
    }

    @Override
    protected String getTagAnnotationName(ExtractionTagAnnotation annotation) {
        return annotation.getName();
    }

    @Override
    protected Map<String, String> getTagAttributes(ExtractionTagAnnotation annotation) {
        // Entries are put in order: base attributes, then fixed class and score, then stored
        // pairs. A later put replaces an earlier one with the same key, so a stored "class" or
        // "score" pair wins over the fixed value.
        Map<String, String> attributes = super.getTagAttributes(annotation);
        attributes.put("class", "extraction-tag");
        attributes.put("score", String.valueOf(annotation.getScore()));
        List<String> keys = new ArrayList<>(FSCollectionFactory.create(annotation.getAttributeKeys()));
        List<String> values = new ArrayList<>(FSCollectionFactory.create(annotation.getAttributeValues()));
        // Keys and values are paired by position, so both stored arrays must have the same length
        // and order. For example, keys [tabnumber, data-value] and values [3, x] give tabnumber=3
        // and data-value=x.
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = values.get(i);
            attributes.put(key, value);
        }
        return attributes;
    }
}
