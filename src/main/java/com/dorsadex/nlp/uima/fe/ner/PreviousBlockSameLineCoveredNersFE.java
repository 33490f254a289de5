/*
 * Gives each focus item the named entity types found on the line at the same index in the block to
 * its left, in two independent forms. The UIMA form pairs lines of neighbouring blocks in onStart,
 * stores the types by focus position, reads them in extract and clears them in onComplete. The SDK
 * form fills its own map from a shared utility in onDocumentStart, reads it in extract and clears
 * it in onDocumentComplete. Each form keeps separate per-document state, so its start call must
 * run before its extract calls.
 */
package com.dorsadex.nlp.uima.fe.ner;

import com.dorsadex.nlp.uima.types.BlockAnnotation;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Feature extractor for named entity types correspondence between a line and the same line of the previous (left) block.
 * <p/>
 * Feature format on the <b>focus</b> annotation:
 * - <b>PBSLCN_&lt;NER_TYPE&gt;</b> with value 1 - the same line of the previous block had {@code NER_TYPE} named entity
 */
@DependsOn({LayoutBlock.class, Line.class, NamedEntity.class})
@FeatureName(PreviousBlockSameLineCoveredNersFE.FEATURE_NAME)
public class PreviousBlockSameLineCoveredNersFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
    implements FeatureExtractor<Element> {

  public static final String FEATURE_NAME = "PBSLCN";
  // Focus annotations with equal positions share one entry, and a later put replaces an earlier
  // one.
  private Map<Position, Collection<String>> featureMap = new TreeMap<>();

  public PreviousBlockSameLineCoveredNersFE() {
    super(FEATURE_NAME);
  }

  @Override
  public void onStart(Document document, Class<FOCUS_T> focusClass) {
    super.onStart(document, focusClass);
    Map<BlockAnnotation, Collection<LineAnnotation>> blocksLines = document.indexCovered(BlockAnnotation.class, LineAnnotation.class);
    for (Map.Entry<BlockAnnotation, Collection<LineAnnotation>> blocksLinesEntry : blocksLines.entrySet()) {
      BlockAnnotation block = blocksLinesEntry.getKey();
      BlockAnnotation leftNeighbor = block.getNeighborLeft();

      // Blocks without a left neighbour produce no features.
      if (leftNeighbor == null) {
        continue;
      }

      Collection<LineAnnotation> lines = blocksLinesEntry.getValue();
      Collection<LineAnnotation> leftLines = blocksLines.get(leftNeighbor);

      // Lines are paired by their order in the index, the i-th line of the block with the i-th
      // line of the left block, and pairing stops at the shorter block. Example: a block with
      // three lines beside a left block with two lines gives features only to its first two lines.
      Iterator<LineAnnotation> leftIterator = leftLines.iterator();
      Iterator<LineAnnotation> iterator = lines.iterator();
      while (leftIterator.hasNext() && iterator.hasNext()) {
        LineAnnotation leftLine = leftIterator.next();
        LineAnnotation line = iterator.next();
        Collection<String> mentionTypes = collectMentionTypes(leftLine);
        // A left line without entities adds nothing, so its partner line keeps no entry.
        if (!mentionTypes.isEmpty()) {
          // When the focus class is LineAnnotation or a subtype the line itself is the key;
          // otherwise every focus annotation covered by the line gets the same types.
          if (LineAnnotation.class.isAssignableFrom(focusClass)) {
            featureMap.put(Position.of(line), mentionTypes);
          }
          else {
            for (FOCUS_T t : document.selectCovered(focusClass, line)) {
              featureMap.put(Position.of(t), mentionTypes);
            }
          }
        }
      }
    }
  }

  @Override
  public Collection<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {
    Collection<String> mentionTypes = featureMap.get(Position.of(focus));
    if (mentionTypes == null) {
      return Collections.emptyList();
    }
    // One feature with value "1" is built for each stored entry, so a type appearing twice on the
    // left line yields two identical features.
    return mentionTypes.stream().map(mentionType -> {
      String featureName = Feature.createName(getName(), mentionType);
      return new Feature(featureName, "1");
    }).collect(Collectors.toList());
  }

  // Types are collected as a list, so repeated types stay.
  private static Collection<String> collectMentionTypes(LineAnnotation annotation) {
    return JCasUtil.selectCovered(NamedEntityMention.class, annotation)
        .stream()
        .map(mention -> mention.getMentionType())
        .collect(Collectors.toList());
  }

  @Override
  public void onComplete() {
    super.onComplete();
    featureMap.clear();
  }

  /**
   * Per-document state of the SDK form: focus element to the named entity types of the same line of the previous
   * element.
   */
  private final Map<Element, List<String>> elementFeatureMap = new HashMap<>();

  @OnDocumentStart
  public void onDocumentStart(com.dorsadex.vds.sdk.api.nlp.model.Document document, Class<? extends Element> focusClass) {
    // putAll adds to what is already there, so onDocumentComplete must clear the map between
    // documents.
    elementFeatureMap.putAll(ElementExtractorUtil.findPreviousElementSameLineNerTypes(document, LayoutBlock.class, focusClass));
  }

  @Override
  public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
    // Elements without an entry get no features; the others get PBSLCN_<type> features with value
    // 1.
    return elementFeatureMap.getOrDefault(element, Collections.emptyList())
        .stream()
        .map(mentionType -> new com.dorsadex.vds.sdk.api.nlp.fe.Feature(FEATURE_NAME + "_" + mentionType, 1D))
        .collect(Collectors.toList());
  }

  @OnDocumentComplete
  public void onDocumentComplete() {
    elementFeatureMap.clear();
  }
}
