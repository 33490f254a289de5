package com.dorsadex.vds.sdk.nlp.component.annotator.ner;

import com.dorsadex.nlp.uima.util.regex.JavaPattern;
import com.dorsadex.nlp.uima.util.regex.Re2jPattern;
import com.dorsadex.nlp.uima.util.regex.RegexMatcher;
import com.dorsadex.nlp.uima.util.regex.RegexPattern;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.EntityBoundary;
import com.dorsadex.vds.sdk.nlp.component.annotator.PatternCache;
import com.dorsadex.vds.sdk.nlp.component.annotator.PatternType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs one regex over the text of every element of {@link #searchClass} (by default the entity
 * boundaries made by EntityBoundaryAnnotator). Each whole match, or each participating group when
 * {@link #useWholeMatch} is false, becomes a named entity.
 */
public class BaseRegexNerAnnotator extends BaseNerAnnotator {

    protected String regex;
    protected boolean useWholeMatch = true;
    protected boolean mandatorySearch = false;
    protected PatternType patternType = PatternType.JAVA;
    protected Class searchClass = EntityBoundary.class;
    protected RegexPattern pattern;

    public BaseRegexNerAnnotator(String mentionType) {
        super(mentionType);
    }

    public BaseRegexNerAnnotator(String mentionType, String regex, PatternType patternType) {
        super(mentionType);
        this.regex = regex;
        this.patternType = patternType;
    }

    public static BaseRegexNerAnnotator getJavaPatternRegexNerAnnotator(String mentionType, String regex) {
        return new BaseRegexNerAnnotator(mentionType, regex, PatternType.JAVA);
    }

    public static BaseRegexNerAnnotator getRe2jPatternRegexNerAnnotator(String mentionType, String regex) {
        return new BaseRegexNerAnnotator(mentionType, regex, PatternType.RE2J);
    }

    /**
     * Compiles {@link #regex} with the engine of {@link #patternType}.
     */
    @OnInit
    public void initialize() {
        // An empty expression would match zero-width forever; "." always consumes one character.
        String expression = StringUtils.isEmpty(regex) ? "." : regex;
        if (patternType == PatternType.RE2J) {
            pattern = new Re2jPattern(com.google.re2j.Pattern.compile(expression));
        } else {
            pattern = new JavaPattern(PatternCache.getPattern(expression));
        }
    }

    @Override
    protected List<ElementDTO> findNERs(Document document) {
        if (pattern == null) {
            initialize();
        }
        Collection<Element> elements = document.findAll(searchClass);
        if (mandatorySearch && elements.isEmpty()) {
            throw new SdkException(String.format("Document does not contain elements of type `%s`. Maybe, %s is missing.",
                    searchClass.getName(), "EntityBoundaryAnnotator"));
        }
        List<ElementDTO> result = new ArrayList<>();
        for (Element element : elements) {
            for (ElementDTO dto : doFindNERs(element.getText())) {
                // offsets of the element text become document offsets
                dto.setStart(dto.getStart() + element.getBegin());
                dto.setEnd(dto.getEnd() + element.getBegin());
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * Finds the entities of a text.
     *
     * @param text text to search in
     * @return entities with offsets in the text
     */
    public List<ElementDTO> doFindNERs(String text) {
        List<ElementDTO> found = new ArrayList<>();
        if (StringUtils.isBlank(text)) {
            return found;
        }
        RegexMatcher m = pattern.matcher(text);
        int start = 0;
        while (start <= text.length() && m.find(start)) {
            start = m.end() > m.start() ? m.end() : m.end() + 1;
            int first = useWholeMatch ? 0 : 1;
            int last = useWholeMatch ? 0 : m.groupCount();
            for (int i = first; i <= last; i++) {
                int groupStart = m.start(i);
                // a negative start: the group took no part in this match
                if (groupStart >= 0) {
                    found.add(new ElementDTO(m.group(i), groupStart, m.end(i)));
                }
            }
        }
        return found;
    }

    public BaseRegexNerAnnotator setUseWholeMatch(boolean useWholeMatch) {
        this.useWholeMatch = useWholeMatch;
        return this;
    }

    public BaseRegexNerAnnotator setMandatorySearch(boolean mandatorySearch) {
        this.mandatorySearch = mandatorySearch;
        return this;
    }
}
