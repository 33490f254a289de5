/*
 * Finds person names with an OpenNLP model loaded from the classpath, working over Token
 * annotations that must already be in the CAS. Each name span the model returns becomes a
 * NamedEntityMention of type "personOpenNlp" running from the first token's begin to the last
 * token's end. With no tokens in the CAS, the model receives an empty array.
 */
package com.dorsadex.nlp.uima.ner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.util.Span;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ne.type.NamedEntityMention;
import org.cleartk.token.type.Token;

public class PersonNameOpenNlpNerAnnotator extends JCasAnnotator_ImplBase {
    public static final String MENTION_TYPE = "personOpenNlp";

    /**
     * Built once in initialize and reused for every document this engine instance processes.
     */
    private NameFinderME nameFinder;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        try {
            InputStream modelStream = PersonNameOpenNlpNerAnnotator.class.getClassLoader().
                    getResourceAsStream("opennlp/en-ner-person.bin");
            TokenNameFinderModel model = new TokenNameFinderModel(modelStream);
            nameFinder = new NameFinderME(model);
        } catch (Exception e) {
            // Any failure while reading or building the model fails engine initialization.
            throw new ResourceInitializationException(e);
        }
    }

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(PersonNameOpenNlpNerAnnotator.class);
    }

    @Override
    public void process(JCas cas) throws AnalysisEngineProcessException {
        List<Token> wordList = new ArrayList<>(JCasUtil.select(cas, Token.class));
        String[] tokens = wordList.stream().map(Token::getCoveredText).toArray(String[]::new);
        // Span indices refer to positions in tokens, which follows wordList's order, so they index
        // wordList directly.
        Span[] spans = nameFinder.find(tokens);

        for(Span span: spans) {
            // Both span end and subList end are exclusive: a span (2, 4) covers tokens 2 and 3,
            // taking begin from token 2 and end from token 3.
            List<Token> namedTokenList = wordList.subList(span.getStart(), span.getEnd());

            int begin = namedTokenList.get(0).getBegin();
            int end = namedTokenList.get(namedTokenList.size() - 1).getEnd();
            addPersonMention(cas, begin, end);
        }
    }

    private static void addPersonMention(JCas cas, int begin, int end) {
        NamedEntityMention annotation = new NamedEntityMention(cas);
        annotation.setBegin(begin);
        annotation.setEnd(end);
        annotation.setMentionType(MENTION_TYPE);
        annotation.addToIndexes();
    }
}
