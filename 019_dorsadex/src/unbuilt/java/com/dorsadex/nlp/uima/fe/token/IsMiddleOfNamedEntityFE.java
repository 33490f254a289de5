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
 * If an token is not in the middle of the named entity mention, then this feature extractor will produce feature
 * value '0' for this token for this particular type of mention: <br>
 *   I-NER_&lt;MENTION_TYPE&gt;=0 <br>
 * E.g. I-NER_PERSON for the first token in 'Dr. John Holt' mention in the following example
 * Dr. John Holt is the only doctor that works in this free clinic.
 */
public class IsMiddleOfNamedEntityFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
{
    public static final String FEATURE_NAME = "I-NER";

    private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

    public IsMiddleOfNamedEntityFE()
    {
        super(FEATURE_NAME);

    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException
    {
        List<Feature> result = new ArrayList<>();


        // One feature per covering mention, named by its mention type. A token under two mentions
        // gets two features, and a token under none gets an empty list.
        Collection<NamedEntityMention> mentions = cache.getCoveringAnnotations(document, NamedEntityMention.class, annotation);
        for (NamedEntityMention ne : mentions) {
            // Position is measured in annotations of the focus's runtime class inside the mention.
            List<? extends Annotation> neTokens = JCasUtil.selectCovered(annotation.getClass(), ne);
            // An annotation not in the list gets -1, which yields "0".
            int idx = neTokens.indexOf(annotation);
            Feature e;
            // Only positions that are neither first nor last count: in a three-token mention only
            // index 1 gives "1". One- and two-token mentions always give "0".
            String value = idx > 0 && idx < neTokens.size()-1 ? "1" : "0";
            e = new Feature(getName() + "_" + ne.getMentionType(), value);
            result.add(e);
        }
        return result;
    }
}
