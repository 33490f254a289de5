/*
 * Rewrites each start and empty element in a NekoHTML stream to carry two extra attributes before
 * passing it on. depth counts the elements currently open; it is raised after a start is marked
 * and lowered on each end. sequenceOrder only grows and is never reset in this class, so numbering
 * continues across everything one filter instance sees.
 */
package com.dorsadex.nlp.uima.annotator.ie;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.cyberneko.html.filters.DefaultFilter;

/**
 * Marks every element with its nesting depth (tag-depth-artificial, 0 for top-level elements) and
 * its position among all opened elements (tag-sequence-order-artificial), so tags sharing a
 * boundary can be ordered and nested back as they were in the source.
 */
public class TagDepthFilter extends DefaultFilter {

    public static final String TAG_DEPTH_ATTRIBUTE = "tag-depth-artificial";
    public static final String TAG_SEQUENCE_ORDER_ATTRIBUTE = "tag-sequence-order-artificial";

    private int depth;
    private int sequenceOrder;

    @Override
    public void startElement(QName element, XMLAttributes attributes, Augmentations augs) {
        // Marking before depth++ gives an element the count of its open ancestors: html gets 0 and
        // its body gets 1.
        mark(attributes);
        depth++;
        super.startElement(element, attributes, augs);
    }

    @Override
    public void emptyElement(QName element, XMLAttributes attributes, Augmentations augs) {
        // An empty element is marked but leaves depth unchanged, because it has no end event.
        mark(attributes);
        super.emptyElement(element, attributes, augs);
    }

    @Override
    public void endElement(QName element, Augmentations augs) {
        depth--;
        super.endElement(element, augs);
    }

    private void mark(XMLAttributes attributes) {
        setAttribute(attributes, TAG_DEPTH_ATTRIBUTE, String.valueOf(depth));
        // The post-increment hands out 0, 1, 2 and so on, in the order elements open.
        setAttribute(attributes, TAG_SEQUENCE_ORDER_ATTRIBUTE, String.valueOf(sequenceOrder++));
    }

    private static void setAttribute(XMLAttributes attributes, String name, String value) {
        int index = attributes.getIndex(name);
        // An attribute of the same name already present in the source is overwritten, not
        // duplicated.
        if (index >= 0) {
            attributes.setValue(index, value);
        } else {
            // The attribute is added with no prefix or namespace URI, as plain CDATA.
            attributes.addAttribute(new QName(null, name, name, null), "CDATA", value);
        }
    }
}
