/*
 * Turns a JSON parameter into a list of feature extractors for a TF-IDF feature-extraction
 * annotator. It runs their init lifecycle step with the language model folder, the inherited index
 * builder and the focus element class, then registers each extractor with the annotator.
 */
package com.dorsadex.nlp.uima.pipeline.dividends.classifier;

import com.dorsadex.nlp.uima.annotator.tfidf.TfIdfFEAnnotator;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.fit.descriptor.ConfigurationParameter;

public class DynamicDividendsClassifierFeatures extends TfIdfFEAnnotator {

	@ConfigurationParameter(name = "FE", mandatory = false)
	private String featureExtractorsJson;

	@ConfigurationParameter(name = "languageModelFolder", mandatory = false)
	private String languageModelFolder;

	@Override
	protected void initExtractors() {
		// This map is copied into a HashMap below, because the singleton map cannot be modified.
		final Map<String, String> params = Collections.singletonMap("languageModelFolder", languageModelFolder);

		try {
			if (featureExtractorsJson != null) {
				final List<FeatureExtractor> featureExtractors =
						(List<FeatureExtractor>) JsonSerializationUtil.readObjectFromString(featureExtractorsJson);

				final LifecycleEventExecutor lifecycleEventExecutor = LifecycleEventExecutor.getInstance();
				// Init runs on the whole list before any extractor is registered, so each
				// extractor is added only after it has been initialized.
				lifecycleEventExecutor.executeInit(featureExtractors, new HashMap<>(params),
						this.indexBuilder, this.FOCUS_ELEMENT_CLASS);

				if (featureExtractors.isEmpty()) {
					getLogger().warn("Feature extraction without configured extractors");
				} else {
					featureExtractors.forEach(this::addExtractor);
				}
			}
		} catch (IOException e) {
			// A read failure is logged rather than thrown, so the annotator is left without the
			// extractors from the JSON.
			getLogger().error(e);
		}
	}
}
