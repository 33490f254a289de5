/*
 * Adapts an MnbFeatureExtractor into a language-model extractor. Its ratio file path starts as a
 * template with languageModelFolder and fileName placeholders, which onInit resolves before the
 * parent init runs. The folder comes from the init parameters with the config context appended as
 * a subfolder. The file name comes from MnbSvmUtils, based on extractor type, context and
 * extractor key. The same three values form the language-model code and configure the
 * MnbSubComposer returned as the sub-flow composer.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.nbsvm;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.dorsadex.nlp.uima.annotator.MnbFeatureExtractor;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelConstants;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelFE;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;

public class MnbLanguageModelFE<T extends Element> extends MnbFeatureExtractor<T> implements LanguageModelFE<T> {

	private static final String PARAM_FILE_NAME = "fileName";

	private int context;
	private NbLanguageModelFE.NbExtractorType extractorType;
	private List<String> dependencies;
	/**
	 * Starts as the default context, so unless it is set to null the model folder always gains a
	 * context subfolder.
	 */
	private String configContext = LanguageModelConstants.DEFAULT_CONFIG_CONTEXT;
	private String extractorKey = "tf";

	private MnbLanguageModelFE() {

	}

	public MnbLanguageModelFE(NbLanguageModelFE.NbExtractorType extractorType, int context,
							  FeatureExtractor<T> subExtractor) {
		// The resulting template is ${languageModelFolder}${fileName}, with nothing between them,
		// so the folder value must end with a separator.
		super(String.format("${%s}${%s}", "languageModelFolder",
				PARAM_FILE_NAME), subExtractor);
		this.context = context;
		this.extractorType = extractorType;
	}

	@Override
	public BaseSubFlowComposer getSubflowComposer() {
		// The prefix joins type and context with a dash; a type printing as X with context 3 gives
		// X-3.
		return new MnbSubComposer<T>(extractorType, context, subExtractor)
				.setExtractorKey(extractorKey)
				.setPrefix(extractorType.toString() + "-" + context);
	}

	public MnbLanguageModelFE<T> setExtractorKey(String extractorKey) {
		this.extractorKey = extractorKey;
		return this;
	}

	@Override
	public String toString() {
		return "MnbLanguageModelFE [extractorType=" + extractorType
				+ ", nbRatioFileName=" + nbRatioFileName + "]";
	}

	@Override
	public void onInit(Map<String, String> initParams) {
		try {
			String languageModelFolder = getLanguageModelFolder(initParams);
			// The template is resolved before delegating, so the parent init sees the final path.
			// Any failure, including a missing folder, is rethrown wrapped in SdkException.
			nbRatioFileName = injectValuesToNbRationFileNameTemplate(languageModelFolder);
			super.onInit(initParams);
		} catch (Exception e) {
			throw new SdkException(e);
		}
	}

	@Override
	public String getLanguageModelCode() {
		// With the default key, a type printing as X and context 2 give MNB_X_2_tf.
		return "MNB_" + extractorType.toString() + "_" + context + "_" + extractorKey;
	}

	@Override
	public List<String> getDependencies() {
		return dependencies;
	}

	@Override
	public LanguageModelFE<T> setDependencies(String... dependencies) {
		// Arrays.asList gives a fixed-size list backed by the argument array.
		this.dependencies = Arrays.asList(dependencies);
		return this;
	}

	@Override
	public void setConfigContext(String configContext) {
		this.configContext = configContext;
	}

	@Override
	public String getConfigContext() {
		return this.configContext;
	}

	private String getLanguageModelFolder(Map<String, String> initParams) {
		String languageModelFolder = initParams.get("languageModelFolder");
		Preconditions.checkNotNull(languageModelFolder, "Language model folder is not provided");
		if (this.configContext != null) {
			// Example: folder /models/ with context default gives /models/default/.
			languageModelFolder = languageModelFolder + this.configContext + "/";
		}
		return languageModelFolder;
	}

	private String injectValuesToNbRationFileNameTemplate(
			String languageModelFolder) {
		Map<String, Object> params = ImmutableMap.of(
				"languageModelFolder",
				languageModelFolder,
				PARAM_FILE_NAME,
				MnbSvmUtils.getModelFileName(extractorType, context,
						extractorKey));
		return new StrSubstitutor(params).replace(nbRatioFileName);
	}
}
