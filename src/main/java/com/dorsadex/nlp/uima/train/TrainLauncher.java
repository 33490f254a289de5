package com.dorsadex.nlp.uima.train;

import de.bwaldvogel.liblinear.Linear;

import java.io.File;
import java.util.Arrays;

import libsvm.svm;

import org.apache.commons.io.FileUtils;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ml.jar.Train;

/**
 * Runs training once at collection end by default, or on every process() call in single-CAS mode.
 */
public class TrainLauncher extends JCasAnnotator_ImplBase {
    private static final String TRAIN_PARAMS_FILE_NAME = "train_params.txt";

    private static final String PARAM_ARGUMENTS = "arguments";
    private static final String PARAM_MODEL_FOLDER = "modelFolder";
    private static final String PARAM_SINGLE_CAS_MODE = "singleCasMode";

    @ConfigurationParameter(name = PARAM_MODEL_FOLDER)
    private String modelFolder;

    @ConfigurationParameter(name = PARAM_ARGUMENTS)
    private String[] arguments;

    /**
     * if false, then this AE works the same as default SnL but in such case SnL pipeline can smoothly turn to distributed training
     * with multiple CAS
     * if true, then this AE works in a special mode for self-contained training meaning that training
     * event will come on process()-call, so this AE does not work if some other AE needs to convert several CASes or, in other words,
     * before splitter
     */
    @ConfigurationParameter(name = PARAM_SINGLE_CAS_MODE, mandatory = false, defaultValue = "false")
    private boolean singleCasMode = false;

    public static AnalysisEngineDescription getDescription(String modelFolder, String[] arguments)
            throws ResourceInitializationException {
        // The two-argument form always uses collection-end training.
        return getDescription(modelFolder, arguments, false);
    }

    public static AnalysisEngineDescription getDescription(String modelFolder, String[] arguments,
                                                           boolean singleCasMode)
            throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(
                TrainLauncher.class,
                PARAM_MODEL_FOLDER, modelFolder,
                PARAM_ARGUMENTS, arguments,
                PARAM_SINGLE_CAS_MODE, singleCasMode);
    }

    @Override
    public void process(JCas aJCas) throws AnalysisEngineProcessException {
        // In single-CAS mode, training reruns for every CAS into the same model folder.
        if(singleCasMode) {
            runTraining();
        }
    }

    @Override
    public void collectionProcessComplete() throws AnalysisEngineProcessException {
        // The base call comes first; in single-CAS mode training has already run in process(), so
        // nothing runs here.
        super.collectionProcessComplete();
        if(!singleCasMode) {
            runTraining();
        }
    }

    private void runTraining() throws  AnalysisEngineProcessException {
        // The seed is reset before every run so that each run starts from the same random state.
        svm.rand.setSeed(0L);
        Linear.setDebugOutput(null);
        try {
            // Arguments are written one per line before training starts, so the file exists even
            // when training fails.
            FileUtils.writeLines(new File(modelFolder, TRAIN_PARAMS_FILE_NAME), Arrays.asList(arguments));
            Train.main(new File(modelFolder), arguments);
        } catch (Exception e) {
            throw new AnalysisEngineProcessException(e);
        }
    }

}
