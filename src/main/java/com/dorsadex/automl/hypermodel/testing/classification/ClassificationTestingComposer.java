/*
 * Training workflow for the classification test model: it prints model info to the working
 * folder's output directory, then runs a train task that only lays out empty model folders.
 */
package com.dorsadex.automl.hypermodel.testing.classification;

import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.task.info.PrintModelInfoTask;
import com.dorsadex.vds.composer.TrainingWorkflowComposer;

@Capabilities({Capability.SEARCH_ENGINE_2_0})
public class ClassificationTestingComposer extends TrainingWorkflowComposer {
    @Override
    protected void mainFlow() {
        addTask("Print model info", PrintModelInfoTask.class)
                .addParam("outputFolder", "${workingFolder}output/");

        // The task gets the framework's default per-model output directory and creates model,
        // languageModel and config subfolders under it.
        addTask("Train mode", new ClassificationTestingTrainTask.Descriptor()
                .modelFolder(ComposerDefaultConfig.output_perModel_dir));
    }
}
