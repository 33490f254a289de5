/*
 * Measures how well each configured tokenizer's tokens line up with the gold fields of a document,
 * and writes the figures as a CSV. initialize resolves tokenizer ids from an ids file against a
 * component register. process then loads the CAS as a writable document with gold elements shown
 * and runs every resolved tokenizer on it in turn. For each gold field it derives a statistics row
 * with the tokenizer id, the number of tokens touched, the characters missed and whether the
 * tokens fit the field bounds. All rows for one document go to one file in the statistics folder.
 */
package com.dorsadex.automl.tokenizer.annotator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dorsadex.automl.register.ComponentRegister;
import com.dorsadex.automl.register.ComponentRegisterUtils;
import com.dorsadex.automl.tokenizer.util.TokenizerStatistics;
import com.dorsadex.automl.tokenizer.util.TokenizerStatisticsUtils;
import com.dorsadex.nlp.uima.annotator.AnnotatorProcessingType;
import com.dorsadex.nlp.uima.annotator.util.AnnotatorProcessingUtils;
import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.GoldField;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.TokenAnnotator;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class CalculateTokenizerStatisticsAnnotator extends JCasAnnotator_ImplBase {
    @ConfigurationParameter(name = "tokenizerStatisticsFolder")
    private String statisticsFolder;
    @ConfigurationParameter(name = "tokenizerIdsFile")
    private String tokenizersIdsPath;
    @ConfigurationParameter(name = "componentRegister")
    private String registerPath;
    @ConfigurationParameter(name = "fields")
    private String fieldsJson;

    /**
     * Filled once in initialize and keyed by annotator instance. As a HashMap, its iteration
     * order, and so the order of rows in the CSV, does not follow the ids file.
     */
    private Map<TokenAnnotator, String> tokenizerToIdMap = Maps.newHashMap();

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);

        final ComponentRegister register = new ComponentRegister(Paths.get(registerPath));

        // Ids the register cannot find are skipped without error. A found component that is not a
        // TokenAnnotator makes the cast throw ClassCastException during initialization.
        ComponentRegisterUtils.readComponentIds(Paths.get(tokenizersIdsPath)).forEach(s ->
                register.find(s).ifPresent(o -> tokenizerToIdMap.put((TokenAnnotator) o, s)));
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        try {
            final UimaDocument document = loadUimaDocument(jCas);

            // Created once per document and shared by every tokenizer and every field. A token
            // equal to one already counted for an earlier field, under any tokenizer, is therefore
            // left out of later counts.
            final List<Token> tokens = Lists.newArrayList();

            final Collection<TokenizerStatistics> statistics = tokenizerToIdMap.entrySet().stream()
                    .flatMap(entry -> collectTokenizerStatistics(entry.getKey(), entry.getValue(), document, tokens).stream())
                    .collect(Collectors.toList());

            final Path statisticsDir = Paths.get(statisticsFolder);

            TokenizerStatisticsUtils.writeTokenizerStatistics(statistics,
                    statisticsDir.resolve(csvFileName(document.getId())));
        } catch (Exception e) {
            // Every failure, from loading the document to writing the CSV, reaches this point and
            // is rethrown wrapped in SdkException.
            throw new SdkException("Cannot create UimaDocument.", e);
        }
    }

    private UimaDocument loadUimaDocument(JCas cas) throws Exception {
        final UimaDocument document = AnnotatorProcessingUtils.getUimaDocument(AnnotatorProcessingType.IE, cas, fieldsJson);

        // Set before any tokenizer runs: the document is made writable and gold elements are
        // shown, and later steps both run tokenizers on it and query GoldField elements.
        document.setMode(new DocumentMode()
                .readOnly(false)
                .showGoldElements(true));

        return document;
    }

    private Collection<TokenizerStatistics> collectTokenizerStatistics(TokenAnnotator annotator,
                                                                       String tokenizerId,
                                                                       Document document,
                                                                       Collection<Token> tokens) {
        annotator.process(document);

        return collectStatistics(document, tokenizerId, tokens);
    }

    private Collection<TokenizerStatistics> collectStatistics(Document document, String tokenizerId, Collection<Token> tokens) {
        // Yields one statistics row per gold field. A document with no gold fields yields no rows
        // for this tokenizer.
        return document.findAll(GoldField.class).stream()
                .map(field -> computeStatistics(field, tokenizerId, document, tokens))
                .collect(Collectors.toList());
    }

    private static String csvFileName(String fileName) {
        // Keeps only the part after the last path separator, so an id like dir/doc1.txt gives
        // doc1.txt.csv. Ids with the same final name write to the same file.
        return FilenameUtils.getName(fileName) + ".csv";
    }

    private TokenizerStatistics computeStatistics(GoldField field, String tokenizerId, Document document,
                                                  Collection<Token> tokens) {
        HashSet<Token> tokensCovered = new HashSet<>();

        // Takes both the tokens lying inside the field and the tokens that span over it, so a
        // token crossing a field edge is counted too. The set drops repeats between the two
        // lookups.
        tokensCovered.addAll(document.findCovered(Token.class, field));
        tokensCovered.addAll(document.findCovering(Token.class, field));

        // tokens already counted for an earlier field are skipped
        tokensCovered.removeAll(tokens);
        // Marks this field's tokens as used, so later fields and tokenizers skip them.
        tokens.addAll(tokensCovered);

        final int charsMissed = countCharDifference(tokensCovered, field);
        final int fit = computeFit(tokensCovered, field);

        return new TokenizerStatistics(tokenizerId)
                .setCharMissed(charsMissed)
                .setTokensCount(tokensCovered.size())
                .setFit(fit);
    }

    /**
     * Compares trimmed lengths only and ignores the spacing between tokens. For field text " abc
     * def " (7 chars once trimmed) and tokens abc and def (6 chars), the result is 1. The absolute
     * value hides whether the tokens are longer or shorter than the field.
     */
    private static int countCharDifference(Collection<Token> tokens, GoldField field) {
        int tokensCharsSum = tokens.stream()
                .map(Element::getText)
                .map(String::trim)
                .mapToInt(String::length)
                .sum();

        int fieldCharsCount = field.getText().trim().length();
        return Math.abs(fieldCharsCount - tokensCharsSum);
    }

    // 1 when the tokens span exactly the trimmed field bounds, 0 otherwise
    private static int computeFit(Collection<Token> tokens, GoldField field) {
        // With no tokens, both optionals are empty and the fit is 0.
        final OptionalInt first = tokens.stream().mapToInt(Token::getBegin).min();
        final OptionalInt last = tokens.stream().mapToInt(Token::getEnd).max();

        return first.isPresent() && first.getAsInt() == TokenizerStatisticsUtils.getTrimmedBegin(field)
                && last.isPresent() && last.getAsInt() == TokenizerStatisticsUtils.getTrimmedEnd(field) ? 1 : 0;
    }

    public static class Builder extends DescriptionBuilder<CalculateTokenizerStatisticsAnnotator> {
        public Builder() {
            super(CalculateTokenizerStatisticsAnnotator.class);
        }

        public Builder(String description) {
            super(CalculateTokenizerStatisticsAnnotator.class, description);
        }

        public Builder tokenizerStatisticsFolder(String folderPath) {
            addParam("tokenizerStatisticsFolder", folderPath);
            return this;
        }

        public Builder tokenizersIdsFile(String path) {
            addParam("tokenizerIdsFile", path);
            return this;
        }

        public Builder componentRegisterPath(String path) {
            addParam("componentRegister", path);
            return this;
        }

        public Builder fieldsJson(String fieldsJson) {
            addParam("fields", fieldsJson);
            return this;
        }
    }

}
