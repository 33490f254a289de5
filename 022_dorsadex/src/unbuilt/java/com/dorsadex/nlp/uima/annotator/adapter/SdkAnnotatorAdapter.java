/*
 * Runs a configured, ordered list of SDK annotators over each UIMA document, with each run under a
 * time-limited executor. initialize loads the annotators from either a serialized configuration
 * file or a JSON string, sorts them, and fires each one's init lifecycle event. It then builds the
 * executor from the timeout settings. process converts the JCas into a UimaDocument, lets the
 * executor hand out annotators one at a time, and then writes the document back. destroy fires the
 * destroy events and shuts the executor down, and the nested Builder produces the component
 * description using these same parameter names.
 */
package com.dorsadex.nlp.uima.annotator.adapter;

import com.dorsadex.nlp.uima.annotator.AnnotatorProcessingType;
import com.dorsadex.nlp.uima.annotator.AnnotatorSorter;
import com.dorsadex.nlp.uima.annotator.util.AnnotatorProcessingUtils;
import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpaceUtil;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.util.ParameterSerializationUtil;
import com.dorsadex.nlp.uima.util.timeout.TimeLimitComponentExecutor;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.nlp.uima.model.lifecycle.ComponentContext;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdkAnnotatorAdapter extends JCasAnnotator_ImplBase {

	private static final Logger logger = LoggerFactory.getLogger(SdkAnnotatorAdapter.class);

	private static final String PARAM_PROCESSORS_TYPE = "processorsType";

	private static final String PARAM_FIELDS_JSON = "fieldsJson";

	private static final String PARAM_ANNOTATORS_JSON = "annotatorsJson";

	private static final String PARAM_RESOURCES_DIR = "resourcesDir";

	private static final String PARAM_INTERRUPT_ON_TIMEOUT = "interruptOnTimeout";

	/**
	 * Kept as a string because annotation defaultValue attributes are strings; it is parsed into
	 * the int timeout field, in seconds.
	 */
	private static final String ANNOTATOR_TIME_LIMIT_DEFAULT = "60";

	/**
	 * When this is not blank it takes precedence over annotatorsJson; see getAnnotators.
	 */
	@ConfigurationParameter(
			name = "configurationFilePath",
			description = "File with serialized configuration",
			mandatory = false
	)
	protected String configurationFilePath;

	@ConfigurationParameter(
			name = PARAM_RESOURCES_DIR,
			description = "Resources Directory",
			mandatory = false
	)
	protected String resourcesDir;

	@ConfigurationParameter(
			name = PARAM_ANNOTATORS_JSON,
			description = "Annotators json, used if configuration file is not provided",
			mandatory = false
	)
	protected String annotatorsJson;

	/**
	 * No mandatory flag is given, so uimaFIT treats this parameter as required; it selects how
	 * process converts the JCas to and from a UimaDocument.
	 */
	@ConfigurationParameter(
			name = PARAM_PROCESSORS_TYPE,
			description = "FQN for processors configuration class"

	)
	protected AnnotatorProcessingType type;

	@ConfigurationParameter(
			name = PARAM_FIELDS_JSON,
			description = "Fields data from request",
			mandatory = false
	)
	protected String fieldsJson = FieldInfoJsonUtils.DEFAULT_FIELD_INFO_LIST_JSON;

	/**
	 * Passed to the executor as its check period in seconds, so the default gives a 60 second
	 * period.
	 */
	@ConfigurationParameter(
			name = "annotatorTimeLimit",
			mandatory = false,
			description = "Annotator timeout (seconds)",
			defaultValue = ANNOTATOR_TIME_LIMIT_DEFAULT
	)
	private int timeout;

	@ConfigurationParameter(
			name = "numberOfAnnotatorTimeoutsToBan",
			mandatory = false,
			description = "num timeouts to ban",
			defaultValue = "3"
	)
	private int numOfTimeoutsToBan;

	@ConfigurationParameter(
			name = PARAM_INTERRUPT_ON_TIMEOUT,
			mandatory = false,
			description = "interrupt on timeout",
			defaultValue = "false"
	)
	private boolean interruptOnTimeout;

	private LifecycleEventExecutor eventExecutor = LifecycleEventExecutor.getInstance();
	/**
	 * initialize replaces this with the sorted list, and that same list is handed to the executor
	 * and later walked for destroy events.
	 */
	private List<Annotator> annotators = new ArrayList<>();

	private TimeLimitComponentExecutor<Annotator> componentExecutor;


	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);
		// Published in the shared ComponentContext as a Path under "resourcesPath" before any
		// annotator is loaded or initialized; when resourcesDir is absent nothing is set.
		if (resourcesDir != null) {
			ComponentContext.getInstance().setParameter("resourcesPath", Paths.get(resourcesDir));
		}

		try {
			annotators = getAnnotators();
			// Init events fire in sorted order with an empty parameter map; an IOException from
			// reading the JSON is rethrown as ResourceInitializationException.
			annotators.forEach(annotator -> eventExecutor.executeInit(annotator, Collections.emptyMap()));
		} catch (IOException e) {
			throw new ResourceInitializationException(e);
		}

		// Built only after the annotators are loaded and initialized, because it takes that list.
		componentExecutor = new TimeLimitComponentExecutor.Builder<>(annotators)
				.checkPeriod(timeout, TimeUnit.SECONDS)
				.numOfTimeoutsToBan(numOfTimeoutsToBan)
				.interruptOnTimeout(interruptOnTimeout)
				.build();
	}

	@Override
	public void process(JCas jCas) throws AnalysisEngineProcessException {

		try {
			UimaDocument doc = AnnotatorProcessingUtils.getUimaDocument(type, jCas, fieldsJson);

			// Inside the callback the controller decides which annotator comes next, and polling
			// continues until it returns empty. An exception from one annotator is logged and
			// reported with onError instead of ending the loop, so the remaining annotators still
			// run on the same document.
			componentExecutor.execute(controller -> {

				Optional<Annotator> annotatorOptional = controller.poll();
				while(annotatorOptional.isPresent()) {
					Annotator annotator = annotatorOptional.get();
					try {
						annotator.process(doc);
						controller.onCompleted(annotator);
					} catch (Exception e) {
						logger.error("Error during annotator usage:", e);
						controller.onError(annotator);
					}

					annotatorOptional = controller.poll();
				}

			});

			// Flushing happens only after execute returns, so every annotator's changes to doc are
			// written back together; any exception from conversion, execution or flushing becomes
			// an AnalysisEngineProcessException.
			AnnotatorProcessingUtils.flushUimaDocument(type, doc);

		} catch (Exception e) {
			throw new AnalysisEngineProcessException(e);
		}

		// Reached only when nothing above threw, so a failed document is not reported as
		// completed.
		componentExecutor.onDocumentCompleted();
	}

	@Override
	public void destroy() {
		super.destroy();
		// Destroy events fire in the same sorted order as the init events, and before the executor
		// itself is destroyed.
		annotators.forEach(annotator -> eventExecutor.executeDestroy(annotator, Collections.emptyMap()));

		componentExecutor.destroy();
	}

	/**
	 * As a side effect this also assigns the loaded, unsorted list to the annotators field;
	 * initialize then overwrites the field with the value returned by AnnotatorSorter.sort. A null
	 * result from either loader becomes an empty list, so the sorter never receives null.
	 */
	protected List<Annotator> getAnnotators() throws IOException {

		if (StringUtils.isNotBlank(configurationFilePath)) {
			annotators = loadAnnotatorsFromFile();
		} else {
			annotators = loadAnnotatorsFromJson();
		}

		if (annotators == null) {
			annotators = Collections.emptyList();
		}

		return new AnnotatorSorter(annotators).sort();
	}

	private List<Annotator> loadAnnotatorsFromFile() {
		// The file's parameter map must hold the annotators under the key "annotators"; wrapAsList
		// turns that value into the list.
		Map<String, Object> parameters = ParameterSerializationUtil.loadParameters(new File(configurationFilePath));
		return ParameterSpaceUtil.wrapAsList(parameters.get("annotators"));
	}

	private List<Annotator> loadAnnotatorsFromJson() throws IOException {
		// Reads annotatorsJson into an object and wraps it as a list; a JSON read failure surfaces
		// as IOException.
		return ParameterSpaceUtil.wrapAsList(JsonSerializationUtil.readObjectFromString(annotatorsJson));
	}

	/**
	 * The Builder constructor is private, so this factory is the way to obtain one.
	 */
	public static Builder builder(String key) {
		return new Builder(key);
	}

	public static class Builder extends DescriptionBuilder<SdkAnnotatorAdapter> {

		private Builder(String key) {
			super(SdkAnnotatorAdapter.class, key);
		}

		public Builder configurationFilePath(String configurationFilePath) {
			addParam("configurationFilePath", configurationFilePath);
			return this;
		}

		public Builder annotatorsJson(String annotatorsJson) {
			addParam(PARAM_ANNOTATORS_JSON, annotatorsJson);
			return this;
		}

		public Builder processorsType(AnnotatorProcessingType type) {
			addParam(PARAM_PROCESSORS_TYPE, type);
			return this;
		}

		public Builder fieldsJson(String fieldsJson) {
			addParam(PARAM_FIELDS_JSON, fieldsJson);
			return this;
		}

		public Builder resourcesDir(String resourcesDir) {
			addParam(PARAM_RESOURCES_DIR, resourcesDir);
			return this;
		}

		/**
		 * A null value adds no parameter, which leaves the default of 60 seconds in effect;
		 * numTimeoutsToBan likewise leaves its default of 3.
		 */
		public Builder timeout(Integer value) {
			if (value != null) {
				addParam("annotatorTimeLimit", value);
			}
			return this;
		}

		public Builder numTimeoutsToBan(Integer value) {
			if (value != null) {
				addParam("numberOfAnnotatorTimeoutsToBan", value);
			}
			return this;
		}

		/**
		 * This setter takes a primitive, so unlike the timeout setters it always adds the
		 * parameter.
		 */
		public Builder interruptOnTimeout(boolean value) {
			addParam(PARAM_INTERRUPT_ON_TIMEOUT, value);
			return this;
		}

	}
}
