/*
 * Rewrites the label and score of every ModelResult annotation in a CAS by passing their score
 * maps, as one sequence, to a tag-sequence processor chosen by class name. initialize builds the
 * processor once, each process call reuses it, and the outcomes are written back to the
 * annotations by position.
 */
package com.dorsadex.nlp.uima.annotator.ie.sequence;

import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.types.ModelResult;
import com.dorsadex.nlp.uima.util.ModelResultUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class SequenceProcessAnnotator extends JCasAnnotator_ImplBase {

	public static final String PARAM_SEQUENCE_PROCESSOR_CLASS_NAME = "sequenceProcessorClassName";

	@ConfigurationParameter(name = PARAM_SEQUENCE_PROCESSOR_CLASS_NAME,
			description = "provides the full name of the class that implements ISequenceOfTagsProcessor", mandatory = false,
			defaultValue = "com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceOfBIESOTagsProcessor")
	private String sequenceOfOutcomeProcessorClassName;

	private ISequenceOfTagsProcessor sequenceOfOutcomeProcessor;

	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);

		try {
			// The class is loaded by name and needs a public no-argument constructor; a missing
			// class, a missing constructor or a class that is not an ISequenceOfTagsProcessor each
			// end as a ResourceInitializationException.
			Class<?> clazz = Class.forName(sequenceOfOutcomeProcessorClassName);
			Constructor<?> ctor = clazz.getConstructor();
			sequenceOfOutcomeProcessor = (ISequenceOfTagsProcessor) ctor.newInstance();
		} catch (Exception e) {
			throw new ResourceInitializationException(e);
		}
	}

	@Override
	public void process(JCas jCas) throws AnalysisEngineProcessException {
		// Results are copied into a list in CAS index order, and that order is the sequence the
		// processor sees.
		List<ModelResult> results = new ArrayList<>(JCasUtil.select(jCas, ModelResult.class));
		List scoreMap = results.stream()
				.map(ModelResultUtils::getScoreMap).collect(Collectors.toList());

		List<Outcome> outcomes = sequenceOfOutcomeProcessor.process(scoreMap);

		// Outcome i overwrites result i, so the processor must return its outcomes in the same
		// order as its input.
		for (int i = 0; i < outcomes.size(); i++) {
			ModelResult result = results.get(i);
			Outcome outcome = outcomes.get(i);
			result.setName(outcome.getName());
			result.setScore(outcome.getScore());
		}
	}

	public static class Builder extends DescriptionBuilder<SequenceProcessAnnotator> {

		public Builder() {
			super(SequenceProcessAnnotator.class);
		}

		public Builder sequenceProcessorClass(String sequenceOfOutcomeProcessorClassName) {
			addParam(PARAM_SEQUENCE_PROCESSOR_CLASS_NAME, sequenceOfOutcomeProcessorClassName);
			return this;
		}

	}

}
