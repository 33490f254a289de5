/*
 * Gives a token its zero-based position among the tokens of each named-entity mention that covers
 * it, as one feature per mention named with the mention type. The UIMA path finds covering
 * mentions through the shared covering cache and lists their tokens with JCasUtil. The SDK path
 * asks the SDK document for covering entities and their covered tokens. onInit declares to the SDK
 * cache builder the entity relations that those lookups use.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;
import org.cleartk.token.type.Token;

/*
 *   TokenPositionInNER: Indicates idx of token in named entity
 */
public class TokenPositionInNerFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {

	public static final String FEATURE_NAME = "TokenPositionInNer";

    /**
     * A single static cache instance, shared by every instance of this extractor.
     */
    private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

	public TokenPositionInNerFE() {
		super(FEATURE_NAME);
	}

	@Override
	public Collection<Feature> extract(final Document document, final FOCUS_T annotation) throws FeatureExtractorException {
        final List<Feature> resultFeatures = new ArrayList<>();

        // Only Token annotations can have a position; any other annotation gets an empty list.
        if (!(annotation instanceof Token)) {
			return resultFeatures;
		}

		Token token = (Token) annotation;

        Collection<NamedEntityMention> nerCoveringAnnot = null;

        if((nerCoveringAnnot = cache.getCoveringAnnotations(document, NamedEntityMention.class, token)) != null && !nerCoveringAnnot.isEmpty()) {
            // retrieve covering

        } else {
            // no covering annotation
            return resultFeatures;
        }

        Collection<Token> tokens;

		// Each covering mention is handled on its own: for a mention "New York City", the token
		// "York" gets position 1. If the token is not among the mention's covered tokens, that
		// mention adds no feature.
		for (final NamedEntityMention mention : nerCoveringAnnot) {
            tokens = JCasUtil.selectCovered(Token.class, mention);

			final Iterator<Token> tokenIter = tokens.iterator();
			int tokenPosition = 0;

			while (tokenIter.hasNext()) {
				final Token currToken = tokenIter.next();
				if (currToken.equals(token)) {
					// The mention type is trimmed into the name, so two covering mentions of the
					// same type yield two features with the same name.
					resultFeatures.add(new Feature(getName() + "_" + mention.getMentionType().trim(), Integer.valueOf(tokenPosition)));
					break;
				} else {
					tokenPosition++;
				}
			}
		}
		return resultFeatures;
	}

	/**
	 * Registers the focus-to-entity relation in both directions and the token-covered-by-entity
	 * relation, which the SDK extract queries through findCovering and findCovered.
	 */
	@OnInit
	public void onInit(CacheBuilder cache, Class<? extends Element> focusClass) {
		cache.bidirectional(focusClass, NamedEntity.class);
		cache.covered(com.dorsadex.vds.sdk.api.nlp.model.Token.class, NamedEntity.class);
	}

	/**
	 * The SDK form: the zero-based position of the token among the tokens of each named entity
	 * covering it, as "TokenPositionInNer_&lt;type&gt;".
	 */
	@Override
	public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(final com.dorsadex.vds.sdk.api.nlp.model.Document document, final Element element) {
		final List<com.dorsadex.vds.sdk.api.nlp.fe.Feature> resultFeatures = new ArrayList<>();
		if (!(element instanceof com.dorsadex.vds.sdk.api.nlp.model.Token)) {
			return resultFeatures;
		}
		for (final NamedEntity mention : document.findCovering(NamedEntity.class, element)) {
			// indexOf returns -1 when the element is not among the entity's covered tokens, and
			// that entity is then skipped.
			int tokenPosition = document.findCovered(com.dorsadex.vds.sdk.api.nlp.model.Token.class, mention).indexOf(element);
			if (tokenPosition >= 0) {
				resultFeatures.add(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "_" + mention.getType().trim(), tokenPosition));
			}
		}
		return resultFeatures;
	}
}
