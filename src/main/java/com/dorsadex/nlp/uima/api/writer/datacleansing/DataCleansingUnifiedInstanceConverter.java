/*
 * Parses one JSON line into a unified instance and builds a data-cleansing instance that keeps the
 * text, begin/end offsets and data value, tagged with the given document id. Blank input and lines
 * whose skip-on-train flag is true give an empty Optional, and blank input is not logged. Every
 * feature is kept, since no filter is applied.
 */
package com.dorsadex.nlp.uima.api.writer.datacleansing;

import com.dorsadex.nlp.uima.api.UnifiedConstants;
import com.dorsadex.nlp.uima.api.writer.InstanceWithText;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstanceConverter;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class DataCleansingUnifiedInstanceConverter implements UnifiedInstanceConverter<DataCleansingInstanceWithText> {

    @Override
    public Optional<DataCleansingInstanceWithText> convert(String instanceWithText, String documentId) {

        if (StringUtils.isNotBlank(instanceWithText)) {

            UnifiedInstance unifiedInstance = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(
                    instanceWithText,
                    UnifiedConstants.TYPE_UNIFIED_INSTANCE
            );

            if (Boolean.TRUE.equals(unifiedInstance.getSkipOnTrain())) {
                return Optional.empty();
            }

            String outcome = unifiedInstance.getOutcome();
            // Copies the parsed features into a new list that the result owns.
            List<Feature> features = new ArrayList<>(unifiedInstance.getFeatures());
            // The subclass constructor takes a finished `InstanceWithText`, so the span and data
            // value are set here before it is wrapped.
            InstanceWithText<String> outInstanceWithText = new InstanceWithText<>(
                    outcome, features, unifiedInstance.text);
            outInstanceWithText.setBegin(unifiedInstance.begin);
            outInstanceWithText.setEnd(unifiedInstance.end);
            outInstanceWithText.setDataValue(unifiedInstance.dataValue);
            DataCleansingInstanceWithText dataCleansingInstanceWithText = new DataCleansingInstanceWithText(outInstanceWithText);
            // The returned this is not needed, because the same object is returned below.
            dataCleansingInstanceWithText.setDocumentId(documentId);
            return Optional.of(dataCleansingInstanceWithText);
        }
        return Optional.empty();
    }

}
