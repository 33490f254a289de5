/*
 * Shared flow for features that compare a numeric cell with the other cells of its column.
 * onDocumentStart groups each table's cells by column. For every cell whose trimmed text
 * Utilities.isNumber accepts, it asks the subclass's checkComparisonCondition whether to use the
 * positive or the negative feature. The chosen feature is stored under the cell when the element
 * type is a Cell, otherwise under each covered element of that type. extract only looks the
 * element up.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@DependsOn({Table.class, Cell.class})
public abstract class BaseCellNumberCompareToColumnNeighborCellsNumberValueFE<T extends Element> implements FeatureExtractor<T> {
	
	// Created in onInit rather than at declaration, so onInit must run before onDocumentStart or
	// extract touch the map.
	private transient Map<T, Feature> featureMap;
	
	@OnInit
	public void onInit(CacheBuilder cacheBuilder, Class<T> elementType) {
		featureMap = new HashMap<>();
		cacheBuilder.covered(Cell.class, Table.class);
		cacheBuilder.covered(elementType, Cell.class);
	}
	
	@OnDocumentStart
	public void onDocumentStart(Document document, Class<T> elementType) {
		
		document.findAll(Table.class).forEach(table -> {
			Collection<Cell> cells = document.findCovered(Cell.class, table);
			Map<Integer, List<Cell>> cellsByColumn = cells.stream()
					.collect(Collectors.groupingBy(Cell::getColumnIndex, Collectors.toList()));
			for(List<Cell> columnCells: cellsByColumn.values()){
				for(Cell cell: columnCells){

					// Non-numeric cells never get a feature, but they stay in columnCells, so
					// subclasses still see them when comparing.
					if(Utilities.isNumber(cell.getText().trim())){
						Feature feature;
						if(checkComparisonCondition(cell, columnCells)){
							feature = getPositiveFeatureForCell();
						}
						else{
							feature = getNegativeFeatureForCell();
						}
						assignFeature(document, cell, elementType, feature);
					}
				}
			}
			
		});
	}

	/**
	 * Checks the cell against the rest of its column neighbours.
	 */
	abstract protected boolean checkComparisonCondition(Cell cell, List<Cell> columnCells);

	// Either may return null to emit nothing for that outcome, since assignFeature ignores a null
	// feature.
	abstract protected Feature getPositiveFeatureForCell();
	abstract protected Feature getNegativeFeatureForCell();

	
	@Override
	public Collection<Feature> extract(Document document, T element) {
		if(featureMap.containsKey(element)){
			return Collections.singletonList(featureMap.get(element));
		}
		else{
			return Collections.emptyList();
		}
	}
	
	@OnDocumentComplete
	public void onDocumentComplete() {
		featureMap.clear();
	}
	
	private void assignFeature(Document document, Cell cell,  Class<T> elementType, Feature feature){
		if(feature != null){
			if (Cell.class.isAssignableFrom(elementType)) {
				// The unchecked cast is backed by the isAssignableFrom check above.
				featureMap.put((T) cell, feature);
			} else {
				// An element covered by several numeric cells keeps the feature of the last cell
				// processed, because put overwrites.
				for (T element : document.findCovered(elementType, cell)) {
					putElementFeature(feature, element);
				}
			}
		}
	}
	
	private void putElementFeature(Feature feature, T element){
			featureMap.put(element, feature);
	}
}
