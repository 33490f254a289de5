/*
 * Builds a UIMA engine description for the OpenNLP tokenizer, loading the per-language token model
 * from the classpath and using ClearTK Sentence and Token types.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.tokenizer;

import opennlp.uima.tokenize.Tokenizer;
import opennlp.uima.util.UimaUtil;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.ExternalResourceFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.token.type.Sentence;
import org.cleartk.token.type.Token;

public class OpennlpTokenizer {

  public static AnalysisEngineDescription getDescription(final String languageCode) throws ResourceInitializationException {
    // For example, languageCode "en" gives "opennlp/models/en-token.bin", which
    // ClassPathTokenizerModelResourceImpl resolves on the classpath.
    final String tokenModelFileName = String.format("opennlp/models/%s-token.bin", languageCode);
    // The tokenizer works inside ClearTK Sentence annotations, so a sentence detector must run
    // earlier in the pipeline.
    return AnalysisEngineFactory.createEngineDescription(
        Tokenizer.class,
        UimaUtil.MODEL_PARAMETER, ExternalResourceFactory.createExternalResourceDescription(ClassPathTokenizerModelResourceImpl.class, tokenModelFileName),
        UimaUtil.SENTENCE_TYPE_PARAMETER, Sentence.class.getName(),
        "opennlp.uima.TokenType", Token.class.getName()
    );
  }

}
