package com.dorsadex.nlp.uima.fe.cell.rowFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 *  For focus cell exracts all machine tags used for cells from the same row that are on the left of the focus cell
 *
 *  Example:
 *  Row: some_value | some value | N/A, with focus cell 'N/A'
 *
 *  there 'N/A' is focus cell and two cells on the left (Address and Text), so the extracted features will be (using special naming convention CellTagsUsedOnLeftInSameRow_<TAG_NAME>)
 *  CellTagsUsedOnLeftInSameRow_Address = 1, CellTagsUsedOnLeftInSameRow_Text = 1
 */
@Deprecated
public class CellTagsUsedOnLeftInSameRowFE< FOCUS_T extends Annotation > extends BaseFeatureExtractor< FOCUS_T > {
	public static final String FEATURE_NAME = "CellTagsUsedOnLeftInSameRow_";

	public CellTagsUsedOnLeftInSameRowFE() {
		super(FEATURE_NAME);
	}

	@Override
	public Collection< Feature > extract( Document document, FOCUS_T focusAnnotation ) throws FeatureExtractorException {
		List<Feature> features = new ArrayList<>();
		JCas jCas = document.getJCas();
		
		// A focus outside any cell yields no features.
		CellAnnotation cell = SingleCoveringAnnotationCache.getFocusCell(jCas, focusAnnotation);
		
		if( cell == null ) {
			return Collections.emptyList();
		}
		
		// A set, so a tag repeated by several left cells yields only one feature.
		Set<String> cellTagsUsed = new HashSet<>();
		CellAnnotation leftCell = cell.getNeighborLeft();
		// Follows neighbor links leftward until none remains, so the leftmost cell of a row yields
		// an empty list.
		while( leftCell != null ) {
			String tag = leftCell.getMachineTag();
			if ( !cellTagsUsed.contains( tag ) ) {
				cellTagsUsed.add( tag );
			}
			
			leftCell = leftCell.getNeighborLeft();
		}
		
		// Each tag becomes a feature named prefix plus tag, with value "1". Left tags "Address"
		// and "Text" give CellTagsUsedOnLeftInSameRow_Address and
		// CellTagsUsedOnLeftInSameRow_Text, in HashSet iteration order.
		List<Feature> cellTagsUsedFE = cellTagsUsed.stream()
												   .map( tag -> new Feature( getName() + tag, "1" ))
												   .collect( Collectors.toList() );
		features.addAll( cellTagsUsedFE );

		return features;
	}

}
