/*
 * Implements AutoMLProcessor by walking every Field of the document and setting an inline style
 * attribute whose rgb colour is computed only from the field name, so equal names get equal
 * colours within a run.
 */
package com.dorsadex.automl.annotator;

import com.dorsadex.document.elements.AutoMLField;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

/**
 * Gives every extracted field a background colour derived from its name, as
 * ColoringTagAnnotationAnnotator does for extraction tags, so fields of one name share a colour.
 */
public class ColoringExtractedTagProcessor implements AutoMLProcessor {

    @Override
    public void process(Document document) {
        for (Field field : document.findAll(Field.class)) {
            ((AutoMLField) field).addAttribute("style", "background-color: " + color(field.getName()) + ";");
        }
    }

    private static String color(String name) {
        int nameCrc = name.hashCode() ^ 0xb2e44b9a;
        // Red is scaled by two thirds, so it stays in 0..170 while green and blue use full bytes;
        // e.g. a low byte of 255 gives r = 255 * 2 / 3 = 170 in integer arithmetic.
        int r = (nameCrc & 0xff) * 2 / 3;
        int g = (nameCrc >> 8) & 0xff;
        int b = (nameCrc >> 16) & 0xff;
        return "rgb(" + r + ", " + g + ", " + b + ")";
    }
}
