/*
 * Tags person-name parts by dictionary lookup. initialize loads five word lists from the
 * classpath, uppercased, into sets. process splits the text on punctuation and whitespace, tracks
 * each piece's character offset, and adds a mention of type personFirstName, personLastName or
 * personTitle for each piece that passes the matching check. A piece that passes several checks
 * gets one mention per check. Each check needs an initial character equal to its uppercase form, a
 * minimum length, membership in its list, and absence from the stopword and common-English lists.
 */
package com.dorsadex.nlp.uima.ner;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ne.type.NamedEntityMention;

@Deprecated
public class PersonNameNerAnnotator extends JCasAnnotator_ImplBase {
    public static final String MENTION_TYPE = "person";

    /**
     * All five sets hold uppercased entries, and the checks uppercase the word before lookup, so
     * matching ignores case.
     */
    private HashSet<String> firstNames;
    private HashSet<String> lastNames;
    private HashSet<String> stopwords;
    private HashSet<String> enCommonWords;
    private HashSet<String> nameTitles;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        try {
            InputStream firstNameStream = PersonNameNerAnnotator.class.getClassLoader().getResourceAsStream("dictionary/personFirstname.txt");
            List<String> firstNameBuffer = IOUtils.readLines(firstNameStream);
            firstNames = new HashSet<>(firstNameBuffer.stream().map(String::toUpperCase).collect(Collectors.toList()));

            InputStream lastNameStream = PersonNameNerAnnotator.class.getClassLoader().getResourceAsStream("dictionary/personSurname.txt");
            List<String> lastNameBuffer = IOUtils.readLines(lastNameStream);
            lastNames = new HashSet<>(lastNameBuffer.stream().map(String::toUpperCase).collect(Collectors.toList()));

            InputStream stopWordStream = PersonNameNerAnnotator.class.getClassLoader().getResourceAsStream("dictionary/stop_word_dictionary.txt");
            List<String> stopWordBuffer = IOUtils.readLines(stopWordStream);
            stopwords = new HashSet<>(stopWordBuffer.stream().map(String::toUpperCase).collect(Collectors.toList()));

            InputStream commonEnWordStream = PersonNameNerAnnotator.class.getClassLoader().getResourceAsStream("dictionary/CommonEnglishWord.txt");
            List<String> commonEnWordBuffer = IOUtils.readLines(commonEnWordStream);
            enCommonWords = new HashSet<>(commonEnWordBuffer.stream().map(String::toUpperCase).collect(Collectors.toList()));

            InputStream personNameTitleStream = PersonNameNerAnnotator.class.getClassLoader().getResourceAsStream("dictionary/personNameTitle.txt");
            List<String> personNameTitleBuffer = IOUtils.readLines(personNameTitleStream);
            nameTitles = new HashSet<>(personNameTitleBuffer.stream().map(String::toUpperCase).collect(Collectors.toList()));
        } catch (IOException e) {
            // A read failure on any dictionary fails engine initialization instead of leaving a
            // set null.
            throw new ResourceInitializationException(e);
        }
    }

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(PersonNameNerAnnotator.class);
    }

    @Override
    public void process(JCas cas) throws AnalysisEngineProcessException {
        String text = cas.getDocumentText();
        RangeSet<Integer> mentionRanges = TreeRangeSet.create();
        int i = 0;
        // Each delimiter is a single character, so the offset advances by the word's length plus
        // one. For "Dr. John" the pieces are "Dr" (0 to 2), "" (3 to 3) and "John" (4 to 8).
        for (String word : text.split("[.,|\\s()\\[\\]{}]")) {
            int start = i;
            i += word.length();
            // end is the exclusive offset of the word, and the post-increment then steps over the
            // delimiter that followed it.
            int end = i++;
            // First Name
            if (isFirstName(word)) {
                Range<Integer> wordRange = Range.closed(start, end);
                if (mentionRanges.subRangeSet(wordRange).isEmpty()) {
                    NamedEntityMention annotation = new NamedEntityMention(cas);
                    annotation.setBegin(start);
                    annotation.setEnd(end);
                    annotation.setMentionType("personFirstName");
                    annotation.addToIndexes();
                }
            }
            // Last Name
            if (isLastName(word)) {
                Range<Integer> wordRange = Range.closed(start, end);
                if (mentionRanges.subRangeSet(wordRange).isEmpty()) {
                    NamedEntityMention annotation = new NamedEntityMention(cas);
                    annotation.setBegin(start);
                    annotation.setEnd(end);
                    annotation.setMentionType("personLastName");
                    annotation.addToIndexes();
                }
            }
            // Name Title
            if (isNameTitle(word)) {
                Range<Integer> wordRange = Range.closed(start, end);
                if (mentionRanges.subRangeSet(wordRange).isEmpty()) {
                    NamedEntityMention annotation = new NamedEntityMention(cas);
                    annotation.setBegin(start);
                    annotation.setEnd(end);
                    annotation.setMentionType("personTitle");
                    annotation.addToIndexes();
                }
            }
        }
    }

    private boolean isFirstName(String word) {
        if(word == null || word.isEmpty())
            return false;

        word = word.replaceAll("[,]","");
        // A lowercase initial such as "john" fails this test, while an initial digit or symbol
        // passes because its uppercase form is itself; names need at least 3 characters.
        if (word.charAt(0) != Character.toUpperCase(word.charAt(0)) ||
                word.length() < 3) {
            return false;
        }
        word = word.toUpperCase();
        // A listed first name is still rejected if it also appears among stopwords or common
        // English words.
        return firstNames.contains(word) && !stopwords.contains(word) && !enCommonWords.contains(word);
    }

    private boolean isLastName(String word) {
        if(word == null || word.isEmpty())
            return false;

        // skip the words started with a lower case letter or too short
        word = word.replaceAll("[,]","");
        // Surnames need at least 4 characters, so a listed three-letter surname is rejected.
        if (word.charAt(0) != Character.toUpperCase(word.charAt(0)) ||
                word.length() < 4) {
            return false;
        }
        word = word.toUpperCase();
        return lastNames.contains(word) && !stopwords.contains(word) && !enCommonWords.contains(word);
    }

    private boolean isNameTitle(String word) {
        if(word == null || word.isEmpty())
            return false;

        // skip the words started with a lower case letter or too short
        word = word.replaceAll("[.]","");
        // Length is measured after periods are removed, so "Dr" counts as 2 characters and passes.
        if (word.charAt(0) != Character.toUpperCase(word.charAt(0)) ||
                word.length() < 2) {
            return false;
        }
        word = word.toUpperCase();
        return nameTitles.contains(word) && !stopwords.contains(word) && !enCommonWords.contains(word);
    }
}
