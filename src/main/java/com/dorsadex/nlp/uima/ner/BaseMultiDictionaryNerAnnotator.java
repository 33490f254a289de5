/*
 * Lets a subclass collect keywords from several dictionaries: loadKeywords calls loadDictionaries,
 * which is expected to fill keyWords, and returns that set; no single file is named, so the file
 * name is null.
 */
package com.dorsadex.nlp.uima.ner;

import java.util.HashSet;
import java.util.Set;

import org.apache.uima.resource.ResourceInitializationException;

public abstract class BaseMultiDictionaryNerAnnotator extends AhoCorasickDictionaryNerAnnotator {
    protected Set<String> keyWords = new HashSet<>();

    @Override
    protected Set<String> loadKeywords() throws ResourceInitializationException {
        this.loadDictionaries();

        return this.keyWords;
    }

    @Override
    protected String getDictionaryFileName() {
        return null;
    }

    protected abstract void loadDictionaries();
}
