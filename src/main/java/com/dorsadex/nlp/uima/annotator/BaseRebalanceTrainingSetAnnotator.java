/*
 * Rebalances a training file in the model directory; subclasses name the file and supply the
 * balancer. On every process call it reads an optional JSON resample configuration, keeps a copy
 * of the current file beside it, then has the balancer rewrite the file in place. The CAS content
 * is never read, so the CAS only triggers the work.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.nlp.uima.api.balancing.BaseBalancer;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.jcas.JCas;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public abstract class BaseRebalanceTrainingSetAnnotator extends JCasAnnotator_ImplBase {

  private static final Logger logger = LoggerFactory.getLogger(BaseRebalanceTrainingSetAnnotator.class);

  public static final String PARAM_MODEL_DIR = "modelDir";

  @ConfigurationParameter(name = PARAM_MODEL_DIR)
  private String modelDir;

  public static final String PARAM_RESAMPLE_CONFIG = "resampleConfig";

  @ConfigurationParameter(name = PARAM_RESAMPLE_CONFIG, mandatory = false, defaultValue = "null")
  private String rebalanceConfigJson;

  @Override
  public void process(JCas aJCas) throws AnalysisEngineProcessException {
    logger.info("Start rebalancing training set.");
    long startTime = System.currentTimeMillis();
    try {
      ResampleConfiguration config = JsonSerializationUtil
          .readObjectFromString(rebalanceConfigJson);
      // When the JSON reader yields null, a default ResampleConfiguration is passed instead, so
      // createBalancer never receives null from here.
      BaseBalancer balancer = createBalancer(config != null ? config : new ResampleConfiguration());
      String trainingFileName = getTrainingFileName();

      // keep the original training file next to the rebalanced one
      Path trainingFilePath = Paths.get(modelDir).resolve(trainingFileName).toAbsolutePath();
      Path copy = trainingFilePath.resolveSibling(trainingFileName + "-unbalanced");
      // The copy has to come before balance, because balance reads and writes the same path.
      // REPLACE_EXISTING lets a later run overwrite the copy from an earlier one, so train.txt
      // always sits next to a single train.txt-unbalanced.
      Files.copy(trainingFilePath, copy, StandardCopyOption.REPLACE_EXISTING);

      balancer.balance(trainingFilePath.toString(), trainingFilePath.toString());
    } catch (Exception e) {
      // Any failure, including a missing training file in Files.copy, surfaces as a process
      // exception, and the finish log line is skipped.
      throw new AnalysisEngineProcessException(e);
    }
    long timeUamAnnotationAggregation = System.currentTimeMillis() - startTime;
    logger.info("Finish rebalancing: {} (ms)", timeUamAnnotationAggregation);
  }

  protected abstract BaseBalancer createBalancer(ResampleConfiguration config);

  protected abstract String getTrainingFileName();

}
