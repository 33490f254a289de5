/*
 * Static helpers for NLP results: one pulls the "taggedText" string out of a JSON object with
 * Gson, one merges tags that share a name into a single chunk, and one parses XML with jsoup. The
 * methods share no state beyond a cached Gson type.
 */
package com.dorsadex.vds.sdk.nlp.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.vds.sdk.nlp.model.Tag;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

public class ParseUtils {

    /**
     * Built once from an anonymous TypeToken subclass so Gson keeps the generic Map<String,
     * Object> type despite erasure.
     */
    private static final Type TYPE_MAP_STRING_OBJECT = new TypeToken<Map<String, Object>>() {}.getType();

    private ParseUtils() {
    }

    public static String getDocumentContent(String json) {
        if (json == null) {
            throw new IllegalArgumentException("String input must not be null");
        }

        Map<String, Object> values = new Gson().fromJson(json, TYPE_MAP_STRING_OBJECT);
        return (String) values.get("taggedText");
    }

    /**
     * Result order follows HashSet iteration over names, not input order.
     */
    public static List<Tag> aggregateChunks(final List<Tag> tags) {
        final Set<String> uniqueTagNames = tags.stream()
                .map(t -> t.getName())
                .collect(Collectors.toSet());

        List<Tag> result = new ArrayList<>();
        // Process Tags per tag
        for (String name : uniqueTagNames) {
            List<Tag> namedTags = tags.stream()
                    .filter(t -> t.getName().equals(name))
                    .collect(Collectors.toList());

            // A lone tag is passed through as the same object, not copied.
            if (namedTags.size() == 1){
                result.addAll(namedTags);
            } else {
                Tag firstTag = namedTags.get(0);

                StringBuilder text = new StringBuilder();
                double sumScore = 0.0;

                // Example: "New" (0.8) and "York" (0.6) give text "New York" and score 0.7, the
                // mean.
                for (Tag tag : namedTags) {
                    text.append(tag.getText()).append(" ");
                    sumScore += tag.getScore();
                }

                Tag chunk = new Tag(name)
                        .setText(text.toString().trim())
                        .setValue(firstTag.getValue())
                        .setScore(sumScore / namedTags.size());
                result.add(chunk);
            }
        }
        return result;
    }

    public static Document parseXml(String xml) {
        Document document = Jsoup.parse(xml, "", Parser.xmlParser());
        // With pretty printing off, serializing the document keeps the source whitespace.
        document.outputSettings().prettyPrint(false);
        return document;
    }
}
