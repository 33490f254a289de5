/*
 * A string-to-string step applied to a collected key value.
 */
package com.dorsadex.nlp.uima.workflow.task.historical;

import java.util.function.Function;

public interface KeyValueNormalizer extends Function<String, String> {
}
