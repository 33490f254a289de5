/*
 * Builds features for a token from two sources. The first is named entity mentions covered by the
 * token, with an extra flag when the first of them equals the last mention in the document. The
 * second is the pixel top and right edges of every text block covering the token, with feature
 * names carrying the block's position in the covering list.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.presentation.fe;

import com.dorsadex.nlp.uima.types.TextBlockAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;
import org.cleartk.token.type.Token;

/**
 * Extracts named entity flags and the pixel top/right positions of the covering text blocks
 */
@Deprecated
public class TopRightAbsolutePositionFE  extends BaseFeatureExtractor<Token> {

	private static String FEATURE_NAME = "absolute_pos";
	private static String TOP_FEATURE_NAME="top";
	private static String RIGHT_FEATURE_NAME="right";

	public TopRightAbsolutePositionFE() {
		super(FEATURE_NAME);
	}

	@Override
	public List<Feature> extract(Document document, Token focusAnnotation) throws FeatureExtractorException {
		List<Feature> result = new ArrayList<Feature>();
		// These mentions come from the token's own CAS through JCasUtil, while the document-wide
		// list below comes from the Document wrapper.
		List<NamedEntityMention> namedEntityMentions = JCasUtil.selectCovered(NamedEntityMention.class, focusAnnotation);
		if (!namedEntityMentions.isEmpty()) {
			result.add(new Feature("named_entity_ann", 1.0));
			// This list covers every mention from offset 0 to the end of the text, and its last
			// element is compared with the first mention inside the token.
			List<NamedEntityMention> allNEMs = document.selectCovered(NamedEntityMention.class, 0, document.getText().length());
			if (allNEMs.get(allNEMs.size() - 1).equals(namedEntityMentions.get(0))) {
				result.add(new Feature("named_entity_is_last", 1.0));
			}
		}

		List<TextBlockAnnotation> annotations = JCasUtil.selectCovering(TextBlockAnnotation.class, focusAnnotation);
		// i follows the order that selectCovering returns, so two covering blocks give top0,
		// right0, top1 and right1.
		for (int i = 0; i < annotations.size(); i++) {
			TextBlockAnnotation textBlockAnnotation = annotations.get(i);
			// Pixel values are stored in their string form, unlike the numeric 1.0 flags above.
			result.add(new Feature(TOP_FEATURE_NAME + i, String.valueOf(textBlockAnnotation.getPixelTop())));
			result.add(new Feature(RIGHT_FEATURE_NAME + i, String.valueOf(textBlockAnnotation.getPixelRight())));
		}

		return result;
	}

}
