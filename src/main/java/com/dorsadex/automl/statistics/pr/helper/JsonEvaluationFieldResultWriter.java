/*
 * Serializes a list of EvaluationFieldResult objects to a JSON array string with Gson, which omits
 * null fields by default.
 */
package com.dorsadex.automl.statistics.pr.helper;

import com.google.gson.Gson;
import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;

import java.util.List;

public class JsonEvaluationFieldResultWriter {

  public String write(List<EvaluationFieldResult> fieldResults) {
    Gson gson = new Gson();
    return gson.toJson(fieldResults);
  }
}
