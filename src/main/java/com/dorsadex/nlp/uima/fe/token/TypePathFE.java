/*
 * Adapts ClearTK's TypePathExtractor to this project's BaseFeatureExtractor. The focus class and
 * type path are kept as plain fields, and the extractor built from them is created on the first
 * extract call and reused after that. The features ClearTK returns are passed back unchanged.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ml.feature.extractor.CleartkExtractorException;
import org.cleartk.ml.feature.extractor.TypePathExtractor;

/**
 * Extracts the value found at a type path of the focus annotation (e.g. "mentionType" of a
 * {@code NamedEntityMention}), through ClearTK's {@link TypePathExtractor}.
 */
public class TypePathFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "TypePath";

    private final Class<FOCUS_T> focusClass;
    private final String typePath;
    /**
     * Transient, so it is left out of a serialized form and rebuilt by the null check in extract.
     */
    private transient TypePathExtractor<FOCUS_T> typePathExtractor;

    public TypePathFE(Class<FOCUS_T> focusClass, String typePath) {
        super(FEATURE_NAME);
        this.focusClass = focusClass;
        this.typePath = typePath;
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        if (typePathExtractor == null) {
            typePathExtractor = new TypePathExtractor<>(focusClass, typePath);
        }
        try {
            // The JCas comes from the document; ClearTK's checked exception is wrapped, so callers
            // only handle FeatureExtractorException.
            return typePathExtractor.extract(document.getJCas(), focusAnnotation);
        } catch (CleartkExtractorException e) {
            throw new FeatureExtractorException(e);
        }
    }
}
