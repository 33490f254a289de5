/*
 * Contract for a serializable source of dictionary entries.
 */
package com.dorsadex.vds.sdk.nlp.component.dictionary;

import java.io.Serializable;
import java.util.Collection;

/**
 * Provides the entries of a dictionary.
 *
 * @param <T> entry type
 */
public interface DictionaryProvider<T> extends Serializable {

    Collection<T> getDictionary();
}
