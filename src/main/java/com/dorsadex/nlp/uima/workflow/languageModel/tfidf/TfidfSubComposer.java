/*
 * Composes two tasks in order: preparing TF-IDF instance data from the input documents, then
 * training the TF-IDF models in the same output directory. The prefix labels both task names. The
 * parser, directories and minimum frequency are taken from the base composer's fields.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.tfidf;

import com.dorsadex.spa.core.workflow.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelSubWorkflowComposer;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

public class TfidfSubComposer<T extends Element> extends LanguageModelSubWorkflowComposer {

    protected final FeatureExtractor<T> countExtractor;

    public TfidfSubComposer(FeatureExtractor<T> countExtractor) {
        // Defaults the task-name prefix to "default".
        this(countExtractor, "default");
    }

    public TfidfSubComposer(FeatureExtractor<T> countExtractor, String prefix) {
        this.prefix = prefix;
        this.countExtractor = countExtractor;
    }

    protected void mainFlow() {
        // The count extractor is serialised to a JSON string so it can travel as a plain task
        // parameter.
        addTask(prefix + ": Prepare Tfidf LM", new PrepareTfidfLanguageModelTask.Descriptor()
                .documentParser(documentParser)
                .jsonSubExtractor(serializeExtractor(countExtractor))
                .languageModelFolder(outputDir)
                .resourcesDir(resourcesDir)
                .trainingSetFolder(inputDir));

        // Training reads the output directory that the preparation task has just written to.
        addTask(prefix + ": Train Tfidf LM", new TrainLanguageModelTask.Descriptor()
                .modelDirectory(outputDir)
                .minDocFeatureFrequency(minDocumentFeatureFrequency));
    }

    private String serializeExtractor(FeatureExtractor<T> countExtractor) {
        return JsonSerializationUtil.writeObjectToString(countExtractor);
    }

}
