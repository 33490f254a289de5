/*
 * Adds a "1" feature to a focus annotation when the first time_range entity mention found for it
 * is also the first time_range mention within its covering row. Mentions covering the focus come
 * from a shared covering-annotation cache, falling back to the mentions the focus covers when the
 * cache gives none. The row is taken from the same cache. When there is no time_range mention or
 * no row, the method returns an empty list rather than a "0" feature.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.google.common.collect.Iterables;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Extracts feature that indicates if TimeRange entity is first TimeRange entity in a row
 */
public class IsFirstTimeRangeNerInRowFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "IsFirstTimeRangeNerInRow";
    /**
     * One cache obtained once and shared by every instance of this class.
     */
    private final static CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

    public IsFirstTimeRangeNerInRowFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {

        List<Feature> featureList = new ArrayList<>();

        NamedEntityMention nem = null;
        Collection<NamedEntityMention> cellNerList = cache.getCoveringAnnotations(document, NamedEntityMention.class, focus);

        if(cellNerList == null || cellNerList.isEmpty()){
            cellNerList = document.selectCovered(NamedEntityMention.class, focus);
        }

        for (NamedEntityMention namedEntityMention : cellNerList) {
            // The type is matched ignoring case against "time_range", including the underscore;
            // the loop keeps the first match.
            if (namedEntityMention.getMentionType().equalsIgnoreCase("time_range")) {
                nem = namedEntityMention;
                break;
            }
        }
        if (nem == null) {
            return featureList;
        }

        RowAnnotation rowAnnotation;
        Collection<RowAnnotation> rowAnnotationList = cache.getCoveringAnnotations(document, RowAnnotation.class, focus);

        // Only the first covering row returned by the cache is used.
        if ((rowAnnotation = Iterables.getFirst(rowAnnotationList, null)) == null) {
            return featureList;
        }

        NamedEntityMention firstTimeRangeInRow = null;
        List<NamedEntityMention> nerList = document.selectCovered(NamedEntityMention.class, rowAnnotation);
        for(NamedEntityMention namedEntityMention : nerList){
            if(namedEntityMention.getMentionType().equalsIgnoreCase("time_range")){
                firstTimeRangeInRow = namedEntityMention;
                break;
            }
        }

        // Compared with equals, so the feature is added only when the focus's time_range mention
        // is the first one in the order selectCovered returns for the row.
        if(nem.equals(firstTimeRangeInRow)){
            featureList.add(new Feature(getName(), "1"));
        }

        return featureList;
    }

}
