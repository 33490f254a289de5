/*
 * Stand-in for com.myml.gexp.chunker.Chunkers of the graph-regexp chunker library com.myml.gexp,
 * which no registry serves: pipelines of chunkers and the regexp chunker (java.util.regex).
 */
package com.myml.gexp.chunker;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Chunkers {

    private Chunkers() {
    }

    /** Runs the chunkers in order; each sees the chunks marked by the ones before it. */
    public static Chunker pipeline(Chunker... chunkers) {
        List<Chunker> steps = Arrays.asList(chunkers);
        return text -> steps.forEach(step -> step.chunk(text));
    }

    /** Marks every span the regexp finds as a chunk of the given type. */
    public static Chunker regexp(String type, String regexp) {
        return regexp(type, regexp, 0);
    }

    /** Marks the span of the given group of every regexp match as a chunk of the given type. */
    public static Chunker regexp(String type, String regexp, int group) {
        Pattern pattern = Pattern.compile(regexp);
        return text -> {
            Matcher m = pattern.matcher(text.getText());
            while (m.find()) {
                if (m.start(group) >= 0 && m.end(group) > m.start(group)) {
                    text.add(new Chunk(type, m.start(group), m.end(group), text.getText()));
                }
            }
        };
    }

    public static void execute(Chunker chunker, TextWithChunks text) {
        chunker.chunk(text);
    }
}
