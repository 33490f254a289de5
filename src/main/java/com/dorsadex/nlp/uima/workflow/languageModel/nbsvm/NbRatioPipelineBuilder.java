/*
 * Builds the two-class pipeline: it reads a single CAS and runs TrainNbSvmAnnotator on the tf
 * model paths of a positive and a negative class, writing to nbRatioFile. Each path is the
 * language model folder joined directly with the class name.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.nbsvm;

import com.dorsadex.nlp.uima.annotator.tfidf.TfIdfFEAnnotator;
import com.dorsadex.nlp.uima.pipeline.dividends.classifier.TrainNbSvmAnnotator;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.reader.SingleCasReader;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;

import java.util.Map;

public class NbRatioPipelineBuilder implements IPipelineBuilder {

	public static final String PARAM_LANGUAGE_MODEL_FOLDER = "languageModelFolder";
	public static final String PARAM_NB_RATIO_FILE = "nbRatioFile";

	@Override
	public IPipeline buildPipeline(Map<String, Object> params) throws Exception {
		String languageModelFolder = (String) params.get(PARAM_LANGUAGE_MODEL_FOLDER);
		String nbRatioFile = (String) params.get(PARAM_NB_RATIO_FILE);

		// The class names come from the keys "positiveClass" and "negativeClass" and have no
		// default.
		String positiveClassName = (String) params.get("positiveClass");
		String negativeClassName = (String) params.get("negativeClass");

		return new CustomWorkflowPipeline("Create dictionary")
				.setCollectionReader(SingleCasReader.getReaderDescription())
				.addComponent(TrainNbSvmAnnotator.getDescription(
						TfIdfFEAnnotator.tfModelPath(languageModelFolder + positiveClassName),
						TfIdfFEAnnotator.tfModelPath(languageModelFolder + negativeClassName),
						nbRatioFile));
	}
}
