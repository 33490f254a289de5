/*
 * Unchecked exception with only the default constructor, so it carries no message or cause.
 */
package com.dorsadex.ml.statistics.exception;

public class DuplicateExecutionAndGroupPair extends RuntimeException {
}
