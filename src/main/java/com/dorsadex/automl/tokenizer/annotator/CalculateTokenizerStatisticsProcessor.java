/*
 * Built through its Builder. initialize then loads the tokenizers named in the ids file from the
 * component register, and process is called once per document. For each tokenizer in turn, process
 * runs it on the document and then measures every gold field against the tokens covering it or
 * covered by it, giving one row per tokenizer and field. The rows are written to a CSV named after
 * the document id's file name, a file that TokenizerStatisticsUtils.readTokenizerStatistics can
 * read back.
 */
package com.dorsadex.automl.tokenizer.annotator;

import com.dorsadex.automl.register.ComponentRegister;
import com.dorsadex.automl.register.ComponentRegisterUtils;
import com.dorsadex.automl.tokenizer.util.TokenizerStatistics;
import com.dorsadex.automl.tokenizer.util.TokenizerStatisticsUtils;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.GoldField;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.TokenAnnotator;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * Runs every candidate tokenizer on a document (gold elements visible) and writes, per gold field
 * and tokenizer, how well the tokens fit the field: one CSV per document in the statistics folder.
 * The AutoML-document form of CalculateTokenizerStatisticsAnnotator.
 */
public class CalculateTokenizerStatisticsProcessor implements AutoMLProcessor {

    private final String componentRegisterPath;
    private final String tokenizersIdsFile;
    private final String tokenizerStatisticsFolder;
    /**
     * Insertion order keeps the tokenizers in ids-file order, which fixes the row order of every
     * output CSV.
     */
    private final Map<String, TokenAnnotator> tokenizers = new LinkedHashMap<>();

    private CalculateTokenizerStatisticsProcessor(Builder builder) {
        this.componentRegisterPath = builder.componentRegisterPath;
        this.tokenizersIdsFile = builder.tokenizersIdsFile;
        this.tokenizerStatisticsFolder = builder.tokenizerStatisticsFolder;
    }

    @OnInit
    @Override
    public void initialize() {
        ComponentRegister register = new ComponentRegister(Paths.get(componentRegisterPath));
        // Ids the register cannot find are skipped. A found component that is not a TokenAnnotator
        // makes the cast throw ClassCastException.
        ComponentRegisterUtils.readComponentIds(Paths.get(tokenizersIdsFile)).forEach(id ->
                register.find(id).ifPresent(component -> tokenizers.put(id, (TokenAnnotator) component)));
    }

    @Override
    public void process(Document document) {
        // A token counted for one field is not counted again for a later one.
        Set<Token> countedTokens = new HashSet<>();
        List<TokenizerStatistics> statistics = new ArrayList<>();
        // The counted set lives for this whole call, across tokenizers as well as fields, so a
        // token taken earlier is left out of every later row.
        tokenizers.forEach((id, tokenizer) -> {
            tokenizer.process(document);
            for (GoldField field : document.findAll(GoldField.class)) {
                statistics.add(computeStatistics(id, field, document, countedTokens));
            }
        });
        // getName drops any directory part of the id, so id "in/a.json" is written as "a.json.csv"
        // in the statistics folder, replacing a file of that name.
        TokenizerStatisticsUtils.writeTokenizerStatistics(statistics,
                Paths.get(tokenizerStatisticsFolder).resolve(FilenameUtils.getName(document.getId()) + ".csv"));
    }

    private static TokenizerStatistics computeStatistics(String tokenizerId, GoldField field, Document document,
                                                         Set<Token> countedTokens) {
        // Tokens inside the field and tokens around it are both taken, so a token longer than the
        // field still counts. The set merges a token found both ways.
        Set<Token> tokens = new HashSet<>(document.findCovered(Token.class, field));
        tokens.addAll(document.findCovering(Token.class, field));
        tokens.removeAll(countedTokens);
        // The tokens are claimed before the numbers are computed, so this field still counts them.
        countedTokens.addAll(tokens);

        // Example: a field " New York " spanning 10 to 20, with tokens "New" at 11 to 14 and
        // "York" at 15 to 19. tokensChars is 7 and the trimmed field length is 8, so charMissed is
        // 1. The first token begin 11 equals the trimmed begin, and the last token end 19 equals
        // the trimmed end, so fit is 1.
        int tokensChars = tokens.stream().map(Element::getText).map(String::trim).mapToInt(String::length).sum();
        OptionalInt first = tokens.stream().mapToInt(Token::getBegin).min();
        OptionalInt last = tokens.stream().mapToInt(Token::getEnd).max();
        // With no tokens both bounds are empty, so fit is 0, tokensCount is 0 and charMissed is
        // the trimmed field length.
        boolean fits = first.isPresent() && first.getAsInt() == TokenizerStatisticsUtils.getTrimmedBegin(field)
                && last.isPresent() && last.getAsInt() == TokenizerStatisticsUtils.getTrimmedEnd(field);

        return new TokenizerStatistics(tokenizerId)
                .setCharMissed(Math.abs(field.getText().trim().length() - tokensChars))
                .setTokensCount(tokens.size())
                .setFit(fits ? 1 : 0);
    }

    /**
     * All three paths start null and build does not check them. initialize and process pass them
     * to Paths.get, so each must be set before use.
     */
    public static class Builder {
        private String componentRegisterPath;
        private String tokenizersIdsFile;
        private String tokenizerStatisticsFolder;

        public Builder componentRegisterPath(String componentRegisterPath) {
            this.componentRegisterPath = componentRegisterPath;
            return this;
        }

        public Builder tokenizersIdsFile(String tokenizersIdsFile) {
            this.tokenizersIdsFile = tokenizersIdsFile;
            return this;
        }

        public Builder tokenizerStatisticsFolder(String tokenizerStatisticsFolder) {
            this.tokenizerStatisticsFolder = tokenizerStatisticsFolder;
            return this;
        }

        public CalculateTokenizerStatisticsProcessor build() {
            return new CalculateTokenizerStatisticsProcessor(this);
        }
    }
}
