/*
 * Counts tokens, either all of them or those passing a digit-group test, that lie inside tables,
 * in two forms. The newer form works per document: onInit creates the per-table map and registers
 * the cache lookups, onDocumentStart fills one feature per table, extract reads the entry for the
 * element's focus table, and onDocumentComplete clears the map. Because of this, onInit must run
 * before the document hooks. The older form over UIMA annotations sums the counts over every table
 * inside the annotation and returns one numeric feature. In the newer form the value is written
 * into the feature name; in the older form it is the feature's value.
 */
package com.dorsadex.nlp.uima.fe.document;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Table;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;

/**
 * Extracts count of tokens inside any tables found within the element. Also has the older form over annotations
 * ({@link BaseFeatureExtractor}), used through {@code FeatureExtractorAdapter} by the older configurations.
 */
@DependsOn
        ({
                Table.class,
                Token.class

        })
@FeatureName(InsideTableTokenCountFE.FEATURE_NAME)
public class InsideTableTokenCountFE<T extends Element> extends BaseFeatureExtractor<Annotation> implements FeatureExtractor<T> {

    public static final String FEATURE_NAME = "InsideTableTokenCount";

    // Each constant also has an upper-case alias that refers to the same instance, so ==
    // comparisons and name() behave the same whichever spelling a configuration uses.
    public enum TokenType {
        Numeric,
        All;

        // The upper-case names the AutoML configurations use.
        public static final TokenType NUMERIC = Numeric;
        public static final TokenType ALL = All;
    }

    public enum RatioType {
        Ratio,
        AbsoluteValue;

        /**
         * These aliases work the same way: RATIO is Ratio, and name() still returns "Ratio".
         */
        public static final RatioType RATIO = Ratio;
        public static final RatioType ABSOLUTE_VALUE = AbsoluteValue;
    }

    // Per-document state keyed by table; it is created in onInit and emptied after each document.
    private transient Map<Table, Feature> featurePerTable;

    private final TokenType tokenType;
    private final RatioType ratioType;

    public InsideTableTokenCountFE(TokenType tokenType, RatioType ratioType) {
        super(FEATURE_NAME);
        this.tokenType = tokenType;
        this.ratioType = ratioType;
    }

    @OnInit
    public void onInit(CacheBuilder cacheBuilder, Class<T> elementClass) {
        featurePerTable = new HashMap<>();
        cacheBuilder.covering(Table.class, elementClass);
        cacheBuilder.covered(Table.class, elementClass);
        cacheBuilder.covered(Token.class, Table.class);
    }

    @OnDocumentStart
    public void onDocumentStart(Document document, Class<T> elementClass) {

        // The ratio denominator counts every token in the document, even when only numeric tokens
        // are counted in the numerator.
        int totalTokensInDocument = document.findAll(Token.class).size();

        List<Table> foundTables = new ArrayList<>(document.findAll(Table.class));

        foundTables.forEach(table -> {
            List<Token> tokens = document.findCovered(Token.class, table);

            // The count is held as a double so the ratio below uses floating-point division.
            double tokenCount = tokens.stream().filter(createTokenFilter()).count();
            // A table with no matching tokens gets no entry, so extract returns nothing for
            // elements in that table.
            if (tokenCount > 0) {
                double featureValue = tokenCount;
                if (ratioType == RatioType.Ratio) {
                    // 12 matching tokens out of 300 in the document gives 0.04.
                    featureValue = tokenCount / (double) totalTokensInDocument;
                }
                // The value is carried in the name and the feature weight is fixed at 1.0; for
                // example "InsideTableTokenCount_Numeric_Ratio_0.04", or
                // "InsideTableTokenCount_All_AbsoluteValue_12.0" for an absolute count of 12.
                featurePerTable.put(table, new Feature(buildFeatureName(featureValue), 1.0));
            }
        });
    }

    @Override
    public Collection<Feature> extract(Document document, T element) {
        // A null focus table, or a table with no entry in the map, yields an empty collection.
        Table focusTable = FeatureExtractorsUtils.getFocusTable(document, element);
        return focusTable != null && featurePerTable.containsKey(focusTable)
                ? Collections.singletonList(featurePerTable.get(focusTable))
                : Collections.emptyList();
    }

    private Predicate<Token> createTokenFilter() {
        Predicate<Token> tokenFilter;

        // Any other tokenType value, such as null, falls through to the last branch, where no
        // token matches.
        if (tokenType == TokenType.All) {
            // any tokens
            tokenFilter = token -> true;
        } else if (tokenType == TokenType.Numeric) {
            tokenFilter = t -> Utilities.isDigitGroupNumberMatchPartially(t.getText());
        } else {
            // other token types match nothing
            tokenFilter = t -> false;
        }

        return tokenFilter;
    }

    // Takes Double, so the count is written with Double.toString, for example 12.0 rather than 12.
    private String buildFeatureName(Double count) {
        return String.join("_",
                FEATURE_NAME,
                tokenType.name(),
                ratioType.name(),
                count.toString());
    }

    @OnDocumentComplete
    public void onDocumentComplete() {
        // Clearing the map stops tables from one document being looked up while the next document
        // is processed.
        featurePerTable.clear();
    }

    @Override
    public Collection<org.cleartk.ml.Feature> extract(com.dorsadex.vds.nlp.fe.Document document, Annotation annotation)
            throws FeatureExtractorException {
        // Unlike the newer path, this sums tokens over all tables covered by the annotation into
        // one count, not one value per table.
        int tokenCount = 0;
        List<TableAnnotation> tables = JCasUtil.selectCovered(TableAnnotation.class, annotation);
        for (TableAnnotation table : tables) {
            List<org.cleartk.token.type.Token> tokens = JCasUtil.selectCovered(org.cleartk.token.type.Token.class, table);
            if (tokenType == TokenType.All) {
                tokenCount += tokens.size();

            } else if (tokenType == TokenType.Numeric) {
                for (org.cleartk.token.type.Token token : tokens) {
                    if (Utilities.isDigitGroupNumberMatchPartially(token.getCoveredText())) {
                        tokenCount++;
                    }
                }

            }
        }

        if (tokenCount > 0) {
            org.cleartk.ml.Feature feature = null;
            // The array is joined with no separator, so the name is getName() followed by "_", the
            // token type, "_" and the ratio type; the count is not part of the name.
            String name = StringUtils.join(new String[]{getName(), "_", tokenType.name(), "_", ratioType.name()});
            if (ratioType == RatioType.Ratio) {
                // Here the ratio denominator is the number of tokens covered by the annotation,
                // not by the whole document.
                List<org.cleartk.token.type.Token> tokens = JCasUtil.selectCovered(org.cleartk.token.type.Token.class, annotation);
                if (tokens.size() > 0) {
                    feature = new org.cleartk.ml.Feature(name, (double) tokenCount / tokens.size());
                }
            } else {
                // The absolute form passes the integer count as the feature value.
                feature = new org.cleartk.ml.Feature(name, tokenCount);
            }
            return Collections.singletonList(feature);
        }

        return Collections.emptyList();
    }
}
