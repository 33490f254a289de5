/*
 * Adds an inline CSS style attribute to extraction tag annotations in one configured view. A hash
 * of the tag name gives the colors, and the chunk_type attribute picks special styles for FN, FP
 * and TN chunks. The tabnumber attribute adds an extra border. A set of already styled spans,
 * shared across one applyStyles call, keeps later annotations on the same span from adding a
 * second border.
 */
package com.dorsadex.nlp.uima.annotator;

import com.google.common.collect.Sets;
import com.dorsadex.nlp.uima.docparser.IeTagAnnotator;
import com.dorsadex.nlp.uima.types.ExtractionTagAnnotation;
import com.dorsadex.nlp.uima.types.TagAnnotation;
import com.dorsadex.nlp.uima.util.TagUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;

public class ColoringTagAnnotationAnnotator extends JCasAnnotator_ImplBase {

  public static final String CHUNK_TYPE_ATTR_NAME = "chunk_type";

  public static final String PARAM_VIEW = "View";

  private static final String CANDIDATE_TAG_NAME = "candidate";

  private static final String TABNUMBER_MULTI = "multi";

  private static final String TABNUMBER_NONE = "none";

  @ConfigurationParameter(name = PARAM_VIEW, mandatory = true, description = "working view")
  private String viewName;

  public static AnalysisEngineDescription getDescription(String viewName)
      throws ResourceInitializationException {
    TypeSystemDescription typeSystem = TypeSystemDescriptionFactory.createTypeSystemDescription(TagAnnotation.class.getName());
    return AnalysisEngineFactory.createEngineDescription(ColoringTagAnnotationAnnotator.class, typeSystem,
        PARAM_VIEW, viewName);
  }

  @Override
  public void process(JCas jCas) throws AnalysisEngineProcessException {
    try {
      JCas view = jCas.getView(viewName);
      applyStyles(view);
    } catch (Exception e) {
      throw new AnalysisEngineProcessException(e);
    }
  }

  private void applyStyles(JCas jCas) {
    Set<Pair<Integer, Integer>> modifiedSpans = Sets.newHashSet();

    // Dedicated ExtractionTagAnnotation instances are used when present. Only when the view has
    // none are plain TagAnnotations filtered with IeTagAnnotator.isExtractionTag.
    List<TagAnnotation> annotations = new ArrayList<>(JCasUtil.select(jCas, ExtractionTagAnnotation.class));

    if (annotations.isEmpty()) {
      annotations = JCasUtil.select(jCas, TagAnnotation.class).stream()
          .filter(IeTagAnnotator::isExtractionTag)
          .collect(Collectors.toList());
    }

    // non-candidate tags are styled first so candidates do not take their borders
    for (TagAnnotation annotation : annotations) {
      if (!annotation.getName().startsWith(CANDIDATE_TAG_NAME)) {
        applyStyle(jCas, annotation, modifiedSpans);
      }
    }
    for (TagAnnotation annotation : annotations) {
      if (annotation.getName().startsWith(CANDIDATE_TAG_NAME)) {
        applyStyle(jCas, annotation, modifiedSpans);
      }
    }
  }

  private void applyStyle(JCas jCas, TagAnnotation annotation, Set<Pair<Integer, Integer>> modifiedSpans) {
    Pair<Integer, Integer> spans = Pair.of(annotation.getBegin(), annotation.getEnd());

    String style = buildStyle(annotation);

    // On a span that already has a border, every border declaration is removed. For example, a
    // candidate's dotted border becomes an empty style.
    if (style.contains("border") && modifiedSpans.contains(spans)) {
      style = style.replaceAll("border[^;]+;", "");
    }

    String tabNumberStyle;
    String tabNumber = TagUtils.getAttributeValue(annotation, "tabnumber");

    // Maps tabnumber to a style key. A blank value gives none, a value containing a pipe gives
    // multi, and a single number gives its last digit, so 12 becomes 2. A non-numeric value
    // throws, and process wraps that exception.
    if (StringUtils.isBlank(tabNumber)) {
      tabNumberStyle = TABNUMBER_NONE;
    } else if (tabNumber.contains("|")) {
      tabNumberStyle = TABNUMBER_MULTI;
    } else {
      tabNumberStyle = String.valueOf(Integer.valueOf(tabNumber) % 10);
    }

    // A style that keeps its own border, or a span that is already bordered, gets no tab border.
    // Otherwise the key is looked up in style4tabnumber.
    if (style.contains("border") || modifiedSpans.contains(spans)) {
      tabNumberStyle = "";
    } else {
      tabNumberStyle = style4tabnumber.get(tabNumberStyle);
    }

    // The span is recorded whenever the lookup found an entry or the tab style was cleared, so
    // later annotations on that span lose their borders.
    if (tabNumberStyle != null) {
      modifiedSpans.add(spans);
    }

    style = style + " " + tabNumberStyle;

    // The style equals a single space only when both parts are empty, as with a stripped candidate
    // on a bordered span; in that case no attribute is written.
    if (!style.equals(" ")) {
      Map<String, String> attributes = TagUtils.getAttributes(annotation);
      attributes.put("style", style);
      TagUtils.insertAttributes(jCas, annotation, attributes);
    }
  }

