/*
 * Emits a single flag when the table covering the focus annotation contains named-entity mentions
 * of all three address parts: city, state and postcode. The table comes from the
 * covering-annotation cache, and only mentions covered by that table are checked.
 */
package com.dorsadex.nlp.uima.fe.cell.tableFEs;

import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Make sure that your {@link FOCUS_T} is covered by {@link TableAnnotation}
 */
public class IsFullAddressInTableFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "IsFullAddressInTable";

    public IsFullAddressInTableFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {

        TableAnnotation table = SingleCoveringAnnotationCache.getFocusTable(document.getJCas(), focusAnnotation);
        if (table == null) return Collections.emptyList();

        // Each flag is set by any one mention of its type. The number and order of the mentions do
        // not matter.
        boolean fndCity=false;
        boolean fndState=false;
        boolean fndPost=false;
        List<NamedEntityMention> mentions =JCasUtil.selectCovered(NamedEntityMention.class,table);
        for(NamedEntityMention me:mentions){
            // Mention types are compared ignoring case, so "ADDRESS_CITY" also counts. All other
            // mention types are passed over.
            if(me.getMentionType().equalsIgnoreCase("address_city")){
                fndCity=true;
            }else if(me.getMentionType().equalsIgnoreCase("address_state")){
                fndState=true;
            }else if(me.getMentionType().equalsIgnoreCase("address_postcode")){
                fndPost=true;
            }
        }
        // Missing any one of the three parts yields no feature at all rather than a "0" value.
        if(!fndCity || !fndState || !fndPost) return Collections.emptyList();

        return Collections.singletonList(new Feature(getName(), "1"));
    }
}
