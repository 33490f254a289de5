package com.dorsadex.automl.ml.bridge.python.classifier;

/**
 * Service constants for generic-python classifier implementations.
 */
public class GenericPythonConstants {

  public static final String SERIALIZE_MODEL_NAME_PARAMETER_NAME = "modelName";

  /**
   * Private so that this constants holder is never instantiated.
   */
  private GenericPythonConstants() {
    // Hidden constructor.
  }
}
