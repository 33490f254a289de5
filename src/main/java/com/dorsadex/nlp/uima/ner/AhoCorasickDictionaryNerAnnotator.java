/*
 * Finds phrases from a word list, named by each subclass, as whole words in the text and reports
 * each hit with its span. initialize loads the list from a configured folder, or else from the
 * classpath, and fails when nothing was read. It then builds an Aho-Corasick trie. findNERs runs
 * that trie over punctuation-normalized text and converts positions through a SmartReplacer.
 */
package com.dorsadex.nlp.uima.ner;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.ahocorasick.trie.Emit;
import org.ahocorasick.trie.Trie;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.resource.ResourceInitializationException;

import utils.text.SmartReplacer;

public abstract class AhoCorasickDictionaryNerAnnotator extends BaseNerAnnotator {

    public static final String PARAM_DICTIONARY_FOLDER_PATH = "dictionaryFolderPath";
    /**
     * Optional folder holding the dictionary file; when unset, the file is read from
     * '/dictionary/' on the classpath.
     */
    @ConfigurationParameter(name = PARAM_DICTIONARY_FOLDER_PATH, mandatory = false)
    protected String dictionaryFolderPath;

    public static final String PARAM_CASE_SENSITIVE = "caseSensitive";
    /**
     * When false (the default), keywords are lowercased and matched ignoring case.
     */
    @ConfigurationParameter(name = PARAM_CASE_SENSITIVE, mandatory = false, defaultValue = "false")
    protected boolean isCaseSensitive;

    private Trie trie;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        // A missing or unreadable file makes loadDictionary return an empty set, which surfaces
        // here as the 'Empty keywords' failure. A bad path therefore stops initialization instead
        // of producing an annotator that finds nothing.
        Collection<String> keywords = loadKeywords();
        if (CollectionUtils.isEmpty(keywords)) {
            throw new ResourceInitializationException(new IllegalStateException("Empty keywords"));
        }

        buildTrie(keywords);
    }

    protected Collection<String> loadKeywords() throws ResourceInitializationException {
        if (StringUtils.isBlank(getDictionaryFileName())) {
            throw new ResourceInitializationException(new IllegalStateException("Empty dictionaryFileName"));
        }
        return loadDictionary();
    }

    @Override
    public List<NER> findNERs(String text) {
        List<NER> ners = new ArrayList<>();
        if (StringUtils.isNotBlank(text)) {
            // The replacer rewrites the text through preprocessText; its offset methods convert
            // positions in the rewritten text back to the caller's text.
            SmartReplacer replacer = new SmartReplacer(text);
            preprocessText(replacer);
            text = replacer.getText();
            Collection<Emit> results = trie.parseText(text);
            results.forEach(r -> {
                // The reported text is the dictionary keyword (lowercased when matching ignores
                // case), not the span from the input. The trie's end index is inclusive, hence the
                // + 1 to give an exclusive end.
                NER ner = new NER(
                        r.getKeyword(),
                        replacer.getOffsetStart(r.getStart()),
                        replacer.getOffsetEnd(r.getEnd()) + 1
                );
                ners.add(ner);
            });
        }
        return ners;
    }

    protected void buildTrie(Collection<String> keywords) {
        Trie.TrieBuilder builder = Trie.builder();
        builder.ignoreOverlaps();
        builder.onlyWholeWordsWhiteSpaceSeparated();
        if (!isCaseSensitive) {
            builder.ignoreCase();
            // Lowercasing into a set merges entries that differ only by case.
            builder.addKeywords(keywords.stream().map(String::toLowerCase).collect(Collectors.toSet()));
        } else {
            builder.addKeywords(keywords);
        }
        trie = builder.build();
    }

    protected void preprocessText(SmartReplacer replacer) {
        replacer.replaceAll("[\\s\\p{Punct}]+", " ");
    }

    protected Collection<String> loadDictionary() {
        if (dictionaryFolderPath != null) {
            File dictionaryFile = new File(dictionaryFolderPath + "/" + getDictionaryFileName());
            try (Reader dictionaryFileReader = new InputStreamReader(new FileInputStream(dictionaryFile), getDictionaryCharset())) {
                return readDictionary(dictionaryFileReader);
            } catch (Exception e) {
                getLogger().warn("Error reading file: " + dictionaryFile.getAbsolutePath() + " for: " + getClass().getSimpleName(), e);
            }
        } else {
            // A missing resource gives a null stream, which makes the reader constructor throw;
            // the catch below turns that into a warning.
            try (Reader inReader = new InputStreamReader(getClass().getResourceAsStream("/dictionary/" + getDictionaryFileName()), getDictionaryCharset())) {
                return readDictionary(inReader);
            } catch (Exception e) {
                getLogger().warn("Error reading file" + getDictionaryFileName() + " for: " + getClass().getSimpleName(), e);
            }
        }
        // Reached only after a read failure in either branch.
        return Collections.emptySet();
    }

    protected Collection<String> readDictionary(Reader r) throws IOException {
        List<String> lines = IOUtils.readLines(r);
        // Blank lines are dropped, and collecting into a set merges duplicate lines.
        return lines.stream()
                .filter(StringUtils::isNotBlank)
                .sorted(Collections.reverseOrder())
                .collect(Collectors.toSet());
    }

    protected abstract String getDictionaryFileName();

    /**
     * Subclasses may override this to read a dictionary in another encoding.
     */
    protected Charset getDictionaryCharset() {
        return Charsets.UTF_8;
    }

}
