/*
 * Filters a NekoHTML event stream, swallowing every element judged a variant together with
 * everything nested in it. skippedDepth counts the elements still open inside a dropped subtree.
 * The variant's own start raises it to 1, each nested start adds one and each end removes one.
 * Output resumes right after the variant's matching end.
 */
package com.dorsadex.nlp.uima.annotator.ie;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLString;
import org.cyberneko.html.filters.DefaultFilter;

/**
 * Drops the alternative readings an OCR engine leaves in its output: every element named
 * "variants" or with the style class "ocr-variant", with all its content, so only the chosen
 * reading reaches the document text.
 */
public class OcrVariantsRemover extends DefaultFilter {

    private int skippedDepth;

    @Override
    public void startElement(QName element, XMLAttributes attributes, Augmentations augs) {
        // Example: for a div with class ocr-variant containing b with text x, the count goes 1, 2,
        // back to 1, then 0, and x is dropped.
        if (skippedDepth > 0 || isVariant(element, attributes)) {
            skippedDepth++;
            return;
        }
        super.startElement(element, attributes, augs);
    }

    @Override
    public void emptyElement(QName element, XMLAttributes attributes, Augmentations augs) {
        // Empty elements get no end event, so they are dropped without touching the counter.
        if (skippedDepth > 0 || isVariant(element, attributes)) {
            return;
        }
        super.emptyElement(element, attributes, augs);
    }

    @Override
    public void endElement(QName element, Augmentations augs) {
        if (skippedDepth > 0) {
            skippedDepth--;
            return;
        }
        super.endElement(element, augs);
    }

    @Override
    public void characters(XMLString text, Augmentations augs) {
        if (skippedDepth == 0) {
            super.characters(text, augs);
        }
    }

    private static boolean isVariant(QName element, XMLAttributes attributes) {
        String styleClass = attributes.getValue("class");
        // The class test is a substring match, so a class such as ocr-variant-alt also matches;
        // the element-name test ignores case.
        return "variants".equalsIgnoreCase(element.localpart)
                || (styleClass != null && styleClass.contains("ocr-variant"));
    }
}
