/*
 * Marks elements on lines that contain a date, according to whether the line starts within a given
 * top fraction of its page's character span. At document start it walks every page and keeps the
 * lines where Utilities counts at least one date. It then maps either the line itself or the focus
 * elements it covers to a value-1 or value-0 feature. extract reads that map and
 * onDocumentComplete clears it. Elements on lines without a date get no feature.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.Page;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@SuppressWarnings("serial")
@DependsOn({Page.class, Line.class})
@FeatureName(IsDateInTopPercentOnPageFE.FEATURE_NAME)
public class IsDateInTopPercentOnPageFE<T extends Element> implements FeatureExtractor<T> {
    public static final String FEATURE_NAME = "IsDInTP";

    private final double percentage;

    private transient Map<Element, Feature> featureMap = new HashMap<>();

    private static final Feature POSITIVE_FEATURE = new Feature(FEATURE_NAME, 1);
    private static final Feature NEGATIVE_FEATURE = new Feature(FEATURE_NAME, 0);

    public IsDateInTopPercentOnPageFE(int percentage) {
        // Stored as a fraction; for example, 20 becomes 0.2.
        this.percentage = (double) percentage / 100.0;
    }

    @OnDocumentStart
    public void onDocumentStart(Document doc, Class<T> focusAnnotation) {
        final Collection<Page> pages = doc.findAll(Page.class);
        pages.forEach(page -> {
            final Collection<Line> datePrefixedLines = doc.findCovered(Line.class, page).stream()
                    .filter(line -> Utilities.getDateCountInString(line.getText()) > 0).collect(Collectors.toList());
            // Measured in character offsets, not in layout height. For example, a page spanning 0
            // to 5000 at 20 percent gives a maxOffset of 1000.
            final double maxOffset = (page.getEnd() - page.getBegin()) * percentage;
            datePrefixedLines.forEach(dateLine -> {
                // The offset is relative to the page start. With the numbers above, a line
                // beginning 800 characters in is positive and one beginning 1200 in is negative.
                final int offset = dateLine.getBegin() - page.getBegin();
                // For a Line focus the line itself is the key; for any other focus type, each
                // element of that type inside the line is a key.
                if (Line.class.isAssignableFrom(focusAnnotation)) {
                    featureMap.put(dateLine, offset <= maxOffset ? POSITIVE_FEATURE : NEGATIVE_FEATURE);
                } else {
                    final List<T> cvElements = doc.findCovered(focusAnnotation, dateLine);
                    for (T element : cvElements) {
                        // An element covered by more than one date line keeps the value of the
                        // last line processed.
                        featureMap.put(element, offset <= maxOffset ? POSITIVE_FEATURE : NEGATIVE_FEATURE);
                    }
                }
            });
        });
    }

    @Override
    public Collection<Feature> extract(Document doc, T focusAnnotation) {
        Feature feature = null;
        if ((feature = featureMap.get(focusAnnotation)) != null) {
            return Collections.singletonList(feature);
        }

        return Collections.emptyList();
    }

    @OnDocumentComplete
    public void onDocumentComplete() {
        featureMap.clear();
    }

}
