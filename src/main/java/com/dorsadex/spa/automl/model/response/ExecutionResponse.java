/*
 * Response holding one result string, with a chaining setter.
 */
package com.dorsadex.spa.automl.model.response;

public class ExecutionResponse {

  private String result;

  public String getResult() {
    return result;
  }

  public ExecutionResponse setResult(String result) {
    this.result = result;
    return this;
  }
}
