/*
 * Maps each focus annotation to the label the chunking assigns it, keeping focus order through a
 * LinkedHashMap. Labels are paired with focus annotations by index, so the prediction list must be
 * no longer than focusAnnotations. Any label ending in "-O" is collapsed to the plain outside
 * label "O".
 */
package com.dorsadex.nlp.uima.annotator.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.chunking.Chunking;
import org.cleartk.score.type.ScoredAnnotation;

public class OutcomeUtils {

	public static <FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation> Map<FOCUS_T, String>
			createOutcomes(JCas jCas, Chunking<String, FOCUS_T, CHUNK_TYPE> ieChunking,
						   List<FOCUS_T> focusAnnotations, List<CHUNK_TYPE> chunkAnnotations) throws AnalysisEngineProcessException {
		Map<FOCUS_T, String> outcomes = new LinkedHashMap<>();
		List<String> predictionsLabels = ieChunking.createOutcomes(jCas, focusAnnotations, chunkAnnotations);
		//apply outcomes
		for (int i = 0; i < predictionsLabels.size(); i++) {
			String label = predictionsLabels.get(i);
			// For example, "B-O" and "I-O" both become "O", while "B-Name" is kept as it is.
			if (label.endsWith("-O")) {
				label = "O";
			}
			outcomes.put(focusAnnotations.get(i), label);
		}
		return outcomes;
	}

}
