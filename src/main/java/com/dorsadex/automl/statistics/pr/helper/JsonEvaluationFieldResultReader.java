/*
 * Parses a JSON array into a list of EvaluationFieldResult objects using Gson.
 */
package com.dorsadex.automl.statistics.pr.helper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JsonEvaluationFieldResultReader {

  /**
   * The anonymous TypeToken subclass keeps the generic element type, so Gson builds
   * EvaluationFieldResult objects instead of plain maps.
   */
  private Type listType = new TypeToken<ArrayList<EvaluationFieldResult>>() {}.getType();

  public List<EvaluationFieldResult> read(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, listType);
  }
}
