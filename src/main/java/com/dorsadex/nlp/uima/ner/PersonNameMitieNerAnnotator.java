/*
 * Runs a MITIE named-entity model over the document text and records each mention tagged PERSON as
 * a NamedEntityMention of type "personMitie". initialize loads the extractor from the configured
 * model path and caches its tag names. process tokenizes the text, maps each token index back to
 * character offsets with computeTokenSpans, and converts each person mention's token range into
 * character offsets. destroy releases the extractor when the engine is torn down.
 */
package com.dorsadex.nlp.uima.ner;

import edu.mit.ll.mitie.EntityMention;
import edu.mit.ll.mitie.EntityMentionVector;
import edu.mit.ll.mitie.NamedEntityExtractor;
import edu.mit.ll.mitie.StringVector;
import edu.mit.ll.mitie.global;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ne.type.NamedEntityMention;

public class PersonNameMitieNerAnnotator extends JCasAnnotator_ImplBase {
    public static final String PARAM_PATH_TO_MODEL = "pathToModel";
    public static final String MENTION_TYPE = "personMitie";

    private static final String PERSON_TAG = "PERSON";

    private NamedEntityExtractor nameFinder;
    /**
     * Tag names from the loaded model, indexed by the integer that mention.getTag() returns;
     * filled once in initialize and read in every process call.
     */
    private StringVector possibleTags;

    @ConfigurationParameter(name = PARAM_PATH_TO_MODEL)
    private String pathToModel;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        this.nameFinder = new NamedEntityExtractor(pathToModel);
        this.possibleTags = nameFinder.getPossibleNerTags();
    }

    public static AnalysisEngineDescription getDescription(String pathToModel) throws ResourceInitializationException {
        // The null fills the type-system argument, and the model path is passed as a name/value
        // pair that fills the pathToModel field before initialize runs.
        return AnalysisEngineFactory.createEngineDescription(PersonNameMitieNerAnnotator.class, null, PARAM_PATH_TO_MODEL, pathToModel);
    }

    @Override
    public void process(JCas cas) throws AnalysisEngineProcessException {
        String text = cas.getDocumentText();
        StringVector tokenList = global.tokenize(text);

        // The tokenizer returns plain strings, so character offsets must be recovered by searching
        // the text for each token in order.
        Map<Integer, Pair<Integer, Integer>> tokenSpans = computeTokenSpans(tokenList, text);

        EntityMentionVector mentionList = nameFinder.extractEntities(tokenList);
            /* ...for each entity mention... */
        for (int k = 0; k < mentionList.size(); ++k) {
            EntityMention mention = mentionList.get(k);
            String tag = possibleTags.get(mention.getTag());
            if (tag.equals(PERSON_TAG)) {
                int start = mention.getStart();
                // The code treats getEnd as one past the last token, so a mention over tokens 3
                // and 4 has getEnd 5 and end 4, and the span runs from token 3's start to token
                // 4's end.
                int end = mention.getEnd() - 1;
                // tokenSpans has a key for every token index from 0 to size-1, so these lookups
                // succeed when the mention's indices fall within the token list.
                int mentionStart = tokenSpans.get(start).getLeft();
                int mentionEnd = tokenSpans.get(end).getRight();

                NamedEntityMention annotation = new NamedEntityMention(cas);
                annotation.setMentionType(MENTION_TYPE);
                annotation.setBegin(mentionStart);
                annotation.setEnd(mentionEnd);
                annotation.addToIndexes();
            }
        }
    }

    @Override
    public void destroy() {
        // release the native extractor once, when the engine is torn down
        if (nameFinder != null) {
            nameFinder.delete();
        }
        super.destroy();
    }

    /**
     * Finds each token in order, starting where the previous one ended and looking first within the
     * next 50 characters, then in the rest of the text. For "Mr. Smith" with tokens "Mr." and "Smith" the spans are (0,3) and
     * (4,9), keyed by token index.
     */
    private static Map<Integer, Pair<Integer, Integer>> computeTokenSpans(StringVector tokenList, String text) {
        Map<Integer, Pair<Integer, Integer>> tokenSpans = new HashMap<>();
        int searchIndex = 0;
        for (int i = 0; i < tokenList.size(); ++i) {
            String token = tokenList.get(i);

            // The window is cut at the end of the text, so with searchIndex 10 in a 30-character
            // text it is substring(10, 30).
            String tokenSearchWindow = text.substring(searchIndex, searchIndex + 50 < text.length() ?
                    searchIndex + 50 : text.length());
            int windowIndex = tokenSearchWindow.indexOf(token);
            // If the token is not in the window, the rest of the text is searched from
            // searchIndex; if it is not there either, it is given a span of its own length
            // starting at searchIndex.
            int tokenStart = windowIndex >= 0 ? searchIndex + windowIndex : text.indexOf(token, searchIndex);
            if (tokenStart < 0) {
                tokenStart = searchIndex;
            }
            int tokenEnd = tokenStart + token.length();
            // Starting the next search after this token keeps spans in order and stops a repeated
            // word from matching an earlier occurrence.
            searchIndex = tokenEnd;
            tokenSpans.put(i, Pair.of(tokenStart, tokenEnd));
        }

        return tokenSpans;
    }
}
