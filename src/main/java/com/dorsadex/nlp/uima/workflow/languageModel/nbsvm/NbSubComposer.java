/*
 * Abstract composer for the shared NB-SVM training workflow. init needs outputDir from the parent
 * and a training-set folder parameter. mainFlow first adds a loop over ngram classes, where each
 * class gets a prepare task and then a train task, and then adds the model-specific training task
 * supplied by the subclass. extractorKey defaults to "tf" and can be set fluently before the flow
 * is built.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.nbsvm;

import com.google.common.base.Preconditions;
import com.dorsadex.spa.core.workflow.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelSubWorkflowComposer;
import com.dorsadex.nlp.uima.workflow.languageModel.tfidf.PrepareTfidfLanguageModelTask;
import com.dorsadex.nlp.uima.workflow.languageModel.tfidf.TrainLanguageModelTask;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Map;

public abstract class NbSubComposer<T extends Element> extends LanguageModelSubWorkflowComposer {
    /**
     * Required init parameter; init fails with NullPointerException when it is absent.
     */
    public static final String PARAM_TRAINING_SET_FOLDER = "trainingSetFolder";
    /**
     * Loop variable name passed to addLoop, and to expr when building per-class paths.
     */
    private static final String NGRAM = "ngramClass";

    protected String trainingSetFolder;
    protected int context;
    protected FeatureExtractor<T> subExtractor;
    protected NbLanguageModelFE.NbExtractorType type;
    protected String extractorKey = "tf";

    protected NbSubComposer(NbLanguageModelFE.NbExtractorType type, int context, FeatureExtractor<T> subExractor) {
        this.type = type;
        this.subExtractor = subExractor;
        this.context = context;
    }

    @Override
    public void init(Map<String, Object> params) {
        // Runs first so that outputDir is populated before it is checked.
        super.init(params);

        Preconditions.checkNotNull(outputDir);

        trainingSetFolder = (String) params.get(PARAM_TRAINING_SET_FOLDER);
        Preconditions.checkNotNull(trainingSetFolder);
    }

    /**
     * Per-class preparation and count training are added before the final training task that
     * consumes their output.
     */
    protected void mainFlow() {
        addNbPreTrainSubflow();
        addNbTrainSubflow();
    }

    public NbSubComposer<T> setExtractorKey(String extractorKey) {
        this.extractorKey = extractorKey;
        return this;
    }

    protected void addNbPreTrainSubflow() {
        addLoop(prefix + ": Prep/Train Ngram Classes", "classes", NGRAM)
                .build(this::addNgramCountSubflow);
    }

    protected abstract void addNbTrainSubflow();

    protected void addNgramCountSubflow() {
        String contextStr = NbSvmUtils.getTypeFolder(type, context);
        // Plain concatenation, so trainingSetFolder must end with a separator.
        String trainingSet = trainingSetFolder + expr(NGRAM) +
                "/" + "setByCategory.txt";
        // The per-class output lives under the type/context folder that subclasses pass to their
        // final training task.
        String outputFolder = outputDir + contextStr + expr(NGRAM) + "/";

        addTask(String.format("%s (%s) Prep", prefix, contextStr), new PrepareTfidfLanguageModelTask.Descriptor()
                .documentParser(documentParser)
                .jsonSubExtractor(serializeExtractor(subExtractor))
                .languageModelFolder(outputFolder)
                .resourcesDir(resourcesDir)
                .trainingSetFolder(trainingSet));

        // Trains on the folder the preceding prepare task wrote to, so the two tasks must stay in
        // this order.
        addTask(String.format("%s (%s) Train", prefix, contextStr), new TrainLanguageModelTask.Descriptor()
                .modelDirectory(outputFolder)
                .minDocFeatureFrequency(minDocumentFeatureFrequency));
    }


    /**
     * The sub-extractor reaches the prepare task as a JSON string.
     */
    private String serializeExtractor(FeatureExtractor<T> countExtractor) {
        return JsonSerializationUtil.writeObjectToString(countExtractor);
    }
}
