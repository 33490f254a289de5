/*
 * Reads the source view's markup, applies two regex rewrites and stores the result as the target
 * view's text. The first rewrite moves a link element that directly follows the first script tag
 * to just before it. The second gives every bare page opening tag that is followed by another tag
 * a fixed set of attributes. The source view must already exist, and the target view is created if
 * it is missing.
 */
package com.dorsadex.nlp.uima.annotator.ie.chunk;

import static org.apache.uima.fit.factory.AnalysisEngineFactory.createEngineDescription;

import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class ReplaceHtmlPageLinkTextAnnotator extends JCasAnnotator_ImplBase {

    public static final String PARAM_SOURCE_VIEW_NAME = "sourceViewName";
    public static final String PARAM_TARGET_VIEW_NAME = "targetViewName";

    /**
     * Neither view parameter sets mandatory, so uimaFIT requires both.
     */
    @ConfigurationParameter(name = PARAM_SOURCE_VIEW_NAME,
            description = "source view name"
    )
    private String sourceViewName;

    @ConfigurationParameter(name = PARAM_TARGET_VIEW_NAME,
            description = "target view name"
    )
    private String targetViewName;

    /**
     * Returns a description of this engine
     *
     * @throws ResourceInitializationException
     */
    public static AnalysisEngineDescription getDescription()
            throws ResourceInitializationException {
        // By default the default view is read and the result goes to "taggedDocumentView".
        return getDescription(CAS.NAME_DEFAULT_SOFA, "taggedDocumentView");
    }

    /**
     * Returns a description of this engine
     *
     * @param sourceViewName source view name
     * @param targetViewName target view name
     * @throws ResourceInitializationException
     */
    public static AnalysisEngineDescription getDescription(String sourceViewName, String targetViewName)
            throws ResourceInitializationException {
        return createEngineDescription(ReplaceHtmlPageLinkTextAnnotator.class, PARAM_SOURCE_VIEW_NAME, sourceViewName,
                PARAM_TARGET_VIEW_NAME, targetViewName);
    }

    @Override
    public void process(JCas cas) throws AnalysisEngineProcessException {
        final JCas sourceView = JCasUtil.getView(cas, sourceViewName, false);
        final String sourceText = sourceView.getDocumentText();
        // Group 1 captures a link element with an empty closing tag that directly follows
        // "<script>". The lazy [^>]*? keeps the match inside the link's opening tag.
        final String linkAndScript = "<script>(<link[^>]*?></link>)";
        // Matches only a "<page>" tag with no attributes, any whitespace or line breaks after it,
        // and the next "<".
        final String linkAndNextLine = "<page>\\s*<";
        // The captured link is written before "<script>": "<script><link href=x></link>" becomes
        // "<link href=x></link><script>".
        final String replacement = "$1<script>";
        // Only the first match is rewritten; any later script and link pairs stay as they are.
        String modifiedText = sourceText.replaceFirst(linkAndScript, replacement);
        // The next tag's "<" is consumed by the match, so the replacement writes it back. For
        // example, "<page>\n  <div" becomes the attributed page tag followed by " <div". Page tags
        // that already carry attributes do not match.
        modifiedText = modifiedText.replaceAll(linkAndNextLine, "<page height=\"3520\" resolution=\"300\" width=\"2454\" data-scale=\"0\" style=\"height: 1347px;\"> <");
        JCas targetView = JCasUtil.getView(cas, targetViewName, true);
        // A view's document text can be set only once, so the target view must not already hold
        // text.
        targetView.setDocumentText(modifiedText);
    }


    /**
     * Builder for {@link ReplaceHtmlPageLinkTextAnnotator}
     */
    public static class Builder extends DescriptionBuilder<ReplaceHtmlPageLinkTextAnnotator> {

        public Builder() {
            // A null name is passed on to DescriptionBuilder.
            this(null);
        }

        public Builder(String name) {
            super(ReplaceHtmlPageLinkTextAnnotator.class, name);
        }

        /**
         * Sets {@link #PARAM_SOURCE_VIEW_NAME}
         *
         * @param viewName source view name
         */
        public Builder sourceViewName(String viewName) {
            // The cast gives chained calls the Builder type back.
            return (Builder) addParam(PARAM_SOURCE_VIEW_NAME, viewName);
        }

        /**
         * Sets {@link #PARAM_TARGET_VIEW_NAME}
         *
         * @param viewName target view name
         */
        public Builder targetViewName(String viewName) {
            return (Builder) addParam(PARAM_TARGET_VIEW_NAME, viewName);
        }



    }

}
