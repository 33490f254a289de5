/*
 * Declares a feature extractor that also supplies a language-model code, a sub-flow composer, a
 * list of dependency strings and a settable config context.
 */
package com.dorsadex.nlp.uima.workflow.languageModel;

import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.List;

public interface LanguageModelFE<T extends Element> extends FeatureExtractor<T>  {
	
	public String getLanguageModelCode();
	
	public BaseSubFlowComposer getSubflowComposer();
	
	public LanguageModelFE<T> setDependencies(String... dependencies);
	
	public List<String> getDependencies();
	
	/**
	 * LanguageModelUtil computes and sets this from the dependencies on a cloned extractor when it
	 * is null.
	 */
	public void setConfigContext(String configContext);
	
	public String getConfigContext();

}
