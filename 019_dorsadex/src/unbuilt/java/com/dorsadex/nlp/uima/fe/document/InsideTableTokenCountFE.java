/*
 * Counts tokens inside tables covered by the focus annotation and emits that count, or its share
 * of all tokens under the annotation, as a single feature. The two enums chosen at construction
 * decide what is counted and which value is emitted, and both become part of the feature name. No
 * feature is emitted when no qualifying token is found.
 */
package com.dorsadex.nlp.uima.fe.document;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

/**
 * Extracts count of tokens inside any tables found within annotation
 */
public class InsideTableTokenCountFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public enum TokenType {
        Numeric,
        All
    }

    public enum RatioType {
        Ratio,
        AbsoluteValue
    }

    public static final String FEATURE_NAME = "InsideTableTokenCount";

    private final TokenType tokenType;
    private final RatioType ratioType;

    public InsideTableTokenCountFE(TokenType tokenType, RatioType ratioType) {
        super(FEATURE_NAME);
        this.tokenType = tokenType;
        this.ratioType = ratioType;
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        int tokenCount = 0;
        // Tables are found by coverage, so only tables lying wholly within the annotation's span
        // contribute; tokens are then collected table by table.
        List<TableAnnotation> tables = JCasUtil.selectCovered(TableAnnotation.class, annotation);
        for (TableAnnotation table : tables) {
            List<Token> tokens = JCasUtil.selectCovered(Token.class, table);
            if (tokenType == TokenType.All) {
                tokenCount += tokens.size();

            } else if (tokenType == TokenType.Numeric) {
                // Numeric keeps only tokens whose covered text passes
                // Utilities.isDigitGroupNumberMatchPartially, and each passing token adds one.
                for (Token token : tokens) {
                    if (Utilities.isDigitGroupNumberMatchPartially(token.getCoveredText())) {
                        tokenCount++;
                    }
                }

            }
        }

        // A zero count yields an empty list, so an annotation without tables looks the same as
        // tables with no qualifying tokens.
        if (tokenCount > 0) {
            Feature feature = null;
            // Joined with no separator, so the name is the extractor's name, "_", the token type,
            // "_", then the ratio type, e.g. ending in _Numeric_Ratio.
            String name = StringUtils.join(new String[]{getName(), "_", tokenType.name(), "_", ratioType.name()});
            if (ratioType == RatioType.Ratio) {
                List<Token> tokens = JCasUtil.selectCovered(Token.class, annotation);
                if (tokens.size() > 0) {
                    // Divides by every token under the annotation, inside a table or not: 6 table
                    // tokens among 30 gives 0.2, and the cast keeps the division from truncating
                    // to 0.
                    feature = new Feature(name, (double) tokenCount / tokens.size());
                }
            } else {
                feature = new Feature(name, tokenCount);
            }
            return Collections.singletonList(feature);
        }

        return Collections.emptyList();
    }
}
