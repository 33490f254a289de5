/*
 * Trains and saves a document-frequency model and a token-frequency TF-IDF model from the
 * serialized instances in the features directory, and can also write a LibSVM training file. On
 * each process call the instances are loaded either as one stream or as one file each through
 * MultiFileInstanceStream. Each model is then trained only if its file is absent, with the exists
 * check and the save run inside LockUtils.acquireLockAndExecute keyed by that file's absolute
 * path. When trainModel is set, writeTrainingData transforms every instance with the
 * document-frequency extractor, so that extractor must be trained or loaded before it runs.
 */
package com.dorsadex.nlp.uima.pipeline.ontologyClassifier;

import com.dorsadex.nlp.uima.annotator.tfidf.TfIdfFEAnnotator;
import com.dorsadex.nlp.uima.fe.tfidf.TfidfExtractor;
import com.dorsadex.nlp.uima.pipeline.parallel.MultiFileInstanceStream;
import com.dorsadex.nlp.uima.util.ExecutionInLockException;
import com.dorsadex.nlp.uima.util.LockUtils;

import java.io.File;
import java.io.IOException;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.Instance;
import org.cleartk.ml.feature.transform.InstanceStream;
import org.cleartk.ml.libsvm.LibSvmStringOutcomeDataWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrainAllTfIdfModelsAnnotator extends JCasAnnotator_ImplBase {

  public static final String PARAM_FEATURES_DIR = "featuresDirectory";
  public static final String PARAM_MODEL_DIR = "modelDirectory";
  public static final String PARAM_TRAIN_MODEL = "trainModel";
  public static final String PARAM_MULTI_FILE_INSTANCES = "multiFileInstances";
  public static final String PARAM_MIN_DOC_FEATURE_FREQUENCY = "minDocFeatureFrequency";

  private static final Logger logger = LoggerFactory.getLogger(TrainAllTfIdfModelsAnnotator.class);

  @ConfigurationParameter(name = PARAM_FEATURES_DIR)
  private String featuresDirectory;

  @ConfigurationParameter(name = PARAM_MODEL_DIR, mandatory = false)
  private String modelDirectory;

  /**
   * When true, process also writes LibSVM training data once both model files have been handled.
   */
  @ConfigurationParameter(name = PARAM_TRAIN_MODEL, mandatory = false,
      defaultValue = "false")
  private boolean trainModel;

  @ConfigurationParameter(name = PARAM_MULTI_FILE_INSTANCES, mandatory = false,
      defaultValue = "false", description = "Is instances in multiple files (in featuresDirectory)")
  private boolean multiFileInstance;

  /**
   * Passed only to the document-frequency extractor; stays null with getDescription, which does
   * not set it.
   */
  @ConfigurationParameter(name = PARAM_MIN_DOC_FEATURE_FREQUENCY, mandatory = false)
  private Integer minDocFrequency;


  /**
   * Set in process, either freshly trained or loaded from the saved df model; writeTrainingData
   * reads it, and it stays set across later process calls on the same instance.
   */
  private TfidfExtractor<String, DocumentAnnotation> documentExtractor;
  /**
   * Trained with FrequencyType.TOKEN and no minimum frequency, then saved to the tf model path.
   */
  private TfidfExtractor<String, DocumentAnnotation> tokenExtractor;

  /**
   * Reads all instances as one InstanceStream and leaves minDocFeatureFrequency unset.
   */
  public static AnalysisEngineDescription getDescription(String featuresDir, String modelDir, boolean trainModel)
      throws ResourceInitializationException {
    return AnalysisEngineFactory.createEngineDescription(TrainAllTfIdfModelsAnnotator.class,
        PARAM_FEATURES_DIR, featuresDir,
        PARAM_MODEL_DIR, modelDir,
        PARAM_TRAIN_MODEL, trainModel
    );
  }

  /**
   * Sets multiFileInstances to true, so instances are read file by file, and passes a minimum
   * document frequency to the df model.
   */
  public static AnalysisEngineDescription getDescriptionForMultiFile(String featuresDir, String modelDir,
      boolean trainModel, Integer docFrequency)
      throws ResourceInitializationException {
    return AnalysisEngineFactory.createEngineDescription(TrainAllTfIdfModelsAnnotator.class,
        PARAM_FEATURES_DIR, featuresDir,
        PARAM_MODEL_DIR, modelDir,
        PARAM_TRAIN_MODEL, trainModel,
        PARAM_MULTI_FILE_INSTANCES,true,
        PARAM_MIN_DOC_FEATURE_FREQUENCY, docFrequency
    );
  }

  @Override
  public void process(JCas cas) throws AnalysisEngineProcessException {
    // The result is stored back in the field, so with no model directory configured, e.g.
    // featuresDirectory "out/features", both models and the training data go under "out/features".
    modelDirectory = modelDirectory == null ? featuresDirectory : modelDirectory;

    // The Iterable is walked up to three times below: df training, tf training and data writing;
    // MultiFileInstanceStream opens a fresh directory iterator on each iterator() call.
    Iterable<Instance<String>> instances = multiFileInstance
        ? MultiFileInstanceStream.<String>loadFromDirectory(new File(featuresDirectory))
        : InstanceStream.<String>loadFromDirectory(new File(featuresDirectory));


    try {
      File file = new File(TfIdfFEAnnotator.dfModelPath(modelDirectory));
      LockUtils.acquireLockAndExecute(file.getAbsolutePath(), () -> {
        // Training happens only when the df model file is absent, so a model saved by an earlier
        // run is kept rather than retrained.
        if (!file.exists()) {
          documentExtractor = new TfidfExtractor<>("df", null, TfidfExtractor.FrequencyType.DOCUMENT,
              minDocFrequency
          );
          documentExtractor.train(instances);
          try {
            documentExtractor.save(file.toURI());
          } catch (IOException e) {
            // The IOException is rethrown wrapped; the outer catch turns every exception from
            // these blocks into an AnalysisEngineProcessException.
            throw new ExecutionInLockException(e);
          }
        } else {
          logger.info("Skip training  {} - file already exists", file.getAbsolutePath());
          // The null check keeps an extractor already trained or loaded by an earlier process call
          // on this instance; without trainModel nothing is loaded, because only writeTrainingData
          // needs it.
          if (trainModel && documentExtractor == null) {
            // The training data is transformed with the saved model, the one classification loads.
            documentExtractor = new TfidfExtractor<>("df", null, TfidfExtractor.FrequencyType.DOCUMENT,
                minDocFrequency
            );
            try {
              documentExtractor.load(file.toURI());
            } catch (IOException e) {
              throw new ExecutionInLockException(e);
            }
          }
        }
      });

      // Same check-then-train-and-save pattern as the df block, for the token-frequency model.
      File tfFile = new File(TfIdfFEAnnotator.tfModelPath(modelDirectory));
      LockUtils.acquireLockAndExecute(tfFile.getAbsolutePath(), () -> {
        if (!tfFile.exists()) {
          tokenExtractor = new TfidfExtractor<>("tf", null, TfidfExtractor.FrequencyType.TOKEN);
          tokenExtractor.train(instances);
          try {
            tokenExtractor.save(tfFile.toURI());
          } catch (IOException e) {
            throw new ExecutionInLockException(e);
          }
        } else {
          getLogger().info("Skip training " + tfFile.getAbsolutePath() + " - file already exists");
        }
      });


      // Runs only after both lock blocks return; on this path documentExtractor was either just
      // trained or loaded from the existing df file.
      if (trainModel) {
        writeTrainingData(instances);
      }
    } catch (Exception e) {
      throw new AnalysisEngineProcessException(e);
    }
  }


  /**
   * Repeats the tf step of process: trains and saves only when the tf model file is absent.
   */
  private void trainTfModel(Iterable<Instance<String>> instances) throws Exception {
    File file = new File(TfIdfFEAnnotator.tfModelPath(modelDirectory));
    LockUtils.acquireLockAndExecute(file.getAbsolutePath(), () -> {
      if (!file.exists()) {
        tokenExtractor = new TfidfExtractor<>("tf", null, TfidfExtractor.FrequencyType.TOKEN);
        tokenExtractor.train(instances);
        try {
          tokenExtractor.save(file.toURI());
        } catch (IOException e) {
          throw new ExecutionInLockException(e);
        }
      } else {
        getLogger().info("Skip training " + file.getAbsolutePath() + " - file already exists");
      }
    });
  }

  /**
   * Repeats the df step of process without the load branch, so it leaves documentExtractor unset
   * when the file already exists.
   */
  private void trainDfModel(Iterable<Instance<String>> instances) throws Exception {
    File file = new File(TfIdfFEAnnotator.dfModelPath(modelDirectory));
    LockUtils.acquireLockAndExecute(file.getAbsolutePath(), () -> {
      if (!file.exists()) {
        documentExtractor = new TfidfExtractor<>("df", null, TfidfExtractor.FrequencyType.DOCUMENT,
            minDocFrequency
        );
        documentExtractor.train(instances);
        try {
          documentExtractor.save(file.toURI());
        } catch (IOException e) {
          throw new ExecutionInLockException(e);
        }
      } else {
        logger.info("Skip training  {} - file already exists", file.getAbsolutePath());
      }
    });
  }

  private void writeTrainingData(Iterable<Instance<String>> instances) {
    logger.info("Transforming model training data...");
    try {
      // Writes into modelDirectory, the same folder that holds the df and tf models.
      LibSvmStringOutcomeDataWriter dataWriter = new LibSvmStringOutcomeDataWriter(new File(modelDirectory));
      for (Instance<String> instance : instances) {
        // Each instance goes through the document-frequency extractor; the tf extractor is not
        // applied here.
        dataWriter.write(documentExtractor.transform(instance));
      }
      dataWriter.finish();
    } catch (IOException | CleartkProcessingException e) {
      logger.warn("Error during transformation.", e);
    }
    logger.info("Finished data transformation.");
  }
}
