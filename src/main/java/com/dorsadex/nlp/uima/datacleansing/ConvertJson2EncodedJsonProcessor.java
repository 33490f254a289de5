/*
 * Gives the base convert processor a writer and a converter. write serialises one instance with
 * Gson, swaps its features for the encoded ones and appends one line to encoded.json. finish
 * closes the file. The encoder is built once per writer from the l2NormFile and logNormFile
 * settings. Lines sit in the buffer until finish closes the writer, so finish must run for the
 * file to be complete.
 */
package com.dorsadex.nlp.uima.datacleansing;

import com.dorsadex.automl.encoder.L2NormFeatureEncoder;
import com.dorsadex.automl.util.ContinuousFeaturesReader;
import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.mlbridge.ml.DataWriter;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstanceConverter;
import com.dorsadex.nlp.uima.api.writer.datacleansing.DataCleansingInstanceWithText;
import com.dorsadex.nlp.uima.api.writer.datacleansing.DataCleansingUnifiedInstanceConverter;
import com.dorsadex.nlp.uima.encoder.InMemoryFeatureEncoder;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.processor.converter.BaseConvertProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts the unified feature files into the data cleansing features: one JSON line per instance
 * in "encoded.json" of the model folder, holding the instance's document id, text, data value,
 * span and outcome, with its features encoded to liblinear indices. Values are divided by their L2
 * norm when an l2NormFile is given, and continuous features listed in the logNormFile get a signed
 * log.
 */
public class ConvertJson2EncodedJsonProcessor extends BaseConvertProcessor<DataCleansingInstanceWithText> {

    public static final String ENCODED_FILE_NAME = "encoded.json";

    public ConvertJson2EncodedJsonProcessor(Builder builder) {
        super(builder);
    }

    @Override
    protected DataWriter<String> createDataWriter(File directoryPath) throws IOException {
        // Creates any missing folders and does nothing if the folder is already there.
        Files.createDirectories(directoryPath.toPath());
        // Opens encoded.json anew and truncates any earlier file; the writer stays open until
        // finish.
        BufferedWriter writer = Files.newBufferedWriter(directoryPath.toPath().resolve(ENCODED_FILE_NAME), StandardCharsets.UTF_8);
        // One encoder serves every instance written, so the normalisation files are read once per
        // writer, not once per line.
        InMemoryFeatureEncoder encoder = createEncoder();
        return new DataWriter<String>() {
            @Override
            public void write(Instance<String> instance) {
                // Gson writes every field of the instance, features included; the next line
                // overwrites that raw features member.
                JsonObject line = GsonUtils.GSON.toJsonTree(instance).getAsJsonObject();
                // Replacing only the features member keeps the other fields exactly as Gson wrote
                // them.
                line.add("features", GsonUtils.GSON.toJsonTree(encoder.encodeUnifiedAll(instance.getFeatures())));
                try {
                    writer.write(line.toString());
                    writer.newLine();
                } catch (IOException e) {
                    // The IOException is rethrown unchecked because write declares no checked
                    // exceptions.
                    throw new SdkException(e);
                }
            }

            @Override
            public void finish() {
                try {
                    // Closing flushes the buffered lines; before this point some lines may not be
                    // on disk.
                    writer.close();
                } catch (IOException e) {
                    throw new SdkException(e);
                }
            }
        };
    }

    private InMemoryFeatureEncoder createEncoder() {
        // L2 scaling is on only when the path is set and names an existing regular file; a path to
        // a missing file just turns it off.
        boolean l2Norm = StringUtils.isNotEmpty(l2NormFile) && Paths.get(l2NormFile).toFile().isFile();
        // Likewise, without a readable log file the set is empty, so logNormalize returns every
        // value unchanged.
        Set<Long> continuousFeatures = StringUtils.isNotEmpty(logNormFile) && Paths.get(logNormFile).toFile().isFile()
                ? new ContinuousFeaturesReader(Paths.get(logNormFile)).read()
                : Collections.emptySet();
        if (l2Norm) {
            return new L2NormFeatureEncoder(Paths.get(l2NormFile)) {
                @Override
                protected double normalizeValue(long featureHash, double value) {
                    // Order matters: the parent's L2 step runs first, and the signed log is then
                    // taken of its result.
                    return logNormalize(featureHash, super.normalizeValue(featureHash, value), continuousFeatures);
                }
            };
        }
        // Without L2 scaling, the raw values go straight to the log step.
        return new InMemoryFeatureEncoder() {
            @Override
            protected double normalizeValue(long featureHash, double value) {
                return logNormalize(featureHash, value, continuousFeatures);
            }
        };
    }

    /**
     * Signed log for continuous features, e.g. -9 becomes -ln(10), rounded to seven decimals; other
     * features keep their value.
     */
    private static double logNormalize(long featureHash, double value, Set<Long> continuousFeatures) {
        if (!continuousFeatures.contains(featureHash)) {
            return value;
        }
        // log(1+|x|) maps 0 to 0 and keeps the sign, e.g. 0.5 becomes ln(1.5) ≈ 0.40546510810816.
        double logValue = Math.signum(value) * Math.log(1 + Math.abs(value));
        // HALF_UP at seven places turns 0.40546510810816 into 0.4054651; a NaN or infinite value
        // makes BigDecimal.valueOf throw NumberFormatException.
        return BigDecimal.valueOf(logValue).setScale(7, RoundingMode.HALF_UP).doubleValue();
    }

    @Override
    protected UnifiedInstanceConverter<DataCleansingInstanceWithText> createInstanceConverter() {
        // The data cleansing converter decides which instance type reaches write.
        return new DataCleansingUnifiedInstanceConverter();
    }

    public static class Builder extends BaseConvertProcessor.Builder<ConvertJson2EncodedJsonProcessor, Builder> {

        @Override
        public ConvertJson2EncodedJsonProcessor build() {
            // Fixing the builder's type parameters lets the base builder's setters chain and makes
            // build return this processor.
            return new ConvertJson2EncodedJsonProcessor(this);
        }
    }
}
