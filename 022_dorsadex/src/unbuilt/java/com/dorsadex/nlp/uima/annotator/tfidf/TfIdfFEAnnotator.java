/*
 * Builds two TF-IDF feature extractors that share one counts extractor, one keyed "df" with
 * document frequency and one keyed "tf" with token frequency, and registers both during
 * initialization. The counts extractor comes from JSON in a configuration parameter, or from a
 * default built over lowercased word shapes of tokens. When an output directory is configured,
 * each extractor loads its saved model from a fixed file name under that directory, and the static
 * path helpers compute those same file names.
 */
package com.dorsadex.nlp.uima.annotator.tfidf;

import com.dorsadex.nlp.uima.annotator.BaseDocumentAnnotator;
import com.dorsadex.nlp.uima.fe.context.Context;
import com.dorsadex.nlp.uima.fe.context.CountContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.operation.Operations;
import com.dorsadex.nlp.uima.fe.tfidf.TfidfExtractor;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.fe.LowerCaseWordshapeFE;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.resource.ResourceInitializationException;

public class TfIdfFEAnnotator extends BaseDocumentAnnotator {
    public static final String PARAM_OUTPUT_DIR = "outputDir";
    public static final String PARAM_COUNTS_EXTRACTOR = "countsExtractor";
    public static final String PARAM_HPO_ID = "hpoId";

    @ConfigurationParameter(name = PARAM_OUTPUT_DIR, mandatory = false)
    protected String outputDir;

    @ConfigurationParameter(name = PARAM_COUNTS_EXTRACTOR, mandatory = false)
    protected String countsExtractorJson;

    @ConfigurationParameter(name = PARAM_HPO_ID, mandatory = false)
    protected String hpoId;

    /**
     * Runs during initialization; any IOException from reading the counts JSON or loading a model
     * file is rethrown as a ResourceInitializationException, which stops initialization.
     */
    @Override
    protected void initExtractors() throws ResourceInitializationException {
        try {
            // A blank or null JSON string falls back to the default counts extractor, and the
            // deserialized object is cast without a type check.
            FeatureExtractor<Content> counts = StringUtils.isNotBlank(countsExtractorJson)
                    ? (FeatureExtractor<Content>) JsonSerializationUtil.readObjectFromString(countsExtractorJson)
                    : getCountsAnnotator();
            this.createExtractors(counts).forEach(this::addExtractor);
        } catch (IOException e) {
            throw new ResourceInitializationException(e);
        }
    }

    /**
     * Only "df" and "tf" are accepted; any other type throws IllegalArgumentException, and a null
     * type throws NullPointerException from the switch.
     */
    public static String getModelPath(String type, String outputDirPath) {
        switch (type) {
            case "df":
                return dfModelPath(outputDirPath);
            case "tf":
                return tfModelPath(outputDirPath);
            default:
                throw new IllegalArgumentException("Type " + type + " is not supported");

        }
    }

    public static String dfModelPath(String outputPathDir) {
        return modelPath("df", outputPathDir);
    }

    public static String tfModelPath(String outputPathDir) {
        return modelPath("tf", outputPathDir);
    }

    /**
     * For example, outputPathDir "/models" and type "df" give "/models/df_tfidf_extractor.dat"; a
     * trailing slash on the directory is not stripped.
     */
    private static String modelPath(String type, String outputPathDir) {
        return outputPathDir + "/" + type + "_tfidf_extractor.dat";
    }

    /**
     * Both extractors get the same counts instance, so only their frequency type differs; the list
     * holds df first, then tf.
     */
    private List<FeatureExtractor> createExtractors(FeatureExtractor counts) throws IOException {
        TfidfExtractor dfExtractor = new TfidfExtractor("df", counts, TfidfExtractor.FrequencyType.DOCUMENT);
        TfidfExtractor tfExtractor = new TfidfExtractor("tf", counts, TfidfExtractor.FrequencyType.TOKEN);
        // Without an output directory the extractors are returned without loading anything, and
        // with one, a missing or unreadable model file fails initialization.
        if (outputDir != null) {
            dfExtractor.load(new File(dfModelPath(outputDir)).toURI());
            tfExtractor.load(new File(tfModelPath(outputDir)).toURI());
        }

        return Arrays.asList(dfExtractor, tfExtractor);
    }

    /**
     * Produces the fallback counts extractor: token contexts, each holding the tokens it covers,
     * with features from the lowercased word shape.
     */
    protected FeatureExtractor<Content> getCountsAnnotator() {
        return new CountContextFeatureExtractor.Builder<>()
                .contextClass(Token.class)
                .featureExtractor(new LowerCaseWordshapeFE())
                .addContext(new Context.Builder()
                        .operation(Operations.covered(Token.class))
                        .build())
                .build();
    }
}
