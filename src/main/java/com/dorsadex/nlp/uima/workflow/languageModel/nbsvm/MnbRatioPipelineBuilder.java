/*
 * Builds a pipeline that reads a single CAS and runs TrainMnbAnnotator for any number of classes.
 * It reads a JSON list of class names, maps each name to a per-class model path under the language
 * model folder, and passes that map as JSON together with the target ratio file.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.nbsvm;

import com.dorsadex.nlp.uima.annotator.tfidf.TfIdfFEAnnotator;
import com.dorsadex.nlp.uima.pipeline.dividends.classifier.TrainMnbAnnotator;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.reader.SingleCasReader;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MnbRatioPipelineBuilder implements IPipelineBuilder {

	public static final String PARAM_LANGUAGE_MODEL_FOLDER = "languageModelFolder";
	public static final String PARAM_NB_RATIO_FILE = "nbRatioFile";
    public static final String PARAM_EXTRACTOR_KEY = "extractorKey";

	@Override
	public IPipeline buildPipeline(Map<String, Object> params) throws Exception {
		String languageModelFolder = (String) params.get(PARAM_LANGUAGE_MODEL_FOLDER);
		String nbRatioFile = (String) params.get(PARAM_NB_RATIO_FILE);
		// When no extractor key is given, "tf" is used to pick which per-class model path
		// getModelPath returns.
		String extractorKey = (String) params.getOrDefault(PARAM_EXTRACTOR_KEY, "tf");

		// classNames arrives as a JSON string and is parsed into a raw list whose elements are
		// used as strings.
		List<String> classNames = (List) JsonSerializationUtil.readObjectFromString((String) params.get("classNames"));
		Map<String, String> dataSet = new HashMap<>();
		for (String className : classNames) {
            // The folder and class name are joined with no separator, so the folder must end with
            // one. For example, "lm/" and "pos" give "lm/pos".
            dataSet.put(className, TfIdfFEAnnotator.getModelPath(extractorKey, languageModelFolder + className));
		}

		return new CustomWorkflowPipeline("Create dictionary")
				.setCollectionReader(SingleCasReader.getReaderDescription())
				.addComponent(TrainMnbAnnotator.getDescription(JsonSerializationUtil.writeObjectToString(dataSet), nbRatioFile));
	}
}
