/*
 * Trims leading and trailing whitespace from every annotation of a configured type by moving its
 * begin and end inward. The type is resolved from its class name once in initialize. process first
 * copies the annotations into a list, then removes each changed annotation from the index, shifts
 * its offsets and adds it back, because the index is ordered by offsets.
 */
package com.dorsadex.nlp.uima.annotator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;

public class RemoveTrailingSpacesAnnotator extends JCasAnnotator_ImplBase {
    public final static String PARAM_ANNOTATION_CLASSNAME = "annotationClassName";
    /**
     * \p{IsWhiteSpace} matches the Unicode White_Space property, a wider set than \s, such as
     * no-break space.
     */
    public final static Pattern leftSpacesPattern = Pattern.compile("^\\p{IsWhiteSpace}+");
    public final static Pattern rightSpacesPattern = Pattern.compile("\\p{IsWhiteSpace}+$");

    @ConfigurationParameter(name = PARAM_ANNOTATION_CLASSNAME, mandatory = true)
    private String annotationClassName;

    private Class annotationClass;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        try {
            // An unknown class name fails initialization with ResourceInitializationException.
            annotationClass = Class.forName(annotationClassName);
        } catch (ClassNotFoundException e) {
            throw new ResourceInitializationException(e);
        }
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        // The copy matters because each changed annotation is removed and re-added while the loop
        // runs.
        final Collection<Annotation> annotations = new ArrayList<Annotation>(JCasUtil.select(jCas, annotationClass));
        for (Annotation annotation : annotations) {
            final String text = annotation.getCoveredText();
            final Matcher leftMatcher = leftSpacesPattern.matcher(text);
            int leftSpaces = 0;
            if(leftMatcher.find()) {
                // The match is anchored at 0, so its end is the number of leading whitespace
                // characters.
                leftSpaces = leftMatcher.end();
            }
            final Matcher rightMatcher = rightSpacesPattern.matcher(text);
            int rightSpaces = 0;
            // For all-whitespace text the left match already takes the whole string, so the right
            // trim is skipped. "   " at 5..8 becomes an empty span at 8..8 instead of an inverted
            // one.
            if(leftSpaces < text.length() && rightMatcher.find()) {
                rightSpaces = rightMatcher.end() - rightMatcher.start();
            }

            if(leftSpaces > 0 || rightSpaces > 0) {
                annotation.removeFromIndexes();
                annotation.setBegin(annotation.getBegin() + leftSpaces);
                annotation.setEnd(annotation.getEnd() - rightSpaces);
                annotation.addToIndexes();
            }
        }
    }
}
