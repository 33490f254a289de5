package com.dorsadex.nlp.uima.util;

import com.dorsadex.nlp.uima.tokenizer.RegexSplitter;
import com.dorsadex.nlp.uima.tokenizer.RegexTokenizer;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.token.tokenizer.TokenAnnotator;
import org.cleartk.token.type.Token;

/**
 * Builds ClearTK TokenAnnotator descriptions. The string keys must match that annotator's
 * parameter names, and classes are passed by name.
 */
public class TokenizationUtil {

    /**
     * Creates description of Splitter for the specified parameters.
     *
     * @param delimiterRegex regular expression of delimiter
     * @return Created description of Splitter
     */
    public static AnalysisEngineDescription getSplitTokenizer(final String delimiterRegex) throws ResourceInitializationException {
        // Defaults to ClearTK Token annotations over the whole DocumentAnnotation.
        return getSplitTokenizer(delimiterRegex, Token.class, DocumentAnnotation.class);
    }

    /**
     * Creates description of Splitter for the specified parameters.
     *
     * @param delimiterRegex   regular expression of delimiter
     * @param tokenClass       annotation class used for the created tokens
     * @param windowAnnotation annotation class of the window to tokenize in
     * @return Created description of Splitter
     */
    public static AnalysisEngineDescription getSplitTokenizer(final String delimiterRegex, final Class<? extends Annotation> tokenClass,
                                                              final Class<? extends Annotation> windowAnnotation)
            throws ResourceInitializationException {

        // Here the regex matches delimiters, whereas getTokenizer's regex matches the tokens
        // themselves. The two descriptions share parameter names and differ only in tokenizerName.
        return AnalysisEngineFactory.createEngineDescription(TokenAnnotator.class,
                                       "tokenTypeName", tokenClass.getName(),
                                       "windowTypeName", windowAnnotation.getName(),
                                       "tokenizerName", RegexSplitter.class.getName(),
                                       "regexPattern", delimiterRegex
                                      );
    }

    /**
     * Creates description of tokenizer for the specified parameters.
     *
     * @param tokenRegex regular expression of token.
     * @return Created description of tokenizer.
     */
    public static AnalysisEngineDescription getTokenizer(final String tokenRegex) throws ResourceInitializationException {
        // Uses the same defaults as getSplitTokenizer: Token annotations over the
        // DocumentAnnotation.
        return getTokenizer(tokenRegex, Token.class, DocumentAnnotation.class);
    }

    /**
     * Creates description of tokenizer for the specified parameters.
     *
     * @param tokenRegex       regular expression of token.
     * @param tokenClass       annotation class used for the created tokens
     * @param windowAnnotation annotation class of the window to tokenize in
     * @return Created description of tokenizer.
     */
    public static AnalysisEngineDescription getTokenizer(final String tokenRegex, final Class<? extends Annotation> tokenClass,
                                                         final Class<? extends Annotation> windowAnnotation)
            throws ResourceInitializationException {

        // The window type bounds where tokens are made, so a narrower annotation limits
        // tokenization to its spans.
        return AnalysisEngineFactory.createEngineDescription(TokenAnnotator.class,
                                       "tokenTypeName", tokenClass.getName(),
                                       "windowTypeName", windowAnnotation.getName(),
                                       "tokenizerName", RegexTokenizer.class.getName(),
                                       "regexPattern", tokenRegex
                                      );
    }
}
