/*
 * Emits one string feature, "true" or "false", telling whether every cell reached through the
 * focus cell's left and right neighbour links has the same character-shape pattern as the focus
 * cell. Shapes map each character to a class and run-length encode the classes. No focus cell
 * yields no features; a cell with no neighbours yields "true".
 */
package com.dorsadex.nlp.uima.fe.cell.rowFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * 	Checks that all cells in the same row have the same x1x1N1 shape pattern as the focus cell.
 * 
 *  Example: ab 5 fd 12 has the shape pattern x2 1N1 1x2 1N2
 * 
 */
public class CellX1x1N1PatternSameInRowFE< FOCUS_T extends Annotation > extends BaseFeatureExtractor< FOCUS_T > {
	public static final String FEATURE_NAME = "CellX1x1N1PatternSameInRow";

	public CellX1x1N1PatternSameInRowFE() {
		super(FEATURE_NAME);
	}

	@Override
	public Collection< Feature > extract( Document document, FOCUS_T focusAnnotation ) throws FeatureExtractorException {
		List<Feature> features = new ArrayList<>();
		JCas jCas = document.getJCas();
		
		CellAnnotation cell = SingleCoveringAnnotationCache.getFocusCell(jCas, focusAnnotation);
		
		if( cell == null ) {
			return Collections.emptyList();
		}
		
		String focusCellShape = toShapePattern( cell.getCoveredText().trim() );
		
		CellAnnotation leftCell = cell.getNeighborLeft();
		// Starts true so a lone cell, or one whose neighbours all match, passes; the first
		// mismatch on either side stops that scan.
		boolean isItShapeX1x1N1 = true;
		while( leftCell != null ) { //check left
			String cellShape = toShapePattern( leftCell.getCoveredText().trim() );
			
			if ( !focusCellShape.equals( cellShape ) ) {
				isItShapeX1x1N1 = false;
				break;
			}
			
			leftCell = leftCell.getNeighborLeft();
		}
		
		// The right side is scanned only when the left side found no mismatch, since one mismatch
		// already settles the result.
		if ( isItShapeX1x1N1 ) {//if all cells on the left have the focus cell's shape, let's check the right cells
			CellAnnotation rightCell = cell.getNeighborRight();
			while( rightCell != null ) { 
				String cellShape = toShapePattern( rightCell.getCoveredText().trim() );
				
				if ( !focusCellShape.equals( cellShape ) ) {
					isItShapeX1x1N1 = false;
					break;
				}
				
				rightCell = rightCell.getNeighborRight();
			}
		}
		
		features.add( new Feature( getName(), Boolean.toString( isItShapeX1x1N1 ) ) );


		return features;
	}
	
	private String toShapePattern(String word) {
		String shapePattern = "";
		
		word = word.trim();
		
		// Blank text gives an empty pattern, so a blank focus cell matches only other blank cells.
		if ( word.length() == 0 ) {
			return "";
		}
		
		char curCharShape = toCharShape( word.charAt( 0 ) );
		int count = 1;
		
		for( int i=1; i<word.length(); ++i ) {

			char c = toCharShape( word.charAt( i ) );

			if( c == curCharShape ) {
				count++; 
			}
			else {
				// A change of class closes the current run: "Ab-3" yields X1, x1, _1, then N1
				// after the loop, giving "X1x1_1N1".
				shapePattern = shapePattern + Character.toString( curCharShape ) + Integer.toString( count );

				curCharShape = c;
				count = 1;
			}
			
		}
		
		// Writes the last run, which the loop never flushes.
		shapePattern = shapePattern + Character.toString( curCharShape ) + Integer.toString( count );
		
		return shapePattern;
	}
	
	/**
	 * Only ASCII letters and digits get their own classes; accented letters, tabs and other
	 * characters all become '_', while a plain space keeps its own class.
	 */
	private char toCharShape( char c ) {
		if( isUpperCase(c) ) {
			return 'X'; //Uppercase characters
		}
		else if( isLowerCase(c) ) {
			return 'x'; //Lowercase characters
		}
		else if ( isDigit( c ) ) {
			return 'N'; //Digits
		}
		else if ( c == ' ' ) {
			return ' ';
		}
		
		return '_';
	}
	
	private static boolean isLowerCase(char c) {
		return (c >= 'a') && (c <= 'z');
	}
	
	private static boolean isUpperCase( char c ) {
		return( c >= 'A' ) && ( c <= 'Z' );
	}
	
	private static boolean isDigit( char c ) {
		return( c >= '0' ) && ( c <= '9' );
	}

}
