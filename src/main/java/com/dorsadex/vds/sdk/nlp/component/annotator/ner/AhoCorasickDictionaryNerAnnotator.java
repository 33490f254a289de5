/*
 * Builds an Aho-Corasick trie from a dictionary once and reports each keyword found in the
 * document text as an ElementDTO with the original offsets. Both keywords and text pass through
 * preprocessText, which turns ASCII punctuation into spaces without changing length, so
 * whitespace-separated whole-word matching also works next to punctuation. initialize runs on init
 * or, when the transient trie is missing, on the first findNERs call.
 */
package com.dorsadex.vds.sdk.nlp.component.annotator.ner;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.component.dictionary.DictionaryProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.ahocorasick.trie.Emit;
import org.ahocorasick.trie.Trie;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Finds the keywords of a dictionary in the document text with an Aho-Corasick trie. Keywords match
 * whole words only; punctuation counts as a word separator on both sides.
 */
public class AhoCorasickDictionaryNerAnnotator extends BaseNerAnnotator {

    private final DictionaryProvider<String> dictionaryProvider;
    /**
     * Must be set before initialize, since it decides how the trie is built.
     */
    private boolean caseSensitive = true;
    private transient Trie trie;

    public AhoCorasickDictionaryNerAnnotator(String mentionType, DictionaryProvider<String> dictionaryProvider) {
        super(mentionType);
        this.dictionaryProvider = dictionaryProvider;
    }

    public AhoCorasickDictionaryNerAnnotator setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
        return this;
    }

    /**
     * Loads the dictionary and builds the trie.
     */
    @OnInit
    public void initialize() {
        Collection<String> keywords = dictionaryProvider.getDictionary();
        // A null or empty dictionary throws; one holding only blank keywords passes this check but
        // leaves the trie with nothing to find.
        if (CollectionUtils.isEmpty(keywords)) {
            throw new SdkException(String.format("Empty keywords for mention type %s", mentionType));
        }
        Trie.TrieBuilder builder = Trie.builder()
                .ignoreOverlaps()
                .onlyWholeWordsWhiteSpaceSeparated();
        if (!caseSensitive) {
            builder.ignoreCase();
        }
        // Keywords are trimmed and preprocessed like the text, and lowercased when case is
        // ignored. They are collected into a set, so duplicates such as "Paris" and " Paris "
        // become one.
        builder.addKeywords(keywords.stream()
                .filter(StringUtils::isNotBlank)
                .map(keyword -> preprocessText(keyword.trim()))
                .map(keyword -> caseSensitive ? keyword : keyword.toLowerCase())
                .collect(Collectors.toSet()));
        trie = builder.build();
    }

    @Override
    protected List<ElementDTO> findNERs(Document document) {
        if (trie == null) {
            initialize();
        }
        List<ElementDTO> found = new ArrayList<>();
        String text = document.getText();
        if (StringUtils.isBlank(text)) {
            return found;
        }
        // Text "(Paris)" becomes " Paris ", and the emit spans 1..5 inclusive. The element is
        // "Paris" over [1,6), taken from the original text, so its case is kept.
        for (Emit emit : trie.parseText(preprocessText(text))) {
            // emit end is inclusive; offsets are those of the original text
            found.add(new ElementDTO(text.substring(emit.getStart(), emit.getEnd() + 1), emit.getStart(), emit.getEnd() + 1));
        }
        return found;
    }

    /**
     * Replaces each punctuation character with a space, keeping offsets, so that keywords next to
     * punctuation are whole words.
     */
    protected String preprocessText(String text) {
        return text.replaceAll("\\p{Punct}", " ");
    }
}
