/*
 * Scores one threshold combination against a fixed set of document results and returns a
 * DocumentPoint with precision, recall, accuracy, rate and the raw counts. Each document is judged
 * field by field through FieldResultCalculator, and the worst field outcome by ResultType priority
 * becomes the document's outcome. The documents and fields are set once in the constructor and
 * reused on every call.
 */
package com.dorsadex.vds.statistics.math.pr.impl;

import com.dorsadex.vds.statistics.math.pr.model.DocumentPoint;
import com.dorsadex.vds.statistics.math.pr.model.DocumentResult;
import com.dorsadex.vds.statistics.math.pr.model.Thresholds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class PrPointCalculator {

    private List<DocumentResult> documentResults;

    private List<String> fields;

    private FieldResultCalculator fieldResultCalculator;

    public PrPointCalculator(List<DocumentResult> documentResults, List<String> fields) {
        this.documentResults = documentResults;
        this.fields = fields;
        this.fieldResultCalculator = new FieldResultCalculator();
    }

    /**
     * Pairs fields and thresholds by position, so fields [a, b] with [0.4, 0.7] give a=0.4 and
     * b=0.7. The list needs at least as many values as there are fields or get throws, and extra
     * values are ignored.
     */
    public DocumentPoint calculate(List<Double> thresholds) {
        final Map<String, Double> map = new HashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            map.put(fields.get(i), thresholds.get(i));
        }
        return calculate(Thresholds.of(map));
    }

    public DocumentPoint calculate(Thresholds thresholds) {
        final Map<ResultType, Integer> results = new HashMap<>();
        documentResults.forEach(doc -> {
            ResultType result = calculateDocument(doc, thresholds);
            Integer counter = results.getOrDefault(result, 0);
            results.put(result, counter + 1);
        });

        final Integer tp = results.getOrDefault(ResultType.TP, 0);
        final Integer fp = results.getOrDefault(ResultType.FP, 0);
        final Integer fn = results.getOrDefault(ResultType.FN, 0);
        final Integer tn = results.getOrDefault(ResultType.TN, 0);

        final DocumentPoint point;
        // Without true positives, precision, recall and accuracy are set to 0, which also keeps tp
        // + fp and tp + fn from being zero divisors. Example: 10 documents with tp 6, fp 2, fn 2
        // give precision 0.75, recall 0.75, accuracy 0.6.
        if (tp > 0) {
            point = new DocumentPoint()
                    .setPrecision(tp.doubleValue() / (tp + fp))
                    .setRecall(tp.doubleValue() / (tp + fn))
                    .setAccuracy(tp.doubleValue() / documentResults.size());
        } else {
            point = DocumentPoint.of(0d, 0d)
                    .setAccuracy(0d);
        }
        // Rate is the share of documents with TP or FP, 0.8 in that example; an empty list gives
        // 0.
        point.setRate(!documentResults.isEmpty() ? (tp + fp) / (double) documentResults.size() : 0d);
        point.setTp(tp).setFp(fp).setFn(fn).setTn(tn)
                .setThresholds(thresholds);
        return point;
    }


    private ResultType calculateDocument(DocumentResult documentResult, Thresholds thresholds) {
        // Starting at TP means a document with no fields counts as TP. Fields can only raise the
        // outcome, and FN, the highest priority, ends the scan early.
        ResultType resultType = ResultType.TP;
        for (String field : fields) {
            ResultType fieldResult = calculateFieldResult(field, documentResult, thresholds);
            if (fieldResult.getPriority() > resultType.getPriority()) {
                resultType = fieldResult;
            }
            if (ResultType.FN.equals(resultType)) {
                //do not need to check other fields
                break;
            }
        }
        return resultType;
    }

    private ResultType calculateFieldResult(String field, DocumentResult documentResult, Thresholds thresholds) {
        ResultCounter counter = fieldResultCalculator.calculate(
                documentResult.getFieldResults(field),
                thresholds.getScore(field));
        // Equal gold, extracted and correct counts, all zero included, mean TP; otherwise any
        // extraction makes FP and none makes FN.
        if (counter.getGold() == counter.getExtracted() && counter.getGold() == counter.getCorrect()) {
            return ResultType.TP;
        } else if (counter.getExtracted() > 0) {
            return ResultType.FP;
        } else {
            return ResultType.FN;
        }
    }
}
