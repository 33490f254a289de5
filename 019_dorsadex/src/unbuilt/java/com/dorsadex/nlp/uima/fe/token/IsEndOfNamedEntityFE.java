package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Is a focus annotation  the last annotation  among
 * annotations included into  the current named annotation.
 * The feature name is E-NER. Please note, that the maximum number of annotations
 * a current class could return is equal to the number of names entities
 * which are covering current token.
 * Therefore, the same number of features will be returned.
 */
public class IsEndOfNamedEntityFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    /**
     * Static, so every instance of this extractor shares one cache.
     */
    private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();
    public static final String FEATURE_NAME = "E-NER";

    public IsEndOfNamedEntityFE() {
        super(FEATURE_NAME);
    }


    @Override
    public Collection<Feature> extract(Document view, FOCUS_T focus) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();
        // One feature per covering mention, named E-NER_<mention type>. With no covering mention
        // the result is empty, and two mentions of the same type give two features with the same
        // name.
        Collection<NamedEntityMention> namedEntities = cache.getCoveringAnnotations(
                view,
                NamedEntityMention.class,
                focus);
        for (NamedEntityMention namedEntityMention : namedEntities) {
            Class<? extends Annotation> focusClass = focus.getClass();
            // Only annotations of the focus's runtime class inside the mention count.
            List<? extends Annotation> annotations = JCasUtil.selectCovered(focusClass, namedEntityMention);
            int indexOf = annotations.indexOf(focus);
            int lastTokenIndex = annotations.size() - 1;
            String value;
            // When the mention holds a single such annotation, this extractor and the B-NER one
            // both give 1.
            if (indexOf == lastTokenIndex) {
                value = "1";
            } else {
                value = "0";
            }
            features.add(new Feature(getName() + "_" + namedEntityMention.getMentionType(), value));
        }
        return features;
    }
}
