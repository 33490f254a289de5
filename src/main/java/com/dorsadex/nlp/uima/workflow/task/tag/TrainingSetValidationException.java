/*
 * Unchecked exception signalling that a training set failed validation.
 */
package com.dorsadex.nlp.uima.workflow.task.tag;

public class TrainingSetValidationException extends RuntimeException {
	public TrainingSetValidationException(String message) {
		super(message);
	}
}
