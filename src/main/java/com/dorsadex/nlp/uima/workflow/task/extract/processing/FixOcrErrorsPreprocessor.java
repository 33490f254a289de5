/*
 * Maps letters that are often misread in OCR to digits in a trimmed number string.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.processing;

public class FixOcrErrorsPreprocessor implements NumberPreprocessor {

    @Override
    public String preprocess(String text) {
        // Replacements run in order, and "fl" is handled before "l" so it becomes "8" rather than
        // "f1". Some letters expand to two digits, for example "m" becomes "11", "M" becomes "14",
        // and "1O5" becomes "105".
        return text.trim()
                .replace("q", "9")
                .replace("D", "9")
                .replace("fl", "8")
                .replace("B", "8")
                .replace("G", "6")
                .replace("E", "5")
                .replace("M", "14")
                .replace("A", "4")
                .replace("T", "1")
                .replace("l", "1")
                .replace("i", "1")
                .replace("í", "1")
                .replace("Í", "1")
                .replace("I", "1")
                .replace("J", "1")
                .replace("m", "11")
                .replace("p", "0")
                .replace("o", "0")
                .replace("e", "0")
                .replace("O", "0")
                .replace("c", "0")
                .replace("C", "0")
                .replace("Q", "0");
    }
}
