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
 * Is a focus annotation  the first annotation  among
 * annotations included into  the current named annotation.
 * The feature name is B-NER. Please note, that the maximum number of annotations
 * a current class could return is equal to the number of names entities
 * which are covering current token.
 * Therefore, the same number of features will be returned.
 */
public class IsBeginOfNamedEntityFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    /**
     * Static, so every instance of this extractor shares one cache.
     */
    private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();
    public static final String FEATURE_NAME = "B-NER";

    public IsBeginOfNamedEntityFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document view, FOCUS_T focus) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();
        // One feature per covering mention, named B-NER_<mention type>. With no covering mention
        // the result is empty, and two mentions of the same type give two features with the same
        // name.
        Collection<NamedEntityMention> namedEntities = cache.getCoveringAnnotations(
                view,
                NamedEntityMention.class,
                focus);
        for (NamedEntityMention namedEntityMention : namedEntities) {
            Class<? extends Annotation> focusClass = focus.getClass();
            // Uses the runtime class of the focus, so only annotations of that type inside the
            // mention decide which one comes first.
            List<? extends Annotation> annotations = JCasUtil.selectCovered(focusClass, namedEntityMention);
            // indexOf is -1 when the focus is absent from the list, which gives 0.
            int indexOf = annotations.indexOf(focus);
            String value;
            if (indexOf == 0) {
                value = "1";
            } else {
                value = "0";
            }
            features.add(new Feature(getName() + "_" + namedEntityMention.getMentionType(), value));
        }
        return features;
    }
}
