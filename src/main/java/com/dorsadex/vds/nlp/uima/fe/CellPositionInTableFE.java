/*
 * Builds up to three binary features, with the value held in the feature name, that describe where
 * the focus element sits in a table. The cell and the row are looked up separately. An element in
 * a row but in no cell still gets the column count, and one in a cell with no row gets only the
 * column index. The next-token shape needs both the cell and the row.
 */
package com.dorsadex.vds.nlp.uima.fe;

import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Row;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The position of the focus element in a table, over the SDK model, as the presentation
 * hypermodel's legacy CellPositionInTableFE gives it for tokens: the column index of its cell, the
 * word shape of the next token after that cell in the row, and the number of cells in the row.
 */
@DependsOn({Cell.class, Row.class, Token.class})
@FeatureName(CellPositionInTableFE.FEATURE_NAME)
public class CellPositionInTableFE<F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "TP";
    private static final String FEATURE_COLUMN_INDEX = "column_index";
    private static final String FEATURE_COLUMN_COUNT = "column_count";
    private static final String FEATURE_NEXT_TOKEN_WORD_SHAPE = "next_token_ws";

    @Override
    public Collection<Feature> extract(Document document, F element) {
        List<Feature> result = new ArrayList<>();
        Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
        if (cell != null) {
            // Uses one-hot naming: column index 3 becomes the feature "column_index=3" with value
            // 1.
            result.add(new Feature(FEATURE_COLUMN_INDEX + "=" + cell.getColumnIndex(), 1));
        }
        Row row = FeatureExtractorsUtils.getFocusRow(document, element);
        if (row != null) {
            // the shape of the first token after the cell in the row
            if (cell != null) {
                // Tokens between the end of the cell and the end of the row, which are the tokens
                // to the right of the cell; the first one returned is used as the next token.
                List<Token> nextTokens = document.findCovered(Token.class, cell.getEnd(), row.getEnd());
                if (!nextTokens.isEmpty()) {
                    // The last cell of a row has no tokens after it, so it gets no shape feature.
                    result.add(new Feature(FEATURE_NEXT_TOKEN_WORD_SHAPE + "=" + getWordShape(nextTokens.get(0).getText()), 1));
                }
            }
            // Counts every cell covered by the row, so a row of four cells gives "column_count=4".
            // This is added even when the element lies in no cell.
            result.add(new Feature(FEATURE_COLUMN_COUNT + "=" + document.findCovered(Cell.class, row).size(), 1));
        }
        return result;
    }

    /**
     * "Ab-12" becomes "Xx-99".
     */
    private String getWordShape(String string) {
        // Only ASCII letters and digits are mapped. Other characters stay as they are, and runs
        // are not collapsed, so "Ab12c" gives "Xx99x".
        return string.replaceAll("[A-Z]", "X").replaceAll("[a-z]", "x").replaceAll("[0-9]", "9");
    }
}
