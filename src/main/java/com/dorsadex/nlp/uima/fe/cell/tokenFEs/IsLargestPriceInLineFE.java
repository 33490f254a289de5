/*
 * Flags a focus element whose first entity of the configured type (by default "price") is the
 * largest parsed price in a line covering it. For each matching entity inside the focus and each
 * covering line, the largest entity of the line is found by parsed value. A Line focus is settled
 * at once by comparing the line's own first typed entity with that largest entity. Any other focus
 * passes when its first typed entity is the largest entity or parses to the same value. The
 * feature is added once per matching entity per line, so a focus can receive it more than once.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.Index;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.IndexType;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.Indexes;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

@DependsOn({NamedEntity.class, Line.class, Token.class})
@Indexes({
        @Index(covered = NamedEntity.class, covering = Token.class, type = IndexType.COVERED),
        @Index(covering = Line.class, covered = NamedEntity.class, type = IndexType.COVERING),
        @Index(covering = Line.class, covered = Token.class, type = IndexType.COVERING)
})
@FeatureName(IsLargestPriceInLineFE.FEATURE_NAME)
public class IsLargestPriceInLineFE<T extends Element> implements FeatureExtractor<T> {

    public static final String FEATURE_NAME = "ILPIL";

    // Type name matched case-insensitively, fixed for the extractor's lifetime.
    private final String nerType;

    public IsLargestPriceInLineFE() {
        this.nerType = "price";
    }

    public IsLargestPriceInLineFE(String nerType) {
        this.nerType = nerType;
    }

    @Override
    public Collection<Feature> extract(final Document document, final T focusAnnotation) {
        List<Feature> result = new ArrayList<>();

        List<NamedEntity> namedEntities = document.findCovered(NamedEntity.class, focusAnnotation);
        List<Line> lines;
        NamedEntity ne;
        Line targetLine;
        for (NamedEntity entity : namedEntities) {
            if (!entity.getType().equalsIgnoreCase(nerType)) { continue; }

            // The covering lines are looked up again for each matching entity, even though they
            // depend only on the focus.
            lines = document.findCovering(Line.class, focusAnnotation);
            for (Line line : lines) {
                targetLine = line;
                // Get the largest price in the line
                ne = findLargestPriceEntity(document, targetLine);
                boolean expectedPrice = false, firstPrice = false;
                // The check is on the focus's runtime class, so Line subclasses also take this
                // branch. The loop returns inside it after the first line either way.
                if (Line.class.isAssignableFrom(focusAnnotation.getClass())) {
                    expectedPrice = Objects.equals(findFirstPriceEntity(document, (T) targetLine), ne);
                    if (expectedPrice) {
                        result.add(new Feature(FEATURE_NAME, 1.0));
                    }
                    return result;
                } else {
                    // A line with no entity whose text parses as a price cannot give a largest
                    // one, so that line is skipped.
                    if (ne == null) {
                        continue;
                    }
                    NamedEntity targetNe = findFirstPriceEntity(document, focusAnnotation);
                    expectedPrice = Objects.equals(targetNe, ne);
                    // Stream.max keeps the earlier of equal elements. In a line reading "5 9 9",
                    // the second 9 is not the largest entity, but it parses to the same value, so
                    // it still passes.
                    firstPrice = targetNe != null && Objects.equals(Utilities.parsePrice(targetNe.getText()), Utilities.parsePrice(ne.getText()));
                    if (!(expectedPrice || firstPrice)) {
                        continue;
                    }
                }
                result.add(new Feature(FEATURE_NAME, 1.0));
            }
        }
        return result;
    }

    private NamedEntity findFirstPriceEntity(Document document, T focusAnnotation) {
        List<NamedEntity> ne = document.findCovered(NamedEntity.class, focusAnnotation);
        return ne.stream()
                .filter(e -> e.getType().equalsIgnoreCase(nerType))
                .findFirst()
                .orElse(null);
    }

    // Every entity in the line is considered whatever its type, as long as parsePrice returns a
    // value. Entities it cannot parse are dropped before the maximum is taken.
    private static NamedEntity findLargestPriceEntity(Document document, Line line) {
        List<NamedEntity> neInLine = document.findCovered(NamedEntity.class, line);
        return neInLine.stream()
                .map(t -> Pair.of(t, Utilities.parsePrice(t.getText())))
                .filter(t -> Objects.nonNull(t.getValue()))
                .max(Comparator.comparingDouble(Pair::getValue))
                .map(Pair::getKey)
                .orElse(null);
    }
}
