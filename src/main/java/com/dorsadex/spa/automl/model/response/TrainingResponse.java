/*
 * Response holding one message string, with a chaining setter.
 */
package com.dorsadex.spa.automl.model.response;

public class TrainingResponse {

  private String message;

  public String getMessage() {
    return message;
  }

  public TrainingResponse setMessage(String message) {
    this.message = message;
    return this;
  }
}
