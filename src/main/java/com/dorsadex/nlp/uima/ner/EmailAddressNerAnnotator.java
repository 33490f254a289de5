/*
 * Splits the document text on single separator characters and tracks each token's character
 * offsets. Tokens shaped like an email address become NamedEntityMentions of type "email", with no
 * score set.
 */
package com.dorsadex.nlp.uima.ner;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Finds entities of 'email' type and annotates them as {@link NamedEntityMention NamedEntityMentions}
 *
 * @deprecated This annotator is no longer supported
 */
@Deprecated
public class EmailAddressNerAnnotator
        extends JCasAnnotator_ImplBase {

    public static final String MENTION_TYPE = "email";

    @Override
    public void initialize(UimaContext aContext) throws ResourceInitializationException {
        super.initialize(aContext);
    }

    /**
     * Gets the DocumentAnnotatorDescriptor.
     *
     * @return The DocumentAnnotatorDescriptor.
     * @throws ResourceInitializationException the resource initialization exception
     */
    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(EmailAddressNerAnnotator.class);
    }

    @Override
    public void process(JCas aJCas) throws AnalysisEngineProcessException {
        String documentText = aJCas.getDocumentText();
        int position = 0;

        RangeSet<Integer> processedRanges = TreeRangeSet.create();
        for (String token : documentText.split("[,|\\s()\\[\\]{}<>]")) {
            int start = position;
            int end = position + token.length();
            position = end + 1;

            if (isEmailAddress(token)) {
                Range<Integer> processedRangeCandidate = Range.closed(start, end);
                if (!processedRanges.subRangeSet(processedRangeCandidate).isEmpty()) {
                    // overlap
                } else {
                    NamedEntityMention mention = new NamedEntityMention(aJCas);
                    mention.setBegin(start);
                    mention.setEnd(end);
                    mention.setMentionType(MENTION_TYPE);
                    mention.addToIndexes();
                }
            }
        }
    }

    private static boolean isEmailAddress(String token) {
        return token != null && !token.isEmpty() &&
                token.matches("^.+@.*\\..+$");
    }
}
