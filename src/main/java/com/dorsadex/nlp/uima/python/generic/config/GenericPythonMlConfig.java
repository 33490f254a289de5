/*
 * Supplies the generic Python components for a LibLinear-based ML configuration: the classify
 * annotator and processor, the JSON feature converters, and the outcome classifier builder's class
 * name. Both classify variants get the parent's normalizeScore value.
 */
package com.dorsadex.nlp.uima.python.generic.config;

import com.dorsadex.nlp.uima.liblinear.config.LibLinearMLConfig;
import com.dorsadex.nlp.uima.python.generic.ConvertJSON2GenericPythonAnnotator;
import com.dorsadex.nlp.uima.python.generic.ConvertJSON2GenericPythonProcessor;
import com.dorsadex.nlp.uima.python.generic.GenericPythonClassifyAnnotator;
import com.dorsadex.nlp.uima.python.generic.GenericPythonClassifyProcessor;
import com.dorsadex.nlp.uima.python.generic.GenericPythonOutcomeClassifierBuilder;
import com.dorsadex.vds.nlp.liblinear.ConvertJSON2LibLinearProcessor;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;

import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Configuration that keeps the LibLinear setup but plugs in the generic Python classify annotator,
 * JSON feature converters and outcome classifier builder.
 */
public class GenericPythonMlConfig extends LibLinearMLConfig {
  /**
   * Builds the annotator description from the given model path and the score-normalization
   * setting.
   */
  @Override
  public AnalysisEngineDescription getClassifyAnnotator(String modelPath) throws ResourceInitializationException {
    // normalizeScore comes from the parent configuration.
    return new GenericPythonClassifyAnnotator.Builder()
        .modelFile(modelPath)
        .normalizeScore(normalizeScore)
        .build();
  }

  /**
   * Only the preferredOutcomesOrder entry of the map is used, and the map itself must not be null.
   */
  @Override
  public AnalysisEngineDescription getFeatureConverter(String labelProbabilitiesPath, Map<String, Object> classifierParameters) throws ResourceInitializationException {

    // The preferredOutcomesOrder entry must be a String when present; a missing key passes null
    // on.
    return ConvertJSON2GenericPythonAnnotator.getDescription(labelProbabilitiesPath,
        (String) classifierParameters.get("preferredOutcomesOrder"));

  }

  /**
   * Processor counterpart of getClassifyAnnotator: it takes a classifier name instead of a model
   * path.
   */
  @Override
  public AutoMLProcessor getClassifyProcessor(String classifierName) {
    return new GenericPythonClassifyProcessor(classifierName, normalizeScore);
  }

  @Override
  public String getOutcomeClassifierBuilderClassName() {
    // Returns the builder's class name rather than an instance.
    return GenericPythonOutcomeClassifierBuilder.class.getName();
  }

  @Override
  public ConvertJSON2LibLinearProcessor getFeatureConverter(String inputFolder, String inputFile, String outputFile, String modelsDir) {
    // Declared as the LibLinear converter type, but returns the generic Python subclass, passing
    // all four arguments through unchanged.
    return new ConvertJSON2GenericPythonProcessor(inputFolder, inputFile, outputFile, modelsDir);
  }

}
