package com.dorsadex.vds.sdk.nlp.normalization.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.normalization.Normalizer;
import com.dorsadex.vds.sdk.nlp.normalization.impl.cusip.CusipCorrectionModel;
import com.dorsadex.vds.sdk.nlp.util.ResourceUtils;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Normalize number type (e.g. CUSIP identifier in financial documents) after OCR process.
 * Will return null in case if input is blank, and the input itself if no correction is found.
 */
@Api
@Experimental
public class OcrCusipNormalizer implements Normalizer {

    /**
     * Loaded from the bundled resource once per instance, in the constructor.
     */
    CusipCorrectionModel model;

    public OcrCusipNormalizer() {
        try {
            this.model = new CusipCorrectionModel();
            this.model.load(ResourceUtils.getResourceReader("normalization/cusip/cusip_model.json"));
        } catch (IOException e) {
            // Load failures surface from the constructor as unchecked exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String normalize(String text) {
        // Blank gives null here, whereas the other normalizers return the input.
        if (StringUtils.isBlank(text)) {
            return null;
        }
        Pair<String, Double> correctionResult = model.correctCusip(text);
        // With no correction the input is returned unchanged; a correction is uppercased. The
        // score in the pair is not used.
        return correctionResult.getLeft() == null ? text : correctionResult.getLeft().toUpperCase();
    }


}
