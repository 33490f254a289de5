/*
 * Trains, packages and reloads a Vowpal Wabbit model for the string outcome classifier. Training
 * builds a VW command line from the caller's parameters and the class count in outcome-lookup.txt.
 * It feeds each line of training-data.vw to the learner and confirms that model.vw was written,
 * retrying on failure. Packaging adds model.vw to the jar after the base content. Unpackaging
 * restores model.vw beside the extracted files, opens a test-only learner that writes raw
 * predictions to a temp file, and keeps the resulting VWClassifier. newClassifier hands that
 * VWClassifier on, so it depends on unpackageClassifier having run first.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.mlbridge.ml.ClassifierBuilder;
import com.dorsadex.mlbridge.ml.classifier.jar.EncodingJarClassifierBuilder;
import com.dorsadex.mlbridge.util.JarStreams;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.util.StreamUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vw.learner.VWFloatArrayLearner;
import vw.learner.VWFloatLearner;
import vw.learner.VWIntArrayLearner;
import vw.learner.VWIntLearner;
import vw.learner.VWLearner;
import vw.learner.VWLearners;

/**
 * Implementation classifier builder for Vowpal Wabbit prediction model.
 */
public class VowpalStringOutcomeClassifierBuilder
   extends EncodingJarClassifierBuilder<List<NameNumber>, String, Integer>
   implements ClassifierBuilder<List<NameNumber>, String, Integer> {

  private static final Logger logger = LoggerFactory.getLogger(VowpalStringOutcomeClassifierBuilder.class);

  /**
   * This token in the caller's parameters is replaced by the class count, or removed for two
   * classes.
   */
  public static final String NUMBER_OF_CLASSES = "${numOfClasses}";
  public static final String TRAINING_DATA_FILE_NAME = "training-data.vw";

  /**
   * Set only by unpackageClassifier and null before that.
   */
  private VWClassifier classifier;

  @Override
  protected Classifier newClassifier() {
    return new VowpalStringOutcomeClassifier(classifier, outcomeEncoder, featuresEncoder);
  }

  private static File getModelFile(File modelFolder) {
    return new File(modelFolder, VowpalStringOutcomeClassifier.MODEL_NAME);
  }

  public void trainClassifier(File modelFolder, String... parameters) {
    // Up to five attempts; if every one fails an SdkException reaches the caller.
    int numOfAttemptionRetry = 5;
    // Each failed attempt is logged and followed by a pause, including after the fifth failure
    // just before the exception.
    long waitTimeBeforeRetryMs = 10_000;

    for (int attemptNum=0;attemptNum<numOfAttemptionRetry;attemptNum++) {
      try {
        trainModel(modelFolder, parameters);
        return;
      } catch (Exception e) {
        logger.error("Error training VW. Try #" + (attemptNum + 1), e);
        waitBeforeRetry(waitTimeBeforeRetryMs);
      }
    }

    //Attempts failed
    throw new SdkException("Can't train VW model");
  }

  private void trainModel(File modelFolder, String... parameters) throws IOException {
    String modelFilePath = modelFolder + "/" + VowpalStringOutcomeClassifier.MODEL_NAME;

    File outcomeLookupFile = new File(modelFolder, "outcome-lookup.txt");
    // Each line of outcome-lookup.txt counts as one class, so the file must exist in the model
    // folder. Exactly two lines switch training to binary mode.
    int numOfClasses = FileUtils.readLines(outcomeLookupFile, StandardCharsets.UTF_8).size();
    boolean isBinaryClassification = numOfClasses == 2;

    // The trailing space keeps the last caller option separate from the appended --binary.
    String parametersStr = StringUtils.join(parameters, " ") + " ";

    if (isBinaryClassification) {
      //Remove multiclass related options if binary classification
      parametersStr += "--binary";
      // Drops multiclass reduction flags followed by a space or the end of the string. For
      // example, "--oaa ${numOfClasses} --binary" becomes " ${numOfClasses} --binary", and after
      // the token is removed only --binary remains.
      parametersStr = parametersStr.replaceAll("--(oaa|ect|csoaa|wap|csoaa_ldf|wap_ldf|log_multi)( |$)", " ");
      parametersStr = parametersStr.replace(NUMBER_OF_CLASSES, "");
    } else {
      // Five lines in the lookup file turn "--oaa ${numOfClasses}" into "--oaa 5".
      parametersStr = parametersStr.replace(NUMBER_OF_CLASSES, String.valueOf(numOfClasses));
    }

    // This check runs before the learner is created, so a path with a space never starts VW.
    if (modelFilePath.contains(" ")) {
      throw new FileNotFoundException("Vowpal Wabbit does not support space in file name or file path: " + modelFilePath);
    }

    // -f names the file where VW saves the final model, which is checked for after close.
    parametersStr += " -f " + modelFilePath;
    logger.info("Start VW traing command: {}", parametersStr);
    VWLearner vw = VWLearners.create(parametersStr);

    Path trainingDataFilePath = getTrainingDataFile(modelFolder).toPath();
    try (BufferedReader reader = FeatureFileUtils.createReader(trainingDataFilePath)) {
      String sVowpalRow;
      while ((sVowpalRow = reader.readLine()) != null) {
        // The learner's type follows from the options. Each known type learns the raw row, and any
        // other type aborts the attempt.
        if (vw instanceof VWFloatLearner) {
          ((VWFloatLearner) vw).learn(sVowpalRow);
        } else if (vw instanceof VWFloatArrayLearner) {
          ((VWFloatArrayLearner) vw).learn(sVowpalRow);
        } else if (vw instanceof VWIntLearner) {
          ((VWIntLearner) vw).learn(sVowpalRow);
        } else if (vw instanceof VWIntArrayLearner) {
          ((VWIntArrayLearner) vw).learn(sVowpalRow);
        } else {
          throw new NotImplementedException(vw.getClass().getName());
        }
      }
    } finally {
      // Closing in finally releases the learner even when a row fails. The model file is checked
      // only after this close.
      vw.close();
    }
    if (!Paths.get(modelFilePath).toFile().exists()) {
      throw new FileNotFoundException("Trained model file " + modelFilePath + " was not created.");
    }
  }

  @Override
  public File getTrainingDataFile(File workingDir) {
    return new File(workingDir, TRAINING_DATA_FILE_NAME);
  }

  @Override
  protected void packageClassifier(File modelData, JarOutputStream jos) throws IOException {
    // The base entries are written first, and model.vw follows them in the jar.
    super.packageClassifier(modelData, jos);
    JarStreams.putNextJarEntry(jos, VowpalStringOutcomeClassifier.MODEL_NAME,
       getModelFile(modelData));
  }

  @Override
  protected void unpackageClassifier(JarInputStream jis) throws IOException {
    super.unpackageClassifier(jis);
    try {
      // The model directory comes from a path taken from the stream. An existing model.vw there is
      // reused rather than extracted again.
      File modelFile = new File(StreamUtils.extractFilePathFromStream(jis));
      File modelDir = modelFile.getParentFile();
      File vwModelFile = getModelFile(modelDir);
      if (!vwModelFile.exists()) {
        extractModelFile(jis, vwModelFile);
      }
      // VW writes raw predictions into this new temp file, which VWClassifier receives.
      File predictionsFile = Files.createTempFile("predictions", ".tmp").toFile();
      VWLearner vw = createLearner(vwModelFile, predictionsFile);
      classifier = new VWClassifier(vw, predictionsFile);
    } catch (Exception e) {
      // Any failure, including the SdkException left after the retries, reaches the caller as an
      // IOException.
      throw new IOException(e);
    }
  }

  private VWLearner createLearner(File modelFile, File predictionsFile) {
    int numOfAttemptionRetry = 5;
    long waitTimeBeforeRetryMs = 10_000;

    for (int attemptNum=0;attemptNum<numOfAttemptionRetry;attemptNum++) {
      try {
        // -t runs without learning, -i loads the model, and --quiet suppresses VW's progress
        // output.
        return VWLearners.create(
           "--quiet -t -i " + modelFile.getAbsolutePath() + " --raw_predictions=" + predictionsFile.getAbsolutePath()
        );
      } catch (Exception e) {
        logger.error("Error creating VW classifier. Try #" + (attemptNum + 1), e);
        waitBeforeRetry(waitTimeBeforeRetryMs);
      }
    }

    //Attempts failed
    throw new SdkException("Can't load VW predictor");
  }

  private static void extractModelFile(JarInputStream jis, File modelFile) {
    try {
      // Advances the jar stream to the model.vw entry, then copies its bytes in 128 KiB chunks
      // until read returns no bytes.
      JarStreams.getNextJarEntry(jis, VowpalStringOutcomeClassifier.MODEL_NAME);
      try (
         InputStream is = new DataInputStream(jis);
         OutputStream fos = new FileOutputStream(modelFile);
      ) {
        byte[] buffer = new byte[1024 * 128];
        int readBytes;
        while ((readBytes = is.read(buffer)) > 0) {
          fos.write(buffer, 0, readBytes);
        }
      }
    } catch (Exception e) {
      throw new SdkException(e);
    }
  }

  private static void waitBeforeRetry(long waitTimeBeforeRetryMs) {
    try {
      Thread.sleep(10_000);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see it. The retry loops carry on
      // regardless.
      Thread.currentThread().interrupt();
    }
  }
}
