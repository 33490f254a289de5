/*
 * Annotates regular-expression matches as ClearTK NamedEntityMention entries. getDescription packs
 * the pattern, entity type, whole-match flag and search annotation type into an engine
 * description, and initialize compiles the pattern. process runs findEntities over the covered
 * text of each annotation of the search type. It then shifts the relative offsets to document
 * positions and writes each entity as a mention scored HIGH_CONFIDENCE. Either the whole match or
 * each capturing group becomes an entity.
 */
package com.dorsadex.nlp.uima.ner;

import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;
import com.dorsadex.nlp.uima.util.regex.JavaPattern;
import com.dorsadex.nlp.uima.util.regex.RegexMatcher;
import com.dorsadex.nlp.uima.util.regex.RegexPattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ne.type.NamedEntityMention;

public class BaseRegexNerAnnotator extends JCasAnnotator_ImplBase {
    private static final String PARAM_REGEXP = "extractionRegexp";
    private static final String PARAM_ENTITY_TYPE = "entityType";
    private static final String PARAM_WHOLE_MATCH = "wholeMatch";
    private static final String PARAM_SEARCH_CLASS = "searchClass";

    public static final Double HIGH_CONFIDENCE = 1d;

    @ConfigurationParameter(name = PARAM_REGEXP, description = "regular expression for named entity extraction")
    private String regexp;

    @ConfigurationParameter(name = PARAM_ENTITY_TYPE, mandatory = true, description = "named entity type")
    private String entityType;

    @ConfigurationParameter(name = PARAM_WHOLE_MATCH, mandatory = true, description = "whole match flag")
    private boolean useWholeMatch;

    /**
     * Each annotation of this type is searched separately, so a match can never span two of them;
     * the default covers the whole document.
     */
    @ConfigurationParameter(name = PARAM_SEARCH_CLASS, defaultValue = "org.apache.uima.jcas.tcas.DocumentAnnotation")
    protected Class<? extends Annotation> searchClass;

    private RegexPattern pattern;

