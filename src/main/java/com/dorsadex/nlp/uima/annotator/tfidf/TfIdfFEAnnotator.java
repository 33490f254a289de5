/*
 * Sets up two TF-IDF feature extractors, one using document frequency and one using token
 * frequency, over a shared counts extractor. initExtractors wraps each in a
 * FeatureExtractorAdapter and registers it. The counts extractor is deserialized from JSON when
 * that parameter is set; otherwise getCountsAnnotator builds it, and subclasses can override that
 * method. When outputDir is set, both extractors load saved models from the file paths that
 * dfModelPath and tfModelPath build. The static path helpers can also be used on their own.
 */
package com.dorsadex.nlp.uima.annotator.tfidf;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.nlp.uima.annotator.BaseDocumentAnnotator;
import com.dorsadex.nlp.uima.fe.adapter.FeatureExtractorAdapter;
import com.dorsadex.nlp.uima.fe.tfidf.TfidfExtractor;
import com.dorsadex.nlp.uima.fe.token.AdvancedLowerCaseFE;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.context.Context;
import com.dorsadex.vds.nlp.fe.context.ContextFE;
import com.dorsadex.vds.nlp.fe.context.Count;
import com.dorsadex.vds.nlp.fe.context.Covered;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.token.type.Token;

/**
 * This feature extractor produces two features for each type - document frequency and token frequency.
 * Internally it operates over default TFIDF feature extractor adapted to UIMA processing.
 */
public class TfIdfFEAnnotator extends BaseDocumentAnnotator {

    public static final String PARAM_OUTPUT_DIR = "outputDir";
    public static final String PARAM_COUNTS_EXTRACTOR = "countsExtractor";
    public static final String PARAM_HPO_ID = "hpoId";

    /**
     * Directory with pre-built TFIDF extractor.
     */
    @ConfigurationParameter(name = PARAM_OUTPUT_DIR, mandatory = false)
    protected String outputDir;

    /**
     * JSON-serialized counts feature extractor to use instead of the default one.
     */
    @ConfigurationParameter(name = PARAM_COUNTS_EXTRACTOR, mandatory = false)
    protected String countsExtractorJson;

    /**
     * The hpoId parameter name also serves as the key in the map passed to a deserialized counts
     * extractor's init.
     */
    @ConfigurationParameter(name = PARAM_HPO_ID, mandatory = false)
    protected String hpoId;

    @Override
    protected void initExtractors() throws ResourceInitializationException {
        try {
            BaseFeatureExtractor countsExtractor;
            if (StringUtils.isNotBlank(this.countsExtractorJson)) {
                // in case we need to build FE based on count FE of the existing built FE
                countsExtractor = JsonSerializationUtil.readObjectFromString(this.countsExtractorJson);
                // Guava's ImmutableMap.of rejects null values, so hpoId must be set whenever
                // countsExtractorJson is given.
                countsExtractor.init(ImmutableMap.of(PARAM_HPO_ID, hpoId));
            } else {
                countsExtractor = getCountsAnnotator();
            }

            List<FeatureExtractorAdapter> adapters = createExtractorAdapters(countsExtractor);
            adapters.forEach(this::addExtractor);
        } catch (IOException|URISyntaxException e) {
            // I/O and URI failures from deserializing or loading models surface as
            // ResourceInitializationException.
            throw new ResourceInitializationException(e);
        }
    }

    /**
     * Example: getModelPath("tf", "/models") returns "/models/tf_tfidf_extractor.dat". Types other
     * than df and tf throw IllegalArgumentException, and a null type throws NullPointerException
     * from the switch.
     */
    public static String getModelPath(String type, String path) {
        switch (type) {
            case "df":
                return TfIdfFEAnnotator.dfModelPath(path);
            case "tf":
                return TfIdfFEAnnotator.tfModelPath(path);
            default:
                throw new IllegalArgumentException("Type " + type + " is not supported");
        }
    }

    public static String dfModelPath(String path) {
        return buildModelPath("df", path);
    }

    public static String tfModelPath(String path) {
        return buildModelPath("tf", path);
    }

    private static String buildModelPath(String type, String path) {
        return path + "/" + type + "_tfidf_extractor.dat";
    }

    private List<FeatureExtractorAdapter> createExtractorAdapters(BaseFeatureExtractor countsExtractor) throws IOException, URISyntaxException {
        // Both extractors share one counts extractor and differ only in name and frequency type;
        // their names match the path prefixes used for loading.
        TfidfExtractor dF = new TfidfExtractor<>("df", countsExtractor, TfidfExtractor.FrequencyType.DOCUMENT);
        TfidfExtractor tF = new TfidfExtractor<>("tf", countsExtractor, TfidfExtractor.FrequencyType.TOKEN);

        // Without outputDir the extractors are returned without loading any model.
        if (outputDir != null) {
            dF.load(new File(dfModelPath(outputDir)).toURI());
            tF.load(new File(tfModelPath(outputDir)).toURI());
        }

        return Arrays.asList(
                new FeatureExtractorAdapter<>(dF),
                new FeatureExtractorAdapter<>(tF)
        );
    }

    /**
     * Counts feature extractor.
     * Can be overridden to adjust the type class and the feature extractor instances.
     */
    protected BaseFeatureExtractor<DocumentAnnotation> getCountsAnnotator() {
        // Default counts come from AdvancedLowerCaseFE values of Token annotations, counted with a
        // Covered context.
        return new ContextFE<>(Token.class, new AdvancedLowerCaseFE(), new Count(new Context[]{new Covered()}));
    }

}
