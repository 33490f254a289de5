/*
 * Scans the text of every Content element with a regex for runs of characters that are neither CR
 * nor LF. Each run is trimmed with Character.isWhitespace, and a boundary is added at the
 * content's begin plus the trimmed offsets. Content with null text is skipped.
 */
package com.dorsadex.vds.sdk.nlp.component.annotator;

import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.EntityBoundary;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Marks the spans a named entity may not cross: each non-blank line of the document content becomes
 * an {@link EntityBoundary}, trimmed of surrounding whitespace. Regex NER annotators search inside
 * these boundaries.
 */
public class EntityBoundaryAnnotator implements Annotator<Document> {

    private static final Pattern LINE = Pattern.compile("[^\\r\\n]+");

    @Override
    public void process(Document document) {
        // Copied before the loop because the loop adds elements to the same document.
        List<Element> contents = new ArrayList<>(document.findAll(Content.class));
        for (Element content : contents) {
            String text = content.getText();
            if (text == null) {
                continue;
            }
            Matcher matcher = LINE.matcher(text);
            while (matcher.find()) {
                int begin = matcher.start();
                int end = matcher.end();
                // Content at 10 with text "  ab \ncd" gives runs [0,5) and [6,8), trimmed to [2,4)
                // and [6,8), so the boundaries are [12,14) and [16,18). A whitespace-only run
                // trims to empty and is skipped by the check below.
                while (begin < end && Character.isWhitespace(text.charAt(begin))) {
                    begin++;
                }
                while (end > begin && Character.isWhitespace(text.charAt(end - 1))) {
                    end--;
                }
                if (begin < end) {
                    document.add(EntityBoundary.descriptor()
                            .setBegin(content.getBegin() + begin)
                            .setEnd(content.getBegin() + end));
                }
            }
        }
    }
}
