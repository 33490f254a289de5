/*
 * Queues an ensemble sub-model run over the training-set input and, only when the run parameters
 * report a test set, a second identical run over the test-set input. The two runs share the
 * fields, parser, meta-data, resources and working folders given at construction.
 */
package com.dorsadex.automl.search.ie.composer;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.workflow.ensemble.task.IeEnsembleSubModelTrainResultTask;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.util.List;

public class EnsembleSubModelExecutionSubComposer extends BaseSubFlowComposer {
    private final List<FieldInfo> childFields;
    private final AutoMLDocumentParser documentParser;

    public EnsembleSubModelExecutionSubComposer(List<FieldInfo> childFields, AutoMLDocumentParser documentParser) {
        this.childFields = childFields;
        this.documentParser = documentParser;
    }

    @Override
    protected void mainFlow() {
        // Read at flow-building time, so the second task is either queued or left out entirely.
        boolean testSetExists = ModelConfigurationUtils.testSetExists(params);

        addTask("Ensemble SubModel Execute on trainingSet",
                new IeEnsembleSubModelTrainResultTask.Descriptor()
                        .fields(childFields)
                        .documentParser(documentParser)
                        .inputDir("${workingFolder}input/training-set/")
                        .evalMetaDataDir("${workingFolder}work/eval/meta-data/")
                        .resourcesDir("${workingFolder}output/resources/")
                        .workingDir("${workingFolder}output/model/"));

        if (testSetExists) {
            // Same descriptor as above with only inputDir changed; both runs target the same
            // output model folder.
            addTask("Ensemble SubModel Execute on testSet",
                    new IeEnsembleSubModelTrainResultTask.Descriptor()
                            .fields(childFields)
                            .documentParser(documentParser)
                            .inputDir("${workingFolder}input/test-set/")
                            .evalMetaDataDir("${workingFolder}work/eval/meta-data/")
                            .resourcesDir("${workingFolder}output/resources/")
                            .workingDir("${workingFolder}output/model/"));
        }
    }
}
