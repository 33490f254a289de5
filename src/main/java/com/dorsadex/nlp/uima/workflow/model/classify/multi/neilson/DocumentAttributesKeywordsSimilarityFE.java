/*
 * Turns a whole-document annotation into numeric features by scoring the value of each of its
 * document attributes against the keyword set loaded by the gold-values base class. init loads
 * that set through the parent and then replaces matches of a shared whitespace pattern in each
 * keyword with underscores, so extract depends on init having run first. For each attribute that
 * passes the prefix filter, extract keeps the keywords scoring at or above the threshold and trims
 * them to the topN best. It emits one feature per kept keyword, named from a hash of the attribute
 * name, the keyword and the similarity type, with the score as its value.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson;

import com.dorsadex.nlp.uima.types.DocumentAttribute;
import com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson.languageModel.GoldValuesLanguageModelFE;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.cleartk.ml.Feature;

import utils.SimilarityUtilities;

public class DocumentAttributesKeywordsSimilarityFE<FOCUS_T extends Annotation> extends GoldValuesLanguageModelFE<FOCUS_T> {
    private List<String> exclusivePrefixes;
    private SimilarityUtilities.SimilarityType similarityType;
    private double threshold;
    private int topN;

    public DocumentAttributesKeywordsSimilarityFE(List<String> exclusivePrefixes,
                                                  SimilarityUtilities.SimilarityType similarityType,
                                                  double threshold,
                                                  int topN) {
        super("DAKS");

        this.exclusivePrefixes = exclusivePrefixes;
        this.similarityType = similarityType;
        this.threshold = threshold;
        this.topN = topN;
    }

    @Override
    public String getLanguageModelCode() {
        // Appends the similarity type's hash code to the parent's default code, so the code varies
        // with the configured type.
        return DEFAULT_LANGUAGE_MODEL_CODE + "_" + similarityType.hashCode();
    }

    @Override
    public void init(Map<String, String> initParams) throws FeatureExtractorInitializationException {
        super.init(initParams);

        // The result is rebuilt as a set, so keywords that become identical after the replacement
        // collapse into one entry.
        keywords = keywords.stream()
                .map(k -> DocumentAttributeFeatureExtractorUtilities.REMOVE_DUPLICATED_WHITE_SPACES_PATTERN.matcher(k).replaceAll("_"))
                .collect(Collectors.toSet());
    }

    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();

        // Any focus other than a DocumentAnnotation yields an empty list, so features only come
        // from document-level focus.
        if (!(focusAnnotation instanceof DocumentAnnotation)) {
            return features;
        }

        DocumentAnnotation focusDocument = (DocumentAnnotation) focusAnnotation;
        List<DocumentAttribute> docAttrs = JCasUtil.selectCovered(DocumentAttribute.class, focusDocument);
        List<DocumentAttributeFeatureExtractorUtilities.SimpleDocumentAttribute> validDocAttrs = docAttrs.stream()
                .filter(a -> DocumentAttributeFeatureExtractorUtilities.isValidAttribute(a, exclusivePrefixes))
                .map(DocumentAttributeFeatureExtractorUtilities.SimpleDocumentAttribute::new)
                .collect(Collectors.toList());

        Map<String, Double> keywordSimilarities = new HashMap<>();
        for (int i = 0; i < validDocAttrs.size(); i++) {
            DocumentAttributeFeatureExtractorUtilities.SimpleDocumentAttribute validDocAttr = validDocAttrs.get(i);

            // The same map is reused for every attribute, so clearing it here keeps one
            // attribute's scores from carrying into the next.
            keywordSimilarities.clear();
            for (String keyword : keywords) {
                double similarityScore = SimilarityUtilities.getSimilarityScore(validDocAttr.getValue(), keyword, similarityType);
                // The threshold is inclusive: with threshold 0.8, a score of exactly 0.8 is kept.
                if (similarityScore >= threshold) {
                    keywordSimilarities.put(keyword, similarityScore);
                }
            }

            Map<String, Double> topScores;
            if (keywordSimilarities.size() <= topN) {
                // This aliases the working map, which is safe only because its entries are turned
                // into features below before the next clear.
                topScores = keywordSimilarities;
            } else {
                // Example with topN 2 and passing scores 0.9, 0.8, 0.8, 0.7: the 0.9 and one 0.8
                // are kept, and the map's iteration order decides which 0.8. A negative topN
                // reaches this branch whenever any score passes, and then limit throws
                // IllegalArgumentException.
                topScores = keywordSimilarities.entrySet().stream()
                        .sorted(Map.Entry.<String, Double>comparingByValue(Comparator.reverseOrder()))
                        .limit(topN)
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            }

            for (String keyword : topScores.keySet()) {
                // The extractor name is followed by the decimal hash of attribute name + keyword +
                // type name, and the feature's value is the similarity score.
                String featureName = getName().concat(String.valueOf(validDocAttr.getName().concat(keyword).concat(similarityType.name()).hashCode()));
                Feature feature = new Feature(featureName, topScores.get(keyword));
                features.add(feature);
            }
        }

        return features;
    }
}
