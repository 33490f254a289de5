/*
 * Converts between gold fields and outcomes for sub-chunks. createOutcomes derives outcomes from a
 * document's sub-chunks and field golds, and createChunks builds fields from sub-chunks and a list
 * of outcomes.
 */
package com.dorsadex.nlp.uima.chunking;

import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.GoldField;

import java.util.List;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;

public interface Chunking<OUTCOME_TYPE, SUB_CHUNK_TYPE extends Element, CHUNK_TYPE extends GoldField> {
	List<OUTCOME_TYPE> createOutcomes(Document doc, List<SUB_CHUNK_TYPE> subChunks, List<CHUNK_TYPE> fieldGolds)
			throws AnalysisEngineProcessException;

	List<CHUNK_TYPE> createChunks(Document doc, List<SUB_CHUNK_TYPE> subChunks, List<OUTCOME_TYPE> chunks)
			throws AnalysisEngineProcessException;
}