    /**
     * Not a configuration parameter; subclasses switch it on in initialize to fail a CAS that has
     * no search annotations instead of silently producing nothing.
     */
    private boolean mandatorySearchAnnotation = false;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        pattern = new JavaPattern(Pattern.compile(regexp));
    }

    public static AnalysisEngineDescription getDescription(Class componentClass,
                                                           boolean useWholeMatch,
                                                           String regexp,
                                                           String entityType,
                                                           Object... args
    ) throws ResourceInitializationException {

        return getDescription(componentClass, useWholeMatch, regexp, entityType, DocumentAnnotation.class, args);
    }

    public static AnalysisEngineDescription getDescription(Class componentClass,
                                                           boolean useWholeMatch,
                                                           String regexp,
                                                           String entityType,
                                                           Class<? extends Annotation> searchClass,
                                                           Object... args
    ) throws ResourceInitializationException {

        // type system description for ClearTK named entity mention and EntityBoundaryAnnotation
        TypeSystemDescription TypeSystemNamedEntityMention = TypeSystemDescriptionFactory.createTypeSystemDescription(
                new String[]{NamedEntityMention.class.getName(), EntityBoundaryAnnotation.class.getName()});

        // An empty expression becomes ".", which matches every single character, giving one entity
        // per character in whole-match mode.
        if (regexp.isEmpty()) {
            regexp = ".";
        }

        // Caller arguments come first, and the four parameters of this class are appended after
        // them.
        return AnalysisEngineFactory.createEngineDescription(componentClass,
                TypeSystemNamedEntityMention,
                ArrayUtils.addAll(args,
                        PARAM_REGEXP, regexp,
                        PARAM_ENTITY_TYPE, entityType,
                        PARAM_WHOLE_MATCH, useWholeMatch,
                        PARAM_SEARCH_CLASS, searchClass));
    }

    protected void createAnnotation(JCas jcas, Entity entity) {
        createAnnotation(jcas, entity, entityType);
    }

    protected void createAnnotation(JCas jcas, Entity entity, String type) {
        NamedEntityMention annotation = new NamedEntityMention(jcas);
        annotation.setBegin(entity.start);
        annotation.setEnd(entity.end);
        annotation.setMentionType(type);
        annotation.setScore(HIGH_CONFIDENCE);
        annotation.addToIndexes();
    }

    public void process(JCas jcas) throws AnalysisEngineProcessException {
        final Collection<? extends Annotation> searchAnnotations = JCasUtil.select(jcas, searchClass);
        // Without the flag, a CAS lacking search annotations simply yields no mentions.
        if (mandatorySearchAnnotation && searchAnnotations.isEmpty()) {
            throw new CleartkProcessingException(new RuntimeException(String.format("CAS does not contain annotations of type `%s`. Maybe, EntityBoundaryAnnotator is missing.", searchClass.getName())));
        }
        for (Annotation searchAnnotation : searchAnnotations) {
            final String text = searchAnnotation.getCoveredText();
            final List<Entity> entities = findEntities(text);
            for (Entity entity : entities) {
                // findEntities returns offsets within the covered text, and adding the
                // annotation's begin maps them to the document; for example, a match at 3..7
                // inside an annotation starting at 100 becomes 103..107.
                entity.start += searchAnnotation.getBegin();
                entity.end += searchAnnotation.getBegin();
                createAnnotation(jcas, entity);
            }
        }
    }

    public List<Entity> findEntities(String text) {
        List<Entity> found = new ArrayList<>();

        if (StringUtils.isNotBlank(text)) {
            RegexMatcher m = pattern.matcher(text);
            int start = 0;
            while (m.find(start)) {
                int firstGroup;
                int lastGroup;
                // By default, the next search starts after the whole match.
                start = m.end();
                // Whole-match mode emits group 0 only; otherwise groups 1 through groupCount each
                // become an entity, so "(\d+)-(\d+)" on "10-20" gives "10" at 0..2 and "20" at
                // 3..5. In group mode, a pattern with no groups emits nothing.
                if (useWholeMatch) {
                    firstGroup = 0;
                    lastGroup = 0;
                } else {
                    firstGroup = 1;
                    lastGroup = m.groupCount();
                }
                for (int i = firstGroup; i <= lastGroup; i++) {
                    try {
                        int s = m.start(i);
                        int e = m.end(i);
                        // A negative start marks a group that took no part in this match, such as
                        // an unused optional group, and that group is skipped.
                        if (s >= 0) {
                            String w = m.group(i);
                            found.add(new Entity(w, s, e));
                            // The next search resumes at the end of the last emitted group, which
                            // may lie before the end of the whole match, so the rest of that match
                            // is searched again.
                            start = e;
                        }
                    } catch (IllegalStateException unused) {
                        // ignored: no match state available for this group
                    }
                }
                // A zero-width match or an empty group at the match start would repeat forever.
                if (start <= m.start(0)) {
                    // Moving one past the match start guarantees progress; for example, an empty
                    // match at 5 retries from 6, and the loop stops once the position passes the
                    // text end.
                    start = m.start(0) + 1;
                    if (start > text.length()) {
                        break;
                    }
                }
            }
        }

        return found;
    }

    public boolean isUseWholeMatch() {
        return useWholeMatch;
    }

    public void setUseWholeMatch(boolean useWholeMatch) {
        this.useWholeMatch = useWholeMatch;
    }

    public RegexPattern getPattern() {
        return pattern;
    }

    /**
     * Replaces the pattern compiled in initialize; the regexp field is not updated to match.
     */
    public void setPattern(RegexPattern pattern) {
        this.pattern = pattern;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getRegexp() {
        return regexp;
    }

    /**
     * Has no effect on matching after initialize, since the pattern is compiled only there.
     */
    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    public boolean isMandatorySearchAnnotation() {
        return mandatorySearchAnnotation;
    }

    public void setMandatorySearchAnnotation(boolean mandatorySearchAnnotation) {
        this.mandatorySearchAnnotation = mandatorySearchAnnotation;
    }

    /**
     * Offsets are mutable so process can shift them from text-relative to document positions; end
     * is exclusive, taken from the group end.
     */
    public static class Entity {
        public final String text;
        private int start;
        private int end;

        public Entity(String text, int start, int end) {
            this.text = text;
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public void setEnd(int end) {
            this.end = end;
        }
    }
}
