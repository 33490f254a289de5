/*
 * Trains document-frequency and term-frequency TF-IDF models from stored ClearTK instances and can
 * rewrite those instances as LibSVM training data. process loads instances from featuresDirectory,
 * either as one stream or spread over several files. It then trains the df model and the tf model
 * in turn, each inside acquireLockAndExecute keyed by its model file path and only when that file
 * is absent. If trainModel is set, transformTrainingData passes each instance through the df
 * extractor and writes the result to modelDirectory, loading the saved df model when this run
 * skipped training. The instance iterable may thus be walked up to three times.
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
	
	private static final Logger LOG = LoggerFactory.getLogger(TrainAllTfIdfModelsAnnotator.class);

    @ConfigurationParameter(name = PARAM_FEATURES_DIR)
	private String featuresDirectory;
	/**
	 * When unset, process falls back to featuresDirectory.
	 */
	@ConfigurationParameter(name = PARAM_MODEL_DIR, mandatory = false)
	private String modelDirectory;
	@ConfigurationParameter(name = PARAM_TRAIN_MODEL, defaultValue = "false", mandatory = false)
	private boolean trainModel;

	/**
	 * Selects MultiFileInstanceStream instead of InstanceStream for loading.
	 */
	@ConfigurationParameter(name = PARAM_MULTI_FILE_INSTANCES, defaultValue="false", mandatory = false, description="Is instances in multiple files (in featuresDirectory)" )
	private boolean multiFileInstance;
	/**
	 * Stays null when the df model file already existed, which transformTrainingData checks before
	 * loading the saved model instead.
	 */
	private TfidfExtractor<String, DocumentAnnotation> documentExtractor;
	private TfidfExtractor<String, DocumentAnnotation> tokenExtractor;

	public static AnalysisEngineDescription getDescription(String featuresDirectory,
			String modelDirectory, boolean trainModel)
			throws ResourceInitializationException {
		return AnalysisEngineFactory.createEngineDescription(TrainAllTfIdfModelsAnnotator.class, 
				PARAM_FEATURES_DIR, featuresDirectory, 
				PARAM_MODEL_DIR, modelDirectory, 
				PARAM_TRAIN_MODEL, trainModel);
	}

	/**
	 * Same as getDescription but with multiFileInstances set to true.
	 */
	public static AnalysisEngineDescription getDescriptionForMultiFile(
			String featuresDirectory, String modelDirectory, boolean trainModel)
			throws ResourceInitializationException {
		return AnalysisEngineFactory.createEngineDescription(TrainAllTfIdfModelsAnnotator.class, 
				PARAM_FEATURES_DIR, featuresDirectory, 
				PARAM_MODEL_DIR, modelDirectory, 
				PARAM_TRAIN_MODEL, trainModel, 
				PARAM_MULTI_FILE_INSTANCES, true);
	}
	
	@Override
	public void process(JCas jCas) throws AnalysisEngineProcessException {
		// Assigning the field keeps the fallback for transformTrainingData, which also reads
		// modelDirectory.
		modelDirectory = modelDirectory == null ? featuresDirectory : modelDirectory;

		Iterable<Instance<String>> trainingData;
		
		if(multiFileInstance) {
			trainingData = MultiFileInstanceStream.loadFromDirectory(new File(
					featuresDirectory));
		} else {
		    trainingData = InstanceStream.loadFromDirectory(new File(
				featuresDirectory));
		}
		
		try {
			// Effectively-final copy so the lambdas can capture it.
			final Iterable<Instance<String>> finalTrainingData = trainingData;
			File dfModelFile = new File(TfIdfFEAnnotator.dfModelPath(modelDirectory));
			// The existence check runs inside the locked block for this path, so a df model file
			// already present when the block runs is kept and not retrained.
			LockUtils.acquireLockAndExecute(dfModelFile.getAbsolutePath(),
					() -> {
						if(!dfModelFile.exists()) {
							documentExtractor = new TfidfExtractor<>("df", null, TfidfExtractor.FrequencyType.DOCUMENT);
							documentExtractor.train(finalTrainingData);
							try {
								documentExtractor.save(dfModelFile.toURI());
							} catch (IOException e) {
								// Wrapped in ExecutionInLockException; the outer catch of
								// Exception then rethrows any failure as
								// AnalysisEngineProcessException.
								throw new ExecutionInLockException(e);
							}
						} else {
							LOG.info("Skip training  {} - file already exists", dfModelFile.getAbsolutePath());
						}
					});

			// The tf model is built after the df model, from the same instances, under a lock on
			// its own file path.
			File tfModelFile = new File(TfIdfFEAnnotator.tfModelPath(modelDirectory));
			LockUtils.acquireLockAndExecute(tfModelFile.getAbsolutePath(),
					() -> {
						if(!tfModelFile.exists()) {
							tokenExtractor = new TfidfExtractor<>("tf", null, TfidfExtractor.FrequencyType.TOKEN);
							tokenExtractor.train(finalTrainingData);
							try {
								tokenExtractor.save(tfModelFile.toURI());
							} catch (IOException e) {
								throw new ExecutionInLockException(e);
							}
						} else {
							getLogger().info("Skip training " + tfModelFile.getAbsolutePath() + " - file already exists");
						}
					});

			// Only the df extractor feeds the transformation; the tf model is just saved.
			if (trainModel)
				transformTrainingData(trainingData);
		} catch (Exception e) {
			throw new AnalysisEngineProcessException(e);
		}
	}

	@SuppressWarnings("unused")
	private void trainTfModel(Iterable<Instance<String>> trainingData) throws Exception {
		File tfModelFile = new File(TfIdfFEAnnotator.tfModelPath(modelDirectory));
		LockUtils.acquireLockAndExecute(tfModelFile.getAbsolutePath(),
				() -> {
					if(!tfModelFile.exists()) {
						tokenExtractor = new TfidfExtractor<>("tf", null, TfidfExtractor.FrequencyType.TOKEN);
						tokenExtractor.train(trainingData);
						try {
							tokenExtractor.save(tfModelFile.toURI());
						} catch (IOException e) {
							throw new ExecutionInLockException(e);
						}
					} else {
						getLogger().info("Skip training " + tfModelFile.getAbsolutePath() + " - file already exists");
					}
				});
	}

	@SuppressWarnings("unused")
	private void trainDfModel(Iterable<Instance<String>> trainingData) throws Exception {
		File dfModelFile = new File(TfIdfFEAnnotator.dfModelPath(modelDirectory));
		LockUtils.acquireLockAndExecute(dfModelFile.getAbsolutePath(),
				() -> {
					if(!dfModelFile.exists()) {
						documentExtractor = new TfidfExtractor<>("df", null, TfidfExtractor.FrequencyType.DOCUMENT);
						documentExtractor.train(trainingData);
						try {
							documentExtractor.save(dfModelFile.toURI());
						} catch (IOException e) {
							throw new ExecutionInLockException(e);
						}
					} else {
						LOG.info("Skip training  {} - file already exists", dfModelFile.getAbsolutePath());
					}
				});
	}

	/**
	 * Writes each instance, reweighted by the df extractor's transform, through a LibSVM
	 * string-outcome data writer into modelDirectory. IO and ClearTK errors are logged as warnings
	 * and not rethrown, so process still completes and the finish message is still logged.
	 */
	private void transformTrainingData(
			Iterable<Instance<String>> trainingData) {
		LOG.info("Transforming model training data...");
		try {
			// When the model file already existed, the saved model is loaded, the one classification uses.
			if (documentExtractor == null) {
				documentExtractor = new TfidfExtractor<>("df", null, TfidfExtractor.FrequencyType.DOCUMENT);
				documentExtractor.load(new File(TfIdfFEAnnotator.dfModelPath(modelDirectory)).toURI());
			}
			// finish is called only after every instance has been written.
			LibSvmStringOutcomeDataWriter writer = new LibSvmStringOutcomeDataWriter(new File(modelDirectory));

			for (Instance<String> weigthedTrainingData : trainingData)
				writer.write(documentExtractor.transform(weigthedTrainingData));

			writer.finish();
		} catch (IOException | CleartkProcessingException e) {
			LOG.warn("Error during transformation.", e);
		}
		LOG.info("Finished data transformation.");
	}

}
