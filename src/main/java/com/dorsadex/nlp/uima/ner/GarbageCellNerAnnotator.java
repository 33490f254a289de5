/*
 * Marks table cells whose column carries no distinguishing content. It collects CellAnnotations
 * covered by every TableAnnotation and groups them by column number. For each column whose
 * non-empty cells share one text, it adds a "garbage_cell" NamedEntityMention with score 1.0 over
 * each cell.
 */
package com.dorsadex.nlp.uima.ner;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ne.type.NamedEntityMention;

public class GarbageCellNerAnnotator extends JCasAnnotator_ImplBase {

  public static final String MENTION_TYPE="garbage_cell";
  /**
   * Fixed score given to every mention this annotator creates.
   */
  private static final Double HIGH_CONFIDENCE = 1.0;

  public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
    return AnalysisEngineFactory.createEngineDescription(GarbageCellNerAnnotator.class);
  }

  @Override
  public void process(JCas aJCas) throws AnalysisEngineProcessException {

    Collection<TableAnnotation> collection = JCasUtil.select(aJCas, TableAnnotation.class);
    // One map serves all tables, so cells with the same column number in different tables are
    // pooled and judged together.
    Map<Integer, List<CellAnnotation>> cellAnnMap = new HashMap<>();

    for (TableAnnotation table : collection) {

      List<CellAnnotation> cellAnotations = JCasUtil.selectCovered(CellAnnotation.class, table);

      for (CellAnnotation cell : cellAnotations) {
        int columnNumber = cell.getColumnNumber();
        if (!cellAnnMap.containsKey(columnNumber)) {
          cellAnnMap.put(columnNumber, new ArrayList<>());
        }
        cellAnnMap.get(columnNumber).add(cell);
      }
    }

    // a column whose non-empty cells all hold the same text is marked as garbage
    for (int columnNumber : cellAnnMap.keySet()) {

      // Starts true, so a column whose cells are all empty after trimming, or that has a single
      // non-empty value, is marked.
      boolean assessment = true;
      String value = "";

      for (CellAnnotation cell : cellAnnMap.get(columnNumber)) {
        String coveredText = cell.getCoveredText().trim();
        if (coveredText.isEmpty()) {
          continue;
        }
        if (value.isEmpty()) {
          value = coveredText;
        } else {
          // Comparison ignores case, so "N/A" and "n/a" count as the same value; the first
          // mismatch ends the scan.
          assessment = coveredText.equalsIgnoreCase(value);
          if (!assessment) {
            break;
          }
        }
      }

      if (assessment) {
        // Every cell of a marked column gets a mention spanning exactly its begin and end, empty
        // cells included.
        for (CellAnnotation cell : cellAnnMap.get(columnNumber)) {
          NamedEntityMention FirstNameMention = new NamedEntityMention(aJCas);
          FirstNameMention.setBegin(cell.getBegin());
          FirstNameMention.setEnd(cell.getEnd());
          FirstNameMention.setMentionType(MENTION_TYPE);
          FirstNameMention.setScore(HIGH_CONFIDENCE);
          FirstNameMention.addToIndexes();
        }
      }
    }

  }
}
