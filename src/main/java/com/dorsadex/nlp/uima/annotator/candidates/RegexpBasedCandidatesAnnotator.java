/*
 * Adapts the regex named-entity base annotator so that each regex match becomes a
 * CandidateAnnotation instead of an entity annotation. initialize compiles the regex through the
 * overridable compileRegexp and installs the resulting pattern. createAnnotation then converts
 * each match the base reports into a candidate.
 */
package com.dorsadex.nlp.uima.annotator.candidates;

import com.dorsadex.nlp.uima.ner.BaseRegexNerAnnotator;
import com.dorsadex.nlp.uima.types.CandidateAnnotation;
import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;
import com.dorsadex.nlp.uima.util.RegexpUtils;
import com.dorsadex.nlp.uima.util.regex.RegexPattern;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class RegexpBasedCandidatesAnnotator extends BaseRegexNerAnnotator {

    private RegexPattern regexpPattern;

    public static AnalysisEngineDescription getDescription(Class annotatorClass, String regexp, String candidateType,
                                                           Object... otherParams) throws ResourceInitializationException {
        // The candidate type is passed to the base as its entity type, and createAnnotation reads
        // it back through getEntityType.
        return BaseRegexNerAnnotator.getDescription(annotatorClass, false,
                regexp, candidateType, EntityBoundaryAnnotation.class, otherParams);
    }

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        // Runs after super.initialize and before setPattern, because setPattern takes the field
        // that compileRegexp fills. Subclasses override compileRegexp to change the regex before
        // it is compiled.
        compileRegexp();
        setPattern(regexpPattern);
    }

    @Override
    protected void createAnnotation(JCas jCas, Entity entity) {
        CandidateAnnotation candidate = new CandidateAnnotation(jCas);

        candidate.setFieldType(getEntityType());
        candidate.setBegin(entity.getStart());
        candidate.setEnd(entity.getEnd());

        candidate.addToIndexes();
    }

    protected void compileRegexp() {
        // Compiles the current regexp and stores it for initialize to install.
        regexpPattern = RegexpUtils.finderX(getRegexp());
    }
}
