/*
 * Emits the "CllTpAddr" feature when the cell around a focus is covered by a named entity whose
 * type is "address", ignoring case. The ClearTK path finds the cell from the JCas and scans
 * NamedEntityMention annotations through a shared covering cache. The SDK path finds the cell with
 * FeatureExtractorsUtils and scans NamedEntity elements with findCovering. Both return an empty
 * collection when the focus has no cell.
 */
package com.dorsadex.nlp.uima.fe.cell.typeFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

@DependsOn({Cell.class, NamedEntity.class})
public class CellTypeAddressFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {

    // Static, so every instance and every document goes through the same cache object.
    private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

    public CellTypeAddressFE() {
        super("CllTpAddr");
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnn) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();

        CellAnnotation focusCell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), focusAnn);
        // A focus outside any cell yields no feature rather than an error.
        if (focusCell == null) {
            return features;
        }

        boolean hasAddress = false;
        // Only annotations whose span covers the whole focus cell are considered.
        Collection<NamedEntityMention> coveringAnnotations = cache.getCoveringAnnotations(document, NamedEntityMention.class, focusCell);
        for (NamedEntityMention mention : coveringAnnotations) {
            // Case is ignored, so "Address" matches; a null mention type never matches. The loop
            // stops at the first match.
            if ("address".equalsIgnoreCase(mention.getMentionType())) {
                hasAddress = true;
                break;
            }
        }

        if (hasAddress) {
            features.add(new Feature(getName(), "1"));
        }

        return features;
    }

    /**
     * The same check for the cell of an SDK element: a named entity of type address covers it.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        Cell focusCell = FeatureExtractorsUtils.getFocusCell(document, element);
        // This path names the feature getName() plus "=1" with the numeric value 1, whereas the
        // ClearTK path uses the plain name with the string value "1". A null entity type does not
        // match.
        return focusCell != null && document.findCovering(NamedEntity.class, focusCell).stream()
                .anyMatch(mention -> "address".equalsIgnoreCase(mention.getType()))
                ? Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=1", 1)) : Collections.emptyList();
    }
}
