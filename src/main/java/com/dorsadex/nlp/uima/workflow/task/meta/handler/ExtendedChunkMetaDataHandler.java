/*
 * Persists extended chunks with their score and data value and adds the data value to rendered
 * tags.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.handler;

import com.dorsadex.nlp.uima.types.ExtendedChunk;
import com.dorsadex.nlp.uima.workflow.task.meta.data.ExtendedChunkMetaData;

import java.util.Map;

import org.apache.uima.jcas.JCas;

public class ExtendedChunkMetaDataHandler extends BaseAnnotationMetaDataHandler<ExtendedChunkMetaData, ExtendedChunk> {

    @Override
    protected ExtendedChunkMetaData convertToMetaData(ExtendedChunk annotation) {
        return new ExtendedChunkMetaData(annotation);
    }

    @Override
    protected ExtendedChunk convertToAnnotation(JCas jCas, ExtendedChunkMetaData metaData) {
        // Score and data value are restored here; offsets and indexing are left to the base class.
        ExtendedChunk extendedChunk = new ExtendedChunk(jCas);
        extendedChunk.setScore(metaData.getScore());
        extendedChunk.setDataValue(metaData.getDataValue());
        return extendedChunk;
    }

    @Override
    protected Map<String, String> getTagAttributes(ExtendedChunk extendedChunk) {
        Map<String, String> attributes = super.getTagAttributes(extendedChunk);

        // Null data values are left out, so such tags carry only the style attribute; a value "42"
        // yields style plus data-value "42".
        if(extendedChunk.getDataValue() != null) {
            attributes.put("data-value", extendedChunk.getDataValue());
        }

        return attributes;
    }
}
