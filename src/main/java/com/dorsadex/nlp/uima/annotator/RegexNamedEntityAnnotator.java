/*
 * Runs a configured regular expression over the document text of a source view and adds a
 * NamedEntityMention to a target view for each match. Each mention covers the chosen capturing
 * group and carries a fixed mention type. The pattern is compiled once in initialize and reused
 * for every CAS. The getDescription overloads default the mention type to "unknown" and the group
 * to 0, the whole match. Offsets are measured in the source view's text but applied to the target
 * view's text.
 */
package com.dorsadex.nlp.uima.annotator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.uima.UimaContext;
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
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Annotates regex matches of the source view as named entity mentions in the target view
 */
public class RegexNamedEntityAnnotator extends JCasAnnotator_ImplBase {
    /**
     * These names are the keys that getDescription uses to bind the descriptor values to the
     * annotated fields below.
     */
    public static final String PARAM_SOURCE_VIEW = "sourceView";
    public static final String PARAM_TARGET_VIEW = "targetView";
    public static final String PARAM_REGEX = "regex";
    public static final String PARAM_MENTION_TYPE = "mentionType";
    public static final String PARAM_GROUP_INDEX = "groupIndex";

    public static final String DEFAULT_CHUNK_TYPE = "unknown";

    @ConfigurationParameter(name = PARAM_SOURCE_VIEW)
    private String sourceView;

    @ConfigurationParameter(name = PARAM_TARGET_VIEW)
    private String targetView;

    @ConfigurationParameter(name = PARAM_REGEX)
    private String regex;

    @ConfigurationParameter(name = PARAM_MENTION_TYPE, defaultValue = DEFAULT_CHUNK_TYPE)
    private String mentionType;

    /**
     * This has no default here, so the shorter getDescription overloads supply 0. An index above
     * the pattern's group count makes matcher.start throw in process.
     */
    @ConfigurationParameter(name = PARAM_GROUP_INDEX)
    private int groupIdx;

    private Pattern pattern;

    public static AnalysisEngineDescription getDescription(String sourceView, String targetView, String regex) throws
            ResourceInitializationException {
        return getDescription(sourceView, targetView, regex, DEFAULT_CHUNK_TYPE);
    }

    public static AnalysisEngineDescription getDescription(String sourceView, String targetView, String regex,
                                                           String chunkType) throws ResourceInitializationException {
        return getDescription(sourceView, targetView, regex, chunkType, 0);
    }

    public static AnalysisEngineDescription getDescription(String sourceView, String targetView, String regex, String mentionType,
                                                           int groupIndex) throws ResourceInitializationException {
        TypeSystemDescription typeSystemDescription = TypeSystemDescriptionFactory.createTypeSystemDescription(
                NamedEntityMention.class.getName()
        );

        return AnalysisEngineFactory.createEngineDescription(
                RegexNamedEntityAnnotator.class,
                typeSystemDescription,
                PARAM_SOURCE_VIEW, sourceView,
                PARAM_TARGET_VIEW, targetView,
                PARAM_REGEX, regex,
                PARAM_MENTION_TYPE, mentionType,
                PARAM_GROUP_INDEX, groupIndex
        );
    }

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        // An invalid regex throws PatternSyntaxException here, so the engine fails at
        // initialization rather than on the first document.
        pattern = Pattern.compile(regex);
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        // The source view is not created if it is absent, while the target view is created on
        // demand so mentions have somewhere to go.
        final JCas sourceCas = JCasUtil.getView(jCas, sourceView, false);
        final JCas targetCas = JCasUtil.getView(jCas, targetView, true);

        final String documentText = sourceCas.getDocumentText();
        final Matcher matcher = pattern.matcher(documentText);
        // Every match in which the group takes part, including an empty one, yields a mention; an
        // empty match gives begin == end.
        while (matcher.find()) {
            // start returns -1 when the group did not take part in this match, as with an optional
            // group; such matches are skipped.
            final int begin = matcher.start(groupIdx);
            if (begin < 0) {
                continue;
            }
            final int end = matcher.end(groupIdx);
            final NamedEntityMention mention = new NamedEntityMention(targetCas, begin, end);
            mention.setMentionType(mentionType);
            mention.addToIndexes();
        }
    }
}
