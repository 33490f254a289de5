/*
 * Lets a component receive the shared multi-dictionary provider through a setter.
 */
package com.dorsadex.nlp.uima.external.resources;

public interface MultiDictionaryAware {
    void setDictionary(MultiDictionaryProvider dictionary);
}
