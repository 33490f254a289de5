/*
 * Turns one serialized line and its document id into an optional value of type T.
 */
package com.dorsadex.nlp.uima.api.writer;

import java.util.Optional;

public interface UnifiedInstanceConverter<T> {

    Optional<T> convert(String line, String documentId);
}
