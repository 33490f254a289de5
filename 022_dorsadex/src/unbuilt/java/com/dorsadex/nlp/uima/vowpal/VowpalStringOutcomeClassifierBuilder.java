/*
 * Trains a Vowpal Wabbit model from a ClearTK training directory, then packages it into or loads
 * it from ClearTK's classifier jar. trainClassifier counts classes from outcome-lookup.txt, adapts
 * the training arguments to binary or multiclass, streams every line of training-data.vw into a
 * learner that saves model.vw, and makes up to five attempts. packageClassifier adds model.vw to
 * the jar after the base entries. unpackageClassifier extracts it beside the jar under a lock and
 * opens a test-only learner that writes raw predictions to a temporary file. newClassifier wraps
 * that learner, so unpackageClassifier must run before it.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.util.LockUtils;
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
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.cleartk.ml.encoder.features.NameNumber;
import org.cleartk.ml.jar.ClassifierBuilder_ImplBase;
import org.cleartk.ml.jar.JarStreams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vw.learner.VWFloatArrayLearner;
import vw.learner.VWFloatLearner;
import vw.learner.VWIntArrayLearner;
import vw.learner.VWIntLearner;
import vw.learner.VWLearner;
import vw.learner.VWLearners;

/**
 * Builds classifier.
 *
 */
public class VowpalStringOutcomeClassifierBuilder extends ClassifierBuilder_ImplBase<VowpalStringOutcomeClassifier, List<NameNumber>, String, Integer> {
    private static final Logger logger = LoggerFactory.getLogger(VowpalStringOutcomeClassifierBuilder.class);

    /**
     * Placeholder inside the training arguments: replaced by the class count for multiclass
     * training and removed for binary training.
     */
    public static final String NUMBER_OF_CLASSES = "${numOfClasses}";
    public static final String TRAINING_DATA_FILE_NAME = "training-data.vw";

    /**
     * Set only by unpackageClassifier; newClassifier passes it to the classifier it builds.
     */
    private VWClassifier classifier;

    public VowpalStringOutcomeClassifierBuilder() {
    }

    @Override
    protected VowpalStringOutcomeClassifier newClassifier() {
        return new VowpalStringOutcomeClassifier(classifier, outcomeEncoder, featuresEncoder);
    }

    private static File modelFile(File outputDirectory) {
        return new File(outputDirectory, "model.vw");
    }

    /**
     * Makes up to five attempts with a pause after each failure. A failure on every attempt throws
     * the last error.
     */
    @SneakyThrows
    public void trainClassifier(File outputDirectory, String... trainingArguments) throws Exception {
        Exception lastError = null;
        for (int i = 0; i < 5; i++) {
            try {
                trainWithoutRetry(outputDirectory, trainingArguments);
                return;
            } catch (Exception e) {
                lastError = e;
                logger.error("Error traing VW. Try #" + (i+1), e);
                // Every failure, the fifth included, is followed by a pause before the next
                // attempt or the final throw.
                sleep(10_000);
            }
        }
        // lastError is never null here, since the loop only ends without returning after five
        // caught exceptions.
        throw lastError;
    }

