/*
 * Counts the tokens covered by each line and exposes the count as a feature. The UIMA path fills
 * featureMap in onStart, keyed by the line's position or by the positions of focus annotations
 * inside it. extract only looks the map up until onComplete clears it. The SDK extract counts
 * tokens for the element's line on demand.
 */
package com.dorsadex.nlp.uima.fe.cell.lineFEs;

import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Line;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

/** This Line Feature (not Cell Line Feature!) extracts how many tokens are in a Line*/
@DependsOn({Line.class, com.dorsadex.vds.sdk.api.nlp.model.Token.class})
public class LineSizeFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {
	public static final String FEATURE_NAME = "LineSize";

	private Map<Position, Integer> featureMap = new TreeMap<Position, Integer>();

	public LineSizeFE() {
		super(FEATURE_NAME);
	}

	@Override
	public void onStart(final Document doc, final Class<FOCUS_T> focusType) {
		super.onStart(doc, focusType);

		final Map<LineAnnotation, Collection<Token>> linesToTokens =
                doc.indexCovered(LineAnnotation.class, Token.class);

		for (Map.Entry<LineAnnotation, Collection<Token>> lineToTokenEntry :
				linesToTokens.entrySet() ){
			LineAnnotation line = lineToTokenEntry.getKey();
			Collection<Token> tokens = lineToTokenEntry.getValue();
			final int value = tokens.size();

            // Every focus annotation within a line receives that line's whole token count, not its
            // own size.
            if (LineAnnotation.class.isAssignableFrom(focusType))
				featureMap.put(Position.of(line), value);
			else {
				for (final Annotation annotation : doc.selectCovered(focusType, line))
					featureMap.put(Position.of(annotation), value);
			}
		}
	} //onStart

	@Override
	public Collection<Feature> extract(final Document aDocument, final FOCUS_T aAnnotation)
			throws FeatureExtractorException {
		Collection<Feature> ret = Collections.emptyList();
		final Integer value = featureMap.get(Position.of(aAnnotation));
		// A focus annotation that lies in no indexed line has no entry and gets no feature.
		if (value == null)
			return ret;
	    ret = Collections.singletonList(new Feature(
				getName(), value));
		return ret;
	}

	@Override
	public void onComplete() {
		super.onComplete();
		featureMap.clear();
	}

	/**
	 * The same size for an SDK element: the token count of the line that is or holds it.
	 */
	@Override
	public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
		// An element that is not itself a line takes the first covering line returned; if there is
		// none, the result is empty.
		Line line = element instanceof Line ? (Line) element
				: document.findCovering(Line.class, element).stream().findFirst().orElse(null);
		// The count is carried in the feature name with value 1, so a line of four tokens yields
		// "LineSize=4".
		return line == null ? Collections.emptyList()
				: Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=" + document.findCovered(com.dorsadex.vds.sdk.api.nlp.model.Token.class, line).size(), 1));
	}
}
