/*
 * Runs ClearTK training on the model folder once per processed CAS, after turning its option list
 * into trainer arguments. "-W <w>" and "-w<class> <w>" set a global and a per-class weight, and
 * "-Name" switches on a mode where class names are resolved to outcome indexes through
 * outcome-lookup.txt in the model folder. The final argument list is written to train_params.txt
 * before training starts.
 */
package com.dorsadex.nlp.uima.train;

import de.bwaldvogel.liblinear.Linear;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * This Analysis engine runs training on single CAS
 */
@Deprecated
public class SingleCasTrainLauncher extends JCasAnnotator_ImplBase {
    /**
     * Reads lookup lines of the form "<index> <class name>"; e.g. "3 PERSON" gives index 3 and
     * name PERSON.
     */
    private static final Pattern outcomePattern = Pattern.compile("(\\d+)\\s+(.*)$");
    private static final String TRAIN_PARAMS_FILE_NAME = "train_params.txt";

    public static final String PARAM_ARGUMENTS = "arguments";
    public static final String PARAM_MODEL_FOLDER = "modelFolder";

    @ConfigurationParameter(name = PARAM_MODEL_FOLDER)
    private String modelFolder;

    @ConfigurationParameter(name = PARAM_ARGUMENTS)
    private String[] arguments;

    public static AnalysisEngineDescription getDescription(String modelFolder, String[] arguments)
            throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(
                SingleCasTrainLauncher.class,
                PARAM_MODEL_FOLDER, modelFolder,
                PARAM_ARGUMENTS, arguments);
    }

    @Override
    public void process(JCas aJCas) throws AnalysisEngineProcessException {
        super.collectionProcessComplete();
        // Fixed seed for libsvm's shared random generator and silenced liblinear output, so
        // repeated runs train the same way without console noise.
        svm.rand.setSeed(0L);
        Linear.setDebugOutput(null);
        boolean isReplaceOutByClassName = false;
        List<String> args = new ArrayList<>();
        Map<String, Double> classWeights = new HashMap<>();
        double globalWeight = 1;

        // "-W" and "-wX" consume the following value, so a trailing "-W" with no value throws
        // ArrayIndexOutOfBoundsException, outside the try and so not wrapped. Every other token is
        // kept in order in args.
        for (int i = 0; i < arguments.length; ++i) {
            if (arguments[i].equals("-W")) {
                globalWeight = Double.parseDouble(arguments[i + 1]);
                ++i;
            } else if (arguments[i].startsWith("-w")) {
                classWeights.put(arguments[i].substring(2), Double.parseDouble(arguments[i + 1]));
                ++i;
            } else if (arguments[i].equals("-Name")) {
                isReplaceOutByClassName = true;
            } else {
                args.add(arguments[i]);
            }
        }
        try {
            if (isReplaceOutByClassName) {
                String[] outcomeLookupLines = FileUtils.readFileToString(new File(modelFolder, "outcome-lookup.txt")).split("\\n");
                // Keyed by class name, so a name listed twice keeps its last index.
                Map<String, Integer> mapping = new HashMap<>();
                for (String line : outcomeLookupLines) {
                    Matcher matcher = outcomePattern.matcher(line);
                    if (matcher.find()) {
                        Integer classIndex = Integer.parseInt(matcher.group(1));
                        String className = matcher.group(2);
                        mapping.put(className, classIndex);
                    }
                }
                // Emits one "-w<index> <weight>" pair per lookup class, using its own weight or
                // the global one. Example: arguments "-c 1 -W 2 -wPERSON 5 -Name" with lookup
                // lines "0 O" and "1 PERSON" give "-c 1 -w0 2.0 -w1 5.0", pair order following
                // HashMap key order. Per-class weights for names absent from the lookup are
                // dropped.
                for (String className : mapping.keySet()) {
                    args.add("-w" + mapping.get(className));
                    if (classWeights.containsKey(className)) {
                        args.add(String.valueOf(classWeights.get(className)));
                    } else {
                        args.add(String.valueOf(globalWeight));
                    }
                }
                FileUtils.writeLines(new File(modelFolder, TRAIN_PARAMS_FILE_NAME), args);
                Train.main(new File(modelFolder), args.toArray(new String[args.size()]));
            } else {
                // Without "-Name", the arguments are written and passed exactly as configured,
                // including any "-W" or "-w" pairs.
                FileUtils.writeLines(new File(modelFolder, TRAIN_PARAMS_FILE_NAME), Arrays.asList(arguments));
                Train.main(new File(modelFolder), arguments);
            }
        } catch (Exception e) {
            // Any I/O or training failure, including a missing lookup file, is rethrown wrapped.
            throw new AnalysisEngineProcessException(e);
        }
    }
}
