/*
 * Marks person names as NamedEntityMention annotations of type "person", using two passes over the
 * CAS's Token annotations. An OpenNLP name finder first proposes spans over the token texts, each
 * span becomes a mention, and the token indexes it covered are recorded in a range set. A
 * dictionary pass then walks the tokens, skips covered ones, and merges each run of consecutive
 * qualifying tokens into one further mention. The model and all five word lists are loaded from
 * the classpath once in initialize.
 */
package com.dorsadex.nlp.uima.ner;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.util.Span;

import org.apache.commons.io.IOUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ne.type.NamedEntityMention;
import org.cleartk.token.type.Token;

public class PersonNameDictAndOpenNlpNerAnnotator extends JCasAnnotator_ImplBase {

    public static final String MENTION_TYPE = "person";

    /**
     * All five lists hold upper-cased entries, matching the upper-casing that isPersonName applies
     * before each lookup.
     */
    private Set<String> firstNames;
    private Set<String> lastNames;
    private Set<String> nameTitles;
    private Set<String> stopWords;
    private Set<String> enCommonWords;

    /**
     * Created in initialize and reused across process calls.
     */
    private NameFinderME nameFinder;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        try {
            // Load OpenNLP 'Person' Name Finder
            final TokenNameFinderModel nameFinderModel = new TokenNameFinderModel(
                    openResource("opennlp/en-ner-person.bin"));
            nameFinder = new NameFinderME(nameFinderModel);

            // Load Dictionaries
            firstNames = loadDictionary("dictionary/personFirstname.txt");
            lastNames = loadDictionary("dictionary/personSurname.txt");
            stopWords = loadDictionary("dictionary/stop_word_dictionary.txt");
            enCommonWords = loadDictionary("dictionary/CommonEnglishWord.txt");
            nameTitles = loadDictionary("dictionary/personNameTitle.txt");
        } catch (IOException e) {
            // Any read failure while loading the model or a list aborts initialization.
            throw new ResourceInitializationException(e);
        }
    }

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(PersonNameDictAndOpenNlpNerAnnotator.class);
    }

    @Override
    public void process(JCas cas) throws AnalysisEngineProcessException {
        // Copied into a list so that the token-index spans from OpenNLP can be mapped back to
        // Token annotations by position.
        final List<Token> tokens = new ArrayList<>(JCasUtil.select(cas, Token.class));
        final String[] tokenTexts = tokens.stream().map(Annotation::getCoveredText).toArray(String[]::new);

        // OpenNLP spans are token indexes into tokenTexts, with the start inclusive and the end
        // exclusive.
        final Span[] spans = nameFinder.find(tokenTexts);

        // Collect token indexes covered by OpenNLP mentions
        final RangeSet<Integer> coveredTokens = TreeRangeSet.create();
        for (Span span: spans) {
            // Create Person Mention
            final int startIndex = span.getStart();
            final int endIndex = span.getEnd();
            final List<Token> entityTokenSpan = tokens.subList(startIndex, endIndex);
            Token first = entityTokenSpan.get(0);
            Token last = entityTokenSpan.get(entityTokenSpan.size() - 1);
            // The mention runs from the first token's begin to the last token's end, so whitespace
            // between its tokens falls inside it.
            createPersonMention(cas, first.getBegin(), last.getEnd());

            // Mark Tokens as Covered
            coveredTokens.add(Range.closedOpen(startIndex, endIndex));
        }

        // Find Multi-Word Person Names
        boolean isPersonNameSegement = false;
        int startOffset = 0;
        int endOffset = 0;
        int tokenIndex = 0;
        for (Token token: tokens) {
            final String tokenText = token.getCoveredText();

            // A covered token ends the current run just as a non-name token does; for "Dr John
            // Smith said" with nothing covered, and with DR, JOHN and SMITH listed, the three
            // tokens form one mention that ends at Smith's end offset.
            if ( (! coveredTokens.contains(tokenIndex)) && isPersonName(tokenText) ) {
                if (! isPersonNameSegement) {
                    // Start New Person Entity
                    isPersonNameSegement = true;
                    startOffset = token.getBegin();
                    endOffset = token.getEnd();
                } else {
                    // Update Person Entity End Offset
                    endOffset = token.getEnd();
                }
            } else if (isPersonNameSegement) {
                // End Person Entity
                isPersonNameSegement = false;
                createPersonMention(cas, startOffset, endOffset);
            }

            // Update Token Index
            tokenIndex++;
        }

        // Close a Person Entity that runs up to the last token
        if (isPersonNameSegement) {
            createPersonMention(cas, startOffset, endOffset);
        }
    }

    private static void createPersonMention(JCas cas, int startIndex, int endIndex) {
        final NamedEntityMention personMention = new NamedEntityMention(cas);
        personMention.setBegin(startIndex);
        personMention.setEnd(endIndex);
        personMention.setMentionType(MENTION_TYPE);
        personMention.addToIndexes();
    }

    private boolean isPersonName(String word) {
        if (word == null || word.isEmpty())
            return false;

        // Clean Word
        word = word.replaceAll("[,.]", "");
        if (word.isEmpty())
            return false;

        // This test passes for an upper-case first letter and also for a character that
        // upper-casing leaves unchanged, such as a digit; a token starting with a lower-case
        // letter never passes.
        if ( word.charAt(0) == Character.toUpperCase(word.charAt(0)) ) {
            // Dictionaries are stored in upper case
            word = word.toUpperCase();

            // Either exclusion list vetoes a dictionary hit, so a word listed both as a surname
            // and as a common English word is not treated as a name.
            if ( (firstNames.contains(word) || nameTitles.contains(word) ||
                    lastNames.contains(word)) && ! (stopWords.contains(word) || enCommonWords.contains(word)) ) {
                return true;
            }
        }

        return false;
    }

    private static InputStream openResource(String fname) {
        // The path is resolved from the classpath root, and the class loader returns null when
        // nothing is found there.
        return PersonNameDictAndOpenNlpNerAnnotator.class.getClassLoader().getResourceAsStream(fname);
    }

    private Set<String> loadDictionary(String fname) throws IOException {
        final InputStream in = openResource(fname);
        // Each line becomes one upper-cased entry without trimming, and duplicates collapse in the
        // set; readLines without a charset uses the platform default encoding.
        return IOUtils.readLines(in).stream().map(String::toUpperCase).collect(Collectors.toSet());
    }
}
