/*
 * Base for annotators that turn tagged markup text from a source view into gold annotations in a
 * target view. process reads the source view text, and parse turns it into Tag objects with one of
 * two parsers. Subclasses then write annotations through addAnnotations and can filter tags with
 * shouldCreateChunk. The nested Builder collects uimaFIT parameters in a map and turns them into
 * an engine description for a chosen subclass.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.nlp.uima.annotator.ie.IeParser;
import com.dorsadex.nlp.uima.docparser.IeTagAnnotator;
import com.dorsadex.nlp.uima.util.DocumentParserUtils;
import com.dorsadex.nlp.uima.util.Tag;
import com.dorsadex.nlp.uima.util.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public abstract class BaseXmlGoldAnnotator extends JCasAnnotator_ImplBase {

  public static final String PARAM_SOURCE_VIEW = "sourceView";

  @ConfigurationParameter(name = PARAM_SOURCE_VIEW, mandatory = false, defaultValue = "sourceDocumentView", description = "source view")
  protected String sourceView;

  public static final String PARAM_TARGET_VIEW = "targetView";

  /**
   * When this is left unset, getTargetView falls back to the gold data view from
   * DocumentParserUtils.
   */
  @ConfigurationParameter(name = PARAM_TARGET_VIEW, mandatory = false, description = "target view")
  protected String targetView;

  public static final String PARAM_SUPPORTED_TAGS = "supportedTags";

  /**
   * An empty collection means every tag name passes the name check in shouldCreateChunk.
   */
  @ConfigurationParameter(name = PARAM_SUPPORTED_TAGS, mandatory = false)
  protected Collection<String> supportedTags = Collections.emptyList();

  public static final String PARAM_USE_DEFAULT_IE_CHUNKS = "useDefaultIeChunks";

  @ConfigurationParameter(name = PARAM_USE_DEFAULT_IE_CHUNKS, defaultValue = "false")
  protected boolean useDefaultIeChunks;

  public static final String CONFIGURATION_PATH = "configurationPath";

  @ConfigurationParameter(name = CONFIGURATION_PATH, mandatory = false)
  protected String configurationPath;

  public static Builder builder(Class<? extends BaseXmlGoldAnnotator> annotatorClass) {
    return new Builder(annotatorClass);
  }

  @Override
  public void initialize(UimaContext aContext) throws ResourceInitializationException {
    super.initialize(aContext);
  }

  @Override
  public void process(JCas aJCas) throws AnalysisEngineProcessException {
    try {
      JCas sourceAnnotationView = aJCas.getView(sourceView);
      String documentText = sourceAnnotationView.getDocumentText();
      JCas targetCas = getTargetView(aJCas);
      // Parse and annotation errors are only logged, so a document that fails to parse does not
      // stop the pipeline. Failures to get the source or target view are still rethrown.
      try {
        List<Tag> tags = parse(documentText);
        addAnnotations(targetCas, tags);
      } catch (Exception e) {
        getLogger()
            .error("Error during creation gold annotations", e);
      }
    } catch (Exception e) {
      throw new AnalysisEngineProcessException(e);
    }
  }

  protected JCas getTargetView(JCas jCas) {
    JCas targetCas;
    if (targetView == null) {
      targetCas = DocumentParserUtils.getGoldDataCas(jCas);
    } else {
      // The true argument creates the named view when the CAS does not have it yet.
      targetCas = JCasUtil.getView(jCas, targetView, true);
    }
    return targetCas;
  }

  @Deprecated
  public static final String PARAM_USE_LEGACY_PARSING = "useLegacyParsing";

  @Deprecated
  @ConfigurationParameter(name = PARAM_USE_LEGACY_PARSING, defaultValue = "false")
  protected boolean useLegacyParsing;

  @Deprecated
  protected abstract void addAnnotations(JCas targetCas, List<Tag> tags)
      throws AnalysisEngineProcessException;

  @Deprecated
  protected List<Tag> parse(String documentText) {
    // The flag only picks which parser reads the text; both parsers return a list of Tag for the
    // same input.
    if (useLegacyParsing) {
      return TextUtils.collectDocumentTags(documentText);
    } else {
      return IeParser.getTags(documentText);
    }
  }

  @Deprecated
  protected boolean shouldCreateChunk(Tag tag) {
    // A tag passes this check when no supported names were configured or when its name is listed.
    // For example, supportedTags {date} rejects a tag named amount before the IE check is reached.
    boolean tagExist = supportedTags.isEmpty() || supportedTags.contains(tag.getName());
    boolean isGoldTag = true;

    // With useDefaultIeChunks on, the tag must also be a gold extraction tag according to
    // IeTagAnnotator. With it off, that check always passes.
    if (useDefaultIeChunks) {
      isGoldTag = IeTagAnnotator.isGoldExtractionTag(tag);
    }

    return tagExist && isGoldTag;
  }

  /**
   * Fluent builder in which each setter overwrites the map entry for its parameter, so the last
   * call wins. Parameters that are never set keep the defaults declared on the annotation fields.
   */
  public static class Builder {

    private final Class<? extends BaseXmlGoldAnnotator> annotatorClass;
    private final Map<String, Object> parameters = new HashMap<>();

    private Builder(Class<? extends BaseXmlGoldAnnotator> annotatorClass) {
      this.annotatorClass = annotatorClass;
      // The builder's default source view is processedSourceView. This differs from the annotation
      // default, sourceDocumentView, which applies when the engine is built without the builder.
      parameters.put(PARAM_SOURCE_VIEW, "processedSourceView");
    }

    public Builder setSourceView(String sourceView) {
      parameters.put(PARAM_SOURCE_VIEW, sourceView);
      return this;
    }

    public Builder setTargetView(String targetView) {
      parameters.put(PARAM_TARGET_VIEW, targetView);
      return this;
    }

    public Builder setSupportedTags(Collection<String> supportedTags) {
      parameters.put(PARAM_SUPPORTED_TAGS, supportedTags);
      return this;
    }

    public Builder setConfigurationPath(String configurationPath) {
      parameters.put(CONFIGURATION_PATH, configurationPath);
      return this;
    }

    public Builder useDefaultIeChunks() {
      parameters.put(PARAM_USE_DEFAULT_IE_CHUNKS, Boolean.TRUE);
      return this;
    }

    @Deprecated
    public Builder useLegacyParsing() {
      parameters.put(PARAM_USE_LEGACY_PARSING, Boolean.TRUE);
      return this;
    }

    public AnalysisEngineDescription create() throws ResourceInitializationException {
      // uimaFIT takes alternating name and value entries, so the array is twice the map size. For
      // example, two parameters give four slots: name1, value1, name2, value2.
      Object[] parametersArray = new Object[parameters.size() << 1];
      int i = 0;
      for (Map.Entry<String, Object> e : parameters.entrySet()) {
        parametersArray[i++] = e.getKey();
        parametersArray[i++] = e.getValue();
      }
      return AnalysisEngineFactory.createEngineDescription(annotatorClass, parametersArray);
    }
  }
}
