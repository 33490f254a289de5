/*
 * Composes, for one field, a two-task sub-flow that scores candidate tokenizers and then picks
 * one. The first task gets the field as JSON, the document parser, a tokenizer id list and the
 * training set, and is pointed at a tokenizer statistics folder. The second task reads that same
 * folder, writes an aggregated CSV, and copies configuration from the pre-evaluation config
 * directory into the per-model evaluation config directory. The order of the two addTask calls
 * matters because the tasks share that statistics folder.
 */
package com.dorsadex.automl.search.ie.composer.submodel;

import com.dorsadex.automl.search.tokenizer.CalculateTokenizerStatisticsTask;
import com.dorsadex.automl.search.tokenizer.SelectBestTokenizerTask;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.util.function.UnaryOperator;

public class BestTokenizerFinderSubComposer extends BaseSubFlowComposer {

  private final AutoMLDocumentParser documentParser;
  private final FieldInfo field;

  public BestTokenizerFinderSubComposer(FieldInfo field,
      AutoMLDocumentParser documentParser) {
    this.field = field;
    this.documentParser = documentParser;
  }

  @Override
  protected void mainFlow() {
    // Serialized once and passed only to the statistics task; the selection task receives no field
    // data.
    String subModelFieldJson = FieldInfoJsonUtils.wrapFieldInfo(field);
    String subModel = field.getCode();
    String workEvalConfigDir = ComposerDefaultConfig.work_eval_perModel_dir + "config/";

    // Prefixes each base name with "SubModel" and the field code, so this sub-flow composed for
    // several fields yields distinct task names.
    UnaryOperator<String> createTaskName =
        (baseName) -> ComposerUtil.addPrefixes(baseName, "SubModel", subModel);

    addTask(createTaskName.apply("Calculate Tokenizers statistics")
        , new CalculateTokenizerStatisticsTask
                .Descriptor()
            .documentParser(documentParser)
            .fieldsJson(subModelFieldJson)
            .componentRegisterPath(ComposerDefaultConfig.work_eval_component_register_dir)
            .tokenizerIdsFile(ComposerDefaultConfig.work_preEval_experiment_config_dir + "tokenizer-ids.txt")
            .tokenizerStatisticsFolder(ComposerDefaultConfig.work_preEval_experiment_tokenizer_statistics_dir)
            .trainingSetFolder("${workingFolder}input/training-set/"));

    addTask(createTaskName.apply("Select Best Tokenizer"), new SelectBestTokenizerTask.Descriptor()
        .componentRegister(ComposerDefaultConfig.work_eval_component_register_dir)
        .tokenizerStatisticsFolder(ComposerDefaultConfig.work_preEval_experiment_tokenizer_statistics_dir)
        .aggregatedStatistics(ComposerDefaultConfig.work_preEval_experiment_tokenizer_dir +
            "aggregated-tokenizer-statistics.csv")
        .configurationInput(ComposerDefaultConfig.work_preEval_experiment_config_dir)
        .configurationOutput(workEvalConfigDir)
    );
  }
}
