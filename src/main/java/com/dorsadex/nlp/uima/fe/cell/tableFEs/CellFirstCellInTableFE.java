/*
 * Describes the first cell of the table covering the focus annotation: one feature per token in
 * that cell carrying the token's text, plus one feature holding a run-length shape of the cell's
 * text. extract finds the table through the covering-annotation cache and takes the first covered
 * cell. It then passes the cell's text to toShapeString, which classes each character with
 * toShapeChar and counts runs. Nothing is stored between calls.
 */
package com.dorsadex.nlp.uima.fe.cell.tableFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

/**
 * Make sure that your {@link FOCUS_T} is covered by {@link TableAnnotation}
 */
public class CellFirstCellInTableFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "FirstCellInTable";

    public CellFirstCellInTableFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();


        TableAnnotation table = SingleCoveringAnnotationCache.getFocusTable(document.getJCas(), focusAnnotation);
        if (table == null) return Collections.emptyList();


        List<CellAnnotation> cells = JCasUtil.selectCovered(CellAnnotation.class, table);
        // A covering table with no cells raises IndexOutOfBoundsException instead of returning an
        // empty list, so callers see it as a failure rather than a missing feature.
        if (cells == null || cells.isEmpty()) {
            throw new IndexOutOfBoundsException("No Cell in the table");
        }

        // UIMA covered selections come back in annotation index order, so element 0 is the cell
        // that starts earliest in the table.
        final CellAnnotation firstCell = cells.get(0);
        List<Token> tokens = JCasUtil.selectCovered(Token.class, firstCell);
        features.addAll(tokens.stream().map(token -> new Feature(getName() + "_Token", token.getCoveredText())).collect(Collectors.toList()));

        // Added after the token features, so the shape feature is always the last element of the
        // returned list.
        features.add(new Feature(getName() + "_X1x1N1", toShapeString(firstCell.getCoveredText())));

        return features;
    }

    /**
     * Trims the text, maps each character to its class and writes each run as the class character
     * followed by the run length. Example: "Ab 12" gives "X1x1 1N2". Blank or empty text returns
     * "".
     */
    private String toShapeString(String text) {

        String res = "";
        String s = text.trim();
        if (s.isEmpty()) return "";

        char prev = toShapeChar(s.charAt(0));
        int cnt = 1;
        for (int i = 1; i < s.length(); ++i) {
            char curr = toShapeChar(s.charAt(i));
            if (curr == prev) {
                ++cnt;
            } else {
                res += Character.toString(prev) + Integer.toString(cnt);
                prev = curr;
                cnt = 1;
            }
        }
        // Flushes the final run, which the loop never writes because it only emits a run when the
        // class changes.
        res += Character.toString(prev) + Integer.toString(cnt);
        return res;
    }

    /**
     * Only ASCII letters and digits get their own classes, and a plain space stays a space. Every
     * other character, including accented letters, tabs and punctuation, becomes '_'.
     */
    private char toShapeChar(char c) {
        if (isUpperCase(c)) return 'X';
        if (isLowerCase(c)) return 'x';
        if (isDigit(c)) return 'N';
        if (c == ' ') return ' ';
        return '_';
    }

    private static boolean isLowerCase(final char c) {
        return (c >= 'a' && c <= 'z');
    }

    private static boolean isUpperCase(final char c) {
        return (c >= 'A' && c <= 'Z');
    }

    private static boolean isDigit(final char c) {
        return (c >= '0' && c <= '9');
    }
}