    @SneakyThrows
    private void trainWithoutRetry(File outputDirectory, String... trainingArguments) throws IOException {
        String modelFile = outputDirectory + "/model.vw";

        List<String> lines = FileUtils.readLines(new File(outputDirectory, "outcome-lookup.txt"), StandardCharsets.UTF_8);
        // Each line of the outcome lookup counts as one class; exactly two lines switch training
        // to binary mode.
        int totalClasses = lines.size();
        boolean binary = totalClasses == 2;

        // The trailing space keeps the appended --binary apart from the last argument. Example:
        // "--oaa ${numOfClasses} -b 18" with two classes becomes "--oaa ${numOfClasses} -b 18
        // --binary". The regex then strips "--oaa " and the placeholder is removed, leaving "  -b
        // 18 --binary". With five classes the result is "--oaa 5 -b 18 ".
        String trainingArgs = StringUtils.join(trainingArguments, " ") + ' ';
        if (binary) {
            // add binary argument
            trainingArgs += "--binary";

            // removing non binary cases
            trainingArgs = trainingArgs.
                    replaceAll("--(oaa|ect|csoaa|wap|csoaa_ldf|wap_ldf|log_multi)( |$)", " ")
                    .replace(NUMBER_OF_CLASSES, "");

        } else {
            // number of classes
            trainingArgs = trainingArgs.replace(NUMBER_OF_CLASSES, String.valueOf(totalClasses));
        }

        // The whole command is one space-separated string, so a space in the path would split the
        // model file argument; the check throws before any learner is created.
        if (modelFile.contains(" ")) {
            throw new FileNotFoundException("Vowpal Wabbit does not support space in file name or file path: " + modelFile);
        }

        // -f names the file where Vowpal Wabbit saves the final model.
        final String trainingCmd = trainingArgs + " " + "-f " + modelFile;
        logger.info("Start VW traing command: {}", trainingCmd);

        // The learner's class depends on the arguments, so each line is dispatched by type; an
        // unrecognised type throws NotImplementedException, which the retry loop catches like any
        // other failure.
        final VWLearner learner = VWLearners.create(trainingCmd);
        try (BufferedReader reader = FeatureFileUtils.createReader(getTrainingDataFile(outputDirectory).toPath())) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (learner instanceof VWFloatLearner) {
                    ((VWFloatLearner) learner).learn(line);
                } else if (learner instanceof VWFloatArrayLearner) {
                    ((VWFloatArrayLearner) learner).learn(line);
                } else if (learner instanceof VWIntLearner) {
                    ((VWIntLearner) learner).learn(line);
                } else if (learner instanceof VWIntArrayLearner) {
                    ((VWIntArrayLearner) learner).learn(line);
                } else {
                    throw new NotImplementedException(learner.getClass().getName());
                }
            }
        } finally {
            // Closing in finally releases the learner even when a line fails, so the next attempt
            // starts with a new one; the model check below runs only after close.
            learner.close();
        }

        // A missing model counts as a failed attempt, and trainClassifier tries again.
        if (!Files.exists(Paths.get(modelFile))) {
            throw new FileNotFoundException("Trained model file " + modelFile + " was not created.");
        }
    }

    public File getTrainingDataFile(File outputDirectory) {
        return new File(outputDirectory, TRAINING_DATA_FILE_NAME);
    }

    @Override
    protected void packageClassifier(File directory, JarOutputStream outputStream) throws IOException {
        super.packageClassifier(directory, outputStream);
        // model.vw goes in after the base entries, the order in which unpackageClassifier reads it
        // back, and it must already exist from training.
        JarStreams.putNextJarEntry(outputStream, "model.vw", new File(directory, "model.vw"));
    }

    @Override
    protected void unpackageClassifier(JarInputStream jarInput) throws IOException {
        super.unpackageClassifier(jarInput);
        //unpack model and load vowpal predictor
        try {
            final String jarPath = StreamUtils.extractFilePathFromStream(jarInput);
            final File jarFile = new File(jarPath);

            // safe way of loading we taking jar from temp dir and storing model in it.
            final File modelFile = new File(jarFile.getParentFile(), "model.vw");
            // Checked once without the lock to skip locking when the model is present, then again
            // under a lock keyed on the model path, so a model that a concurrent load has already
            // extracted is not extracted twice.
            if (!modelFile.exists()) {
                LockUtils.acquireLockAndExecute(modelFile.getAbsolutePath(), () -> {
                    if (modelFile.exists()) {
                        return;
                    }
                    // Reads model.vw from the current stream position, after
                    // super.unpackageClassifier has consumed the base entries.
                    extractModelFile(jarInput, modelFile);
                });
            }

            // Each load gets its own temporary predictions file, which the test-only learner
            // writes and VWClassifier is given.
            final File predictions = Files.createTempFile("predictions", ".tmp").toFile();

            final VWLearner learner = createLearner(modelFile, predictions);
            this.classifier = new VWClassifier(learner, predictions);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * --quiet silences output, -t tests without learning, -i loads the model and --raw_predictions
     * sends raw scores to the given file. After five failed attempts it throws SdkException
     * without the last cause.
     */
    private VWLearner createLearner(File modelFile, File predictions) {
        for (int i = 0; i < 5; i++) {
            try {
                return VWLearners.create("--quiet -t -i " + modelFile.getAbsolutePath() + " --raw_predictions=" + predictions.getAbsolutePath());
            } catch (Exception e) {
                logger.error("Error creating VW classifier. Try #" + (i + 1), e);
                sleep(10_000);
            }
        }
        throw new SdkException("Can't load VW predictor");
    }

    @SneakyThrows
    private static void extractModelFile(JarInputStream jarInput, File tempModelFile) {
        try {
            JarStreams.getNextJarEntry(jarInput, "model.vw");
            try (final InputStream dis = new DataInputStream(jarInput);
                 final OutputStream stream = new FileOutputStream(tempModelFile)) {
                // Copies in 128 KB chunks until read signals the end of the entry.
                byte[] b = new byte[1024 * 128];
                int length;
                while ((length = dis.read(b)) > 0) {
                    stream.write(b, 0, length);
                }
            }
        } catch (Exception e) {
            // Any failure is rethrown as SdkException, which unpackageClassifier then wraps as
            // IOException.
            throw new SdkException(e);
        }
    }

    private static void sleep(long time) {
        try {
            Thread.sleep(10_000);
        } catch (InterruptedException ignored) {
            // Restores the interrupt status so callers can still see it; the retry loops continue
            // regardless.
            Thread.currentThread().interrupt();
        }
    }
}
