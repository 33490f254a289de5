/*
 * Classifies pre-extracted feature instances in a UIMA pipeline and writes each prediction and its
 * gold label back into the CAS. During initialize, the model file is extracted from a sibling
 * model.jar if it is missing, and only then handed to the subclass's createClassifier. For each
 * document, process opens the feature file that getFeatureFile resolves and passes each non-blank
 * line, one JSON-encoded instance, to createOutcomes. createOutcomes scores the instance and adds
 * a ModelResult and a GoldOutcome over the instance's span. One classifier serves every document
 * and is closed at collection end if it is Closeable.
 */
package com.dorsadex.nlp.uima.api.annotator;

import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.nlp.uima.api.UnifiedConstants;
import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.nlp.uima.types.GoldOutcome;
import com.dorsadex.nlp.uima.types.ModelResult;
import com.dorsadex.nlp.uima.util.DocumentUtils;
import com.dorsadex.nlp.uima.util.ExecutionInLockException;
import com.dorsadex.nlp.uima.util.LockUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.util.FSCollectionFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseClassifyAnnotator extends JCasAnnotator_ImplBase {
    public static final String PARAM_MODEL_FILE = "modelFile";
    public static final String PARAM_NORMALIZE_SCORE = "normalizeScore";

    private static final Logger logger = LoggerFactory.getLogger(BaseClassifyAnnotator.class);

    /**
     * When this file does not exist, unpackModel looks for a jar entry with the same file name in
     * a model.jar beside it.
     */
    @ConfigurationParameter(name = PARAM_MODEL_FILE, description = "model file", mandatory = true)
    protected File modelFile;
    /**
     * When true, raw scores pass through a logistic function before being stored; otherwise they
     * are stored as the classifier returns them.
     */
    @ConfigurationParameter(name = PARAM_NORMALIZE_SCORE, mandatory = false)
    private boolean normalizeScore = false;

    // classifier
    protected Classifier<String> classifier;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        // Calling super first lets uimaFIT inject the configuration parameters, so modelFile is
        // set before it is used below.
        super.initialize(context);

        // Extraction must finish before createClassifier, which receives the model file.
        checkAndExtractModel();

        classifier = createClassifier(modelFile);
    }

    @Override
    public void process(JCas aJCas) throws AnalysisEngineProcessException {
        File featureFile = getFeatureFile(aJCas);

        // Each non-blank line is one JSON instance; an IOException while opening or reading is
        // rethrown wrapped as AnalysisEngineProcessException.
        try (BufferedReader reader = FeatureFileUtils.createReader(featureFile.toPath());) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                createOutcomes(aJCas, line);
            }
        } catch (IOException e) {
            throw new AnalysisEngineProcessException(e);
        }
    }

    protected void createOutcomes(JCas aJCas, String line) throws AnalysisEngineProcessException {
        // Parses the line into a UnifiedInstance and scores a copy of its features; the class
        // names come from the result map's keys and the scores from its values.
        UnifiedInstance instance = UnifiedFeatureGsonFieldNamePolicy.GSON
                .fromJson(line, UnifiedConstants.TYPE_UNIFIED_INSTANCE);
        Map<String, Double> scores = classifier.score(new ArrayList<>(instance.getFeatures()));

        ModelResult result = new ModelResult(aJCas);
        // The whitespace-normalized text is shared by the prediction and the gold annotation.
        String value = normalizeToken(instance.getText());
        result.setClasses(FSCollectionFactory.createStringList(aJCas, scores.keySet()));
        result.setScores(FSCollectionFactory.createFloatList(aJCas,
                scores.values().stream().map(score -> normalizeIfItNeeded(score).floatValue()).collect(Collectors
                        .toList())));
        result.setValue(value);
        result.setBegin(instance.begin);
        result.setEnd(instance.end);
        result.addToIndexes();

        // The instance's gold label is stored over the same begin/end span as the prediction.
        GoldOutcome outcome = new GoldOutcome(aJCas);
        outcome.setName(instance.getOutcome());
        outcome.setValue(value);
        outcome.setBegin(instance.begin);
        outcome.setEnd(instance.end);
        outcome.addToIndexes();
    }

    protected abstract Classifier<String> createClassifier(File modelFile) throws ResourceInitializationException;

    public Classifier<String> getClassifier() {
        return classifier;
    }

    /**
     * By default the feature file is resolved from the document itself; subclasses may override
     * this to read features from elsewhere.
     */
    protected File getFeatureFile(JCas aJCas) throws AnalysisEngineProcessException {
        return DocumentUtils.getDocumentFile(aJCas);
    }

    protected void checkAndExtractModel() throws ResourceInitializationException {
        try {
            // The existence check and the unpacking run inside the callback given to LockUtils
            // with the model's absolute path. An unpacking failure is logged and wrapped in
            // ExecutionInLockException, and any exception then surfaces as
            // ResourceInitializationException.
            LockUtils.acquireLockAndExecute(modelFile.getAbsolutePath(), () -> {
                if (!modelFile.exists()) {
                    try {
                        unpackModel();
                    } catch (Exception e) {
                        logger.error("Error during model unpacking", e);
                        throw new ExecutionInLockException(e);
                    }
                }
            });
        } catch (Exception e) {
            throw new ResourceInitializationException(e);
        }
    }

    // Try to unpack sibling model.jar
    protected void unpackModel() throws Exception {
        // The entry is matched by the model file's bare name, so an entry stored under a directory
        // path inside the jar does not match.
        String entryName = modelFile.getName();
        File modelJar = new File(modelFile.getParentFile(), "model.jar");
        if (!modelJar.exists()) {
            throw new IllegalArgumentException(new StringBuilder("Model file was not found: ")
                    .append(modelFile.getAbsolutePath()).append(" or ").append(modelJar.getAbsolutePath())
                    .toString());
        }

        // extract model file from jar
        try (InputStream jarModelStream = new BufferedInputStream(new FileInputStream(modelJar))) {
            JarEntry entry;
            try (JarInputStream jarInputStream = new JarInputStream(jarModelStream)) {
                // Scans entries in order and stops at the first name match; if none matches, the
                // loop ends with entry null and the check below throws.
                while ((entry = jarInputStream.getNextJarEntry()) != null) {
                    if (entry.getName().equals(entryName)) {
                        break;
                    }
                }
                if (entry == null) {
                    throw new IllegalArgumentException(new StringBuilder("File ").append(entryName)
                            .append(" was not found in ").append(modelJar.getAbsolutePath()).toString());
                }

                // After getNextJarEntry, reads from the jar stream return only the current entry's
                // bytes, so this loop copies just the matched entry into modelFile in 1024-byte
                // chunks until read signals its end.
                try (InputStream inputStream = new DataInputStream(jarInputStream);
                     OutputStream outputStream = new FileOutputStream(modelFile)) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }
                }
            }
        }
    }

    @Override
    public void collectionProcessComplete() throws AnalysisEngineProcessException {
        super.collectionProcessComplete();
        // Errors while closing are logged rather than rethrown, so collection completion still
        // goes ahead.
        if (classifier instanceof Closeable) {
            try {
                ((Closeable) classifier).close();
            } catch (IOException e) {
                logger.error("Error during closing classifier", e);
            }
        }
    }

    /**
     * Collapses each run of whitespace to one space, e.g. a newline followed by two spaces between
     * "New" and "York" becomes a single space; null, empty or all-whitespace values are returned
     * unchanged.
     */
    protected String normalizeToken(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        return value.replaceAll("\\s+", " ");
    }

    /**
     * With normalizeScore set, applies 1/(1+e^-score), mapping any score into (0,1): 0 gives 0.5,
     * 2 about 0.881 and -2 about 0.119; otherwise the score is returned unchanged, boxed.
     */
    public Double normalizeIfItNeeded(double score) {
        if (normalizeScore) {
            return 1 / (1 + Math.exp(-score));
        } else {
            return score;
        }
    }

    /**
     * Builds a component description for a BaseClassifyAnnotator subclass; the typed setters store
     * values under the same parameter names the annotator reads.
     */
    public static class Builder<T extends BaseClassifyAnnotator> extends DescriptionBuilder<T> {

        public Builder(Class<T> clazz) {
            super(clazz);
        }

        public Builder(Class<T> clazz, String implementationName) {
            super(clazz, implementationName);
        }

        /**
         * Narrows the return type to Builder so that modelFile and normalizeScore can be chained
         * after addParam.
         */
        @Override
        public Builder addParam(String name, Object value) {
            return (Builder) super.addParam(name, value);
        }

        public Builder modelFile(String modelFile) {
            return addParam(PARAM_MODEL_FILE, modelFile);
        }

        public Builder normalizeScore(boolean normalizeScore) {
            return addParam(PARAM_NORMALIZE_SCORE, normalizeScore);
        }
    }
}
