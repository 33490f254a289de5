package com.dorsadex.vds.nlp.hypermodel.classify.binary.generic;

import com.dorsadex.nlp.uima.result.builders.SimpleViewFinalResultsBuilder;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.automl.search.classify.composer.binary.BinaryClassificationSe20Composer;
import com.dorsadex.vds.nlp.model.description.ResultBuilder;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.TrainingSetRequirements;

/**
 * Java-configuration for generic binary classification model.
 * <p>
 * Generic binary classification  model.
 * <p>
 * Annotation for configuration class:
 *
 * @ModelConfiguration - indicates that this class contains hyper model component definitions. During model initialization these components
 * will be available in the context.
 * @Import - allows to specify import declaration of configuration classes to be used by the HyperModel. This is an Inversion of
 * Control (IoC) container which manages all module dependencies, e.g., annotators, feature extractors, ml algorithms, so they can be
 * autowired in other HPO/pipeline component configurations. For example, algoritms configuration can contain parser, annotators and
 * feature extractors configurations.
 * <p>
 * Annotation for model declaration:
 *
 * @ModelDescription - specify additional model metadata like id, title, description, version.
 * @WorkflowComposer - specify the model workflow composer that will be used to convert the model configuration into a WF graph.
 * @ResultBuilder - specify the model results builder that will be used to do post-processing on the documents separately labeled by the
 * pipeline and models.
 */
@ModelDescription(
        code = "generic-binary-classification",
        title = "Generic Binary classification",
        description = "Generic Binary Classification Only Works On Two Classes",
        version = "${project.version}",
        type = ModelType.CLASSIFICATION
)
@WorkflowComposer(BinaryClassificationSe20Composer.class)
@ResultBuilder(SimpleViewFinalResultsBuilder.class)
@TrainingSetRequirements(minDocs = 1000, deltaDocs = 100)
@HypermodelConfiguration(GenericBinaryClassificationHypermodelConfiguration.class)
public class GenericBinaryClassificationHypermodel extends Hypermodel {

}
