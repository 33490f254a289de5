package com.dorsadex.nlp.uima.fe.cell.rowFEs;

import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

/**
 * Extracts all tokens that exist in the same Row as spotlight cell
 */

public class CellSimpleCoveredTokenInRowFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>{

	/**
	 * Uses the feature name prefix "CSCTIR_". The prefix is added to each extracted
	 * feature name as is.
	 */
	public CellSimpleCoveredTokenInRowFE() {
		super("CSCTIR_");
	}

	@Override
	public Collection<Feature> extract( Document document, FOCUS_T focusAnnotation ) throws FeatureExtractorException {
		JCas jCas = document.getJCas();

		RowAnnotation row = SingleCoveringAnnotationCache.getFocusRow(jCas, focusAnnotation);

		// A focus with no covering row yields no features.
		if ( row == null ) {
			return Collections.emptyList();
		}

		// Gives one feature with value "1" per distinct trimmed, lowercased token text anywhere in
		// the row, including the focus cell itself. For example, "Total" and "total" both give the
		// single feature "CSCTIR_total".
		return JCasUtil.selectCovered(Token.class, row).stream()
				.map(token->token.getCoveredText().trim().toLowerCase())
				.distinct()
                .map(s -> new Feature(getName() + s, "1"))
                .collect(Collectors.toList());
	}

}
