/*
 * Emits one weight-1 feature per token n-gram of each document attribute value, but only for
 * Content focus elements. onInit registers the token-under-attribute lookup that extract relies
 * on. extract takes the attributes from getDocumentAttributes, finds the tokens each one covers,
 * and builds grams of length 1 up to maxGram. The second extract overload serves the older
 * ClearTK-style API through the shared helper.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson;

import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;

/**
 * N-Grams of Attribute Values
 *
 * @param <F> the type parameter
 */

@FeatureName("DAsNG")
public class DocumentAttributesNGramFE<F extends Element> extends BaseFeatureExtractor<Annotation>
        implements FeatureExtractor<F>
{

    /**
     * The constant FEATURE_NAME.
     */
    public static final String FEATURE_NAME = "DAsNG";
    private final List<String> exclusivePrefixes;
    /**
     * Upper bound on gram length; the loop also stops at the covered token count, so a larger
     * value adds nothing.
     */
    private final Integer maxGram;

    /**
     * Instantiates a new Document attributes n gram FE.
     *
     * @param exclusivePrefixes the exclusive prefixes
     * @param maxGram           the max gram
     */
    public DocumentAttributesNGramFE(List<String> exclusivePrefixes, Integer maxGram)
    {
        super(FEATURE_NAME);
        this.exclusivePrefixes = exclusivePrefixes;
        this.maxGram = maxGram;
    }

    @OnInit
    public void onInit(CacheBuilder builder, Class<F> focusClass)
    {
        // Declares the Token-within-DocumentAttribute relation that findCovered queries in
        // extract.
        builder.covered(Token.class, DocumentAttribute.class);
    }

    @Override
    public Collection<Feature> extract(Document document, F focusElement)
    {
        // Other focus elements get an immutable empty list.
        if (!(focusElement instanceof Content))
        {
            return Collections.emptyList();
        }
        List<DocumentAttribute> validDocAttrs = DocumentAttributeFeatureExtractorUtilities.getDocumentAttributes(document, exclusivePrefixes);
        List<Feature> features = new ArrayList<>();
        for (DocumentAttribute validDocAttr : validDocAttrs)
        {
            String attributeValue = validDocAttr.getValue();
            if (StringUtils.isNotBlank(attributeValue))
            {
                List<Token> tokens = document.findCovered(Token.class, validDocAttr);
                if (tokens == null || tokens.isEmpty())
                {
                    continue;
                }

                // With three tokens and maxGram 2, n=1 runs i=0..2 for three unigrams and n=2 runs
                // i=0..1 for two bigrams, five features in all; repeated gram text yields repeated
                // features because features is a list.
                for (int n = 1; n <= Math.min(tokens.size(), maxGram); n++)
                {
                    for (int i = 0; i <= tokens.size() - n; i++)
                    {
                        // Trimmed token texts are joined with no separator, so "New" and "York"
                        // give "NewYork".
                        String gram = tokens.get(i).getText().trim();
                        for (int j = 1; j < n; j++)
                        {
                            gram = gram.concat(tokens.get(i + j).getText().trim());
                        }
                        // After DAsNG_, the name holds only the hashCode of attribute name plus
                        // gram, so it may contain a minus sign and never holds the gram text
                        // itself.
                        Feature feature = new Feature(
                                String.join("_", FEATURE_NAME, String.valueOf(validDocAttr.getName().concat(gram).hashCode())),
                                1f
                        );
                        features.add(feature);

                    }
                }
            }
        }
        return features;
    }

    @Override
    public Collection<org.cleartk.ml.Feature> extract(com.dorsadex.vds.nlp.fe.Document document, Annotation focus)
            throws FeatureExtractorException {
        return DocumentAttributeFeatureExtractorUtilities.extractLegacy(this, document, focus);
    }
}