  private static String buildStyle(TagAnnotation annotation) {
    String style;
    // Stripping the candidate_ prefix gives a candidate tag the same color as the tag it names. A
    // bare candidate tag gets only a dotted border.
    String name = annotation.getName().replace("candidate_", "");

    if (CANDIDATE_TAG_NAME.equals(name)) {
      style = "border: 2px dotted rgb(0, 0, 0);";
    } else {
      // color derived from the tag name hash
      int nameCrc = name.hashCode() ^ 0xb2e44b9a;
      int r = (nameCrc & 0xff) * 2 / 3;
      int g = (nameCrc >> 8) & 0xff;
      int b = (nameCrc >> 16) & 0xff;
      // The weighted brightness (2r + 3g + b) / 6 decides the text color. For example, r 60, g 90,
      // b 30 give 70, which is below 0x54 (84), so the text is white.
      int brightness = (r + r + g + g + g + b) / 6;

      String colorString = "rgb(" + r + ", " + g + ", " + b + "); ";
      if ("FN".equals(TagUtils.getAttributeValue(annotation, CHUNK_TYPE_ATTR_NAME))) {
        style = "border: 2px dotted rgb(0, 0, 0); color: " + colorString;
      } else if ("FP".equals(TagUtils.getAttributeValue(annotation, CHUNK_TYPE_ATTR_NAME))) {
        style = "background-color: " + colorString + "color: rgb(255, 0, 0);";
      } else if ("TN".equals(TagUtils.getAttributeValue(annotation, CHUNK_TYPE_ATTR_NAME))) {
        style = "border: 2px dotted rgb(0, 0, 0);";
      } else if (brightness < 0x54) {
        style = "background-color: " + colorString + "color: rgb(255, 255, 255);";
      } else {
        style = "background-color: " + colorString + "color: rgb(0, 0, 0);";
      }
    }
    return style;
  }

  /**
   * Border styles keyed by the last digit, 0 to 9, of a single tab number, plus the multi and none
   * keys.
   */
  private static final Map<String, String> style4tabnumber = new HashMap<>();

  static {
    style4tabnumber.put("0", "border: 2px dashed rgb(128, 0, 0);");
    style4tabnumber.put("1", "border: 2px dashed rgb(0, 128, 0);");
    style4tabnumber.put("2", "border: 2px dashed rgb(0, 0, 128);");
    style4tabnumber.put("3", "border: 2px dashed rgb(255, 0, 0);");
    style4tabnumber.put("4", "border: 2px dotted rgb(0, 255, 0);");
    style4tabnumber.put("5", "border: 2px dotted rgb(0, 0, 255);");
    style4tabnumber.put("6", "border: 2px dotted rgb(128, 128, 0);");
    style4tabnumber.put("7", "border: 2px double rgb(0, 128, 128);");
    style4tabnumber.put("8", "border: 2px double rgb(128, 0, 128);");
    style4tabnumber.put("9", "border: 2px double rgb(128, 128, 128);");
    style4tabnumber.put(TABNUMBER_MULTI, "border: 2px solid rgb(0, 0, 0);");
    style4tabnumber.put(TABNUMBER_NONE, "border: 2px solid rgb(125, 157, 1);");
  }
}
