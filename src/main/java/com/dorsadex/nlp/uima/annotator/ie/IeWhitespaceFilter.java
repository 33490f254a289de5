package com.dorsadex.nlp.uima.annotator.ie;

import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.xerces.util.XMLStringBuffer;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.cyberneko.html.filters.DefaultFilter;

/**
 * Appends whitespace after closing tags: a space after table cells, and a newline after
 * block elements and elements which signal the start of a new logical line.
 */
@Deprecated
public class IeWhitespaceFilter extends DefaultFilter {

    /**
     * Membership is tested case-sensitively against the element's local name.
     */
    protected static final Set<String> BLOCK_ELEMENTS =
            Sets.newHashSet(
                    "address|article|aside|audio|blockquote|canvas|dd|div|dl|fieldset|figcaption|figure|footer|form|h1|h2|h3|h4|h5|h6|HEADER|hgroup|li|noscript|ol|output|p|pre|section|table|tfoot|tr|ul|video"
                            .split("\\|"));

    // Elements which signal end of line despite not being block elements
    protected static final Set<String> TRANSITION_ELEMENTS = Sets.newHashSet("br|tr|p".split("\\|"));

    // Elements which signal switch of result table cell
    protected static final Set<String> BOX_ELEMENTS = Sets.newHashSet("td|th".split("\\|"));

    private final XMLStringBuffer tempBuffer = new XMLStringBuffer();

    @Override
    public void endElement(QName qName, Augmentations augs) {
        final String el = qName.localpart;
        // The end event is passed on first, so the appended character follows the closing tag in
        // the output stream.
        super.endElement(qName, augs);

        String charToAppend = null;

        if (BOX_ELEMENTS.contains(el)) {
            charToAppend = " ";
        }

        // Checked after the cell elements, so a newline replaces a space. Closing tr and p give a
        // newline.
        if (BLOCK_ELEMENTS.contains(el) || TRANSITION_ELEMENTS.contains(el)) {
            charToAppend = "\n";
        }

        if (charToAppend != null) {
            // The per-instance buffer is reset and reused for every appended character.
            this.tempBuffer.length = 0;
            this.tempBuffer.append(charToAppend);
            characters(this.tempBuffer, augs);
        }
    }
}
