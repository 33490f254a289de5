/*
 * Finds dates with the Natty parser. It keeps only the parsed groups whose syntax tree contains
 * both an EXPLICIT_DATE and a YEAR_OF node, and records each kept group's character span as an
 * ElementDTO.
 */
package com.dorsadex.vds.nlp.uima.annotator.ner;

import com.joestelmach.natty.DateGroup;
import com.joestelmach.natty.Parser;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseNerAnnotator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class DateNerAnnotator extends BaseNerAnnotator {

    public DateNerAnnotator(String mentionType) {
        super(mentionType);
    }

    @Override
    protected List<ElementDTO> findNERs(Document document) {
        final String text = document.getText();
        List<ElementDTO> result = new ArrayList<>();

        List<DateGroup> groups = parseDates(text);

        for (DateGroup group : groups) {
            String treeText = group.getSyntaxTree().toStringTree();
            // Both node names must appear, so a group whose tree lacks YEAR_OF is skipped.
            if (!treeText.contains("EXPLICIT_DATE") || !treeText.contains("YEAR_OF")) {
                continue;
            }

            final int start = group.getAbsolutePosition();
            // The span ends one past the last character, for example start 10 plus text length 8
            // gives end 18.
            final int end = start + group.getText().length();
            result.add(new ElementDTO(start, end));
        }
        return result;
    }

    private static List<DateGroup> parseDates(String text) {
        // A new parser fixed to the EST time zone is made on every call, and any exception during
        // parsing yields an empty list.
        Parser parser = new Parser(TimeZone.getTimeZone("EST"));
        try {
            return parser.parse(text);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }


}
