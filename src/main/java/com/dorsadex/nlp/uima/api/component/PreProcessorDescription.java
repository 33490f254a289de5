/*
 * Describes a preprocessor to run by its class name, optional string parameters for init, and the
 * pipeline types it is limited to. Only the class name is kept, not the Class object. An empty set
 * of types means the preprocessor applies to every pipeline type. Equality and hashing depend on
 * the class name alone.
 */
package com.dorsadex.nlp.uima.api.component;

import com.google.common.collect.Sets;
import com.dorsadex.nlp.uima.api.preprocessor.IParameterizedPreprocessor;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PreProcessorDescription {

  private final String preProcessorClassName;
  private final Map<String, String> params;
  private final Set<PipelineType> applicableTypes;

  //preprocessor without params for all pipeline types
  public PreProcessorDescription(Class<? extends IPreprocessor> preProcessorClass) {
    this.preProcessorClassName = preProcessorClass.getName();
    this.params = new HashMap<>();
    this.applicableTypes = new HashSet<>();
  }

  //preprocessor with params for all pipeline types
  public PreProcessorDescription(Class<? extends IParameterizedPreprocessor> preProcessorClass,
      Map<String, String> params) {
    this.preProcessorClassName = preProcessorClass.getName();
    // The caller's map itself is stored, so later changes to that map show through getParams.
    this.params = params;
    this.applicableTypes = new HashSet<>();
  }

  //preprocessor without params for specific pipeline types
  public PreProcessorDescription(Class<? extends IPreprocessor> preProcessorClass,
      PipelineType... applicableTypes) {
    this.preProcessorClassName = preProcessorClass.getName();
    this.params = new HashMap<>();
    // Passing no types gives an empty set, which isApplicable treats the same as all types.
    this.applicableTypes = Sets.newHashSet(applicableTypes);
  }

  //preprocessor with params for specific pipeline types
  public PreProcessorDescription(Class<? extends IParameterizedPreprocessor> preProcessorClass,
      Map<String, String> params, PipelineType... applicableTypes) {
    this.preProcessorClassName = preProcessorClass.getName();
    this.params = params;
    this.applicableTypes = Sets.newHashSet(applicableTypes);
  }

  public boolean isApplicable(PipelineType type) {
    boolean result = true;
    // E.g. with types {TRAINING}, PRODUCTION gives false and TRAINING gives true; with an empty
    // set every type gives true.
    if (!applicableTypes.isEmpty() && !applicableTypes.contains(type)) {
      result = false;
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PreProcessorDescription that = (PreProcessorDescription) o;

    // Params and applicable types are ignored, so two descriptions of the same class with
    // different params are equal and collapse to one entry in a set or as a map key.
    return preProcessorClassName.equals(that.preProcessorClassName);
  }

  @Override
  public int hashCode() {
    return preProcessorClassName.hashCode();
  }

  public String getPreProcessorClassName() {
    return preProcessorClassName;
  }

  public Map<String, String> getParams() {
    return params;
  }
}
