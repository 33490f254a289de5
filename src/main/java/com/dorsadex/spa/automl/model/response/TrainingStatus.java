/*
 * Training state holder with one string and a chaining setter.
 */
package com.dorsadex.spa.automl.model.response;

public class TrainingStatus {

  private String state;

  public String getState() {
    return state;
  }

  public TrainingStatus setState(String state) {
    this.state = state;
    return this;
  }
}
