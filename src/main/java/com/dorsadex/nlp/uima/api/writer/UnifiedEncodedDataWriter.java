/*
 * Writes training instances to a file in the output directory, one line per instance, each line a
 * UnifiedInstance serialized with the shared GSON. The batch write encodes features and outcome
 * through the encoders held by classifierBuilder, then ends the batch with a separator line that
 * has an empty outcome and no features. The single write turns every instance into an
 * InstanceWithText, keeps extractor codes and flushes after each line. Each written instance is
 * cleared afterwards, and finish must be the last call because it closes the stream.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.mlbridge.ml.DataWriter;
import com.dorsadex.mlbridge.ml.SequenceDataWriter;
import com.dorsadex.mlbridge.ml.codec.outcome.impl.StringToStringOutcomeEncoder;
import com.dorsadex.nlp.uima.api.writer.encoder.UnifiedFeatureEncoder;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.invoke.MethodHandles;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Инструмент для сохранения набора инстансов в виде unified файла обучения.
 */
public class UnifiedEncodedDataWriter implements DataWriter<String>, SequenceDataWriter<String> {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Directory that holds the training file; created with any missing parents when absent.
     */
    protected File outputDirectory;
    /**
     * One stream for the writer's whole life: every line goes through writeLine, and finish closes
     * it.
     */
    private Writer trainingDataWriter;
    /**
     * Holds the feature and outcome encoders that write(List) applies; the constructor sets both
     * before any write can happen.
     */
    protected UnifiedStringOutcomeClassifierBuilder classifierBuilder;

    /**
     * Создает writer с outputDirectory. Файл unified.training будет создан в этой директории.
     *
     * @param outputDirectory  в этой папке будет записан файл unified.training
     * @throws IOException
     */
    public UnifiedEncodedDataWriter(File outputDirectory) throws IOException {
        this(outputDirectory, "unified.training");
    }

    public UnifiedEncodedDataWriter(File outputDirectory, String trainingFileName) throws IOException {
        // Uncompressed; an existing file with this name is overwritten.
        this(outputDirectory, trainingFileName, false);
    }

    /**
     * Создает writer с outputDirectory. Файл trainingFileName будет создан в этой директории.
     *
     * @param outputDirectory  сюда будет записан файл trainingFileName
     * @param trainingFileName
     * @param compress  записать файл в gzip, под именем trainingFileName + ".gz".
     * @throws IOException
     */
    public UnifiedEncodedDataWriter(File outputDirectory, String trainingFileName, boolean compress) throws IOException {
        this.outputDirectory = outputDirectory;
        // The directory must exist before the training file below is opened inside it.
        if (!outputDirectory.exists()) outputDirectory.mkdirs();

        classifierBuilder = new UnifiedStringOutcomeClassifierBuilder();
        classifierBuilder.setFeaturesEncoder(new UnifiedFeatureEncoder());
        classifierBuilder.setOutcomeEncoder(new StringToStringOutcomeEncoder());
        // The file is opened here, so a failure to create it surfaces as IOException from the
        // constructor rather than on the first write.
        trainingDataWriter = FeatureFileUtils.createWriter(new File(outputDirectory, trainingFileName).toPath(), compress);
    }

    /**
     * Записывает список инстансов в виде строк, каждый инстанс сериализуется в виде json строки с полями в классе
     * UnifiedInstance.
     *
     * @param instances список инстансов для записи
     */
    @Override
    public void write(List<Instance<String>> instances) {
        // Per instance: encode, serialize, reset. Serializing comes before resetInstance, so the
        // line keeps the values as they were before clearing. On this path begin, end, weight and
        // skipOnTrain are not written, and nothing is flushed until finish.
        for (Instance<String> instance : instances) {
            List<UnifiedFeature> features = classifierBuilder.getFeaturesEncoder().encodeAll(instance.getFeatures());
            String outcome = classifierBuilder.getOutcomeEncoder().encode(instance.getOutcome());
            String text = extractText(instance);
            // Plain instances give null text and dataValue; Gson leaves null fields out, so such
            // lines carry no "t" or "v" key.
            String dataValue = instance instanceof InstanceWithText ? ((InstanceWithText)instance).getDataValue() : null;
            writeLine(UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(new UnifiedInstance(outcome, features, text, dataValue)));
            // clear the instance
            resetInstance(instance);
        }
        // пишем после списка пустой инстанс
        writeLine(UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(new UnifiedInstance("", Collections.emptyList())));
    }

    private void writeInstance(List<UnifiedFeature> features, String outcome, String text, String dataValue) {
        writeLine(UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(new UnifiedInstance(outcome, features, text, dataValue)));
    }

    private void writeInstance(List<UnifiedFeature> features, InstanceWithText<String> instance) {
        writeLine(UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(new UnifiedInstance(instance, features)));
    }

    // возможность записать с сохранением Feature.extractorCode
    private void writeTextInstance(InstanceWithText<String> instance) {
        List<Feature> features = instance.getFeatures();
        // заворачиваем все простые фичи в UnifiedFeature
        List<UnifiedFeature> uFeatures = features.stream().map(f -> f instanceof UnifiedFeature ?
                (UnifiedFeature)f : new UnifiedFeature(f)).collect(Collectors.toList());
        // Unlike write(List), features skip the encoder, and this constructor also writes begin,
        // end, weight and skipOnTrain. The features list is new, so clearing the instance below
        // does not touch what was serialized.
        writeLine(UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(new UnifiedInstance(instance, uFeatures)));
        // clear the instance
        resetInstance(instance);
        // Each single-instance write is pushed out of the writer's buffer at once, so lines are
        // not held back until finish.
        try{
            trainingDataWriter.flush();
        } catch (IOException e) {
            logger.error("Can not flush training data writer", e);
            throw new SdkException(e);
        }
    }

    @Override
    public void write(Instance<String> instance) {
        // Both branches end in writeTextInstance. A plain instance is first copied into an
        // InstanceWithText with its outcome and features; extractText returns null for it, so no
        // text is written.
        if (instance instanceof InstanceWithText) {
            writeTextInstance((InstanceWithText<String>) instance);
        } else {
            InstanceWithText<String> instanceWithText = new InstanceWithText<>(instance.getOutcome(), instance.getFeatures(),
                    extractText(instance));
            writeTextInstance(instanceWithText);
        }
    }

    @Override
    public void finish() {
        try {
            // The stream is never reopened, so any write after this goes to a closed writer.
            trainingDataWriter.close();
        } catch (IOException e) {
            logger.error("Can not finish training data writer", e);
            throw new SdkException(e);
        }
    }

    private void writeEmptyInstance() {
        writeLine(UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(new UnifiedInstance("", Collections.emptyList())));
    }

    /**
     * Text exists only on InstanceWithText; any other instance yields null.
     */
    private static String extractText(Instance<String> instance) {
        if (instance instanceof InstanceWithText) {
            return ((InstanceWithText) instance).getText();
        }
        return null;
    }

    private static String extractDataValue(Instance<String> instance) {
        if (instance instanceof InstanceWithText) {
            return ((InstanceWithText) instance).getDataValue();
        }
        return null;
    }


    /**
     * Mutates the caller's instance, so its feature list must support clear. Afterwards the
     * outcome is "", and for InstanceWithText the text and dataValue are "" and begin and end are
     * 0.
     */
    private static void resetInstance(Instance<String> instance) {
        instance.getFeatures().clear();
        instance.setOutcome("");
        if (instance instanceof InstanceWithText) {
            ((InstanceWithText) instance).setText("");
            ((InstanceWithText) instance).setDataValue("");
            ((InstanceWithText) instance).setBegin(0);
            ((InstanceWithText) instance).setEnd(0);
        }
    }


    /**
     * Gson's compact output escapes newlines inside strings, so adding "\n" keeps each JSON object
     * on exactly one line, as the line-by-line converter expects. An IOException is logged and
     * rethrown wrapped in SdkException.
     */
    private void writeLine(String line) {
        try {
            trainingDataWriter.write(line + "\n");
        } catch (IOException e) {
            logger.error("Training data writer can not print line", e);
            throw new SdkException(e);
        }
    }

    private static List<UnifiedFeature> toUnifiedFeatures(List<Feature> features) {
        return features.stream().map(f -> f instanceof UnifiedFeature ? (UnifiedFeature) f : new UnifiedFeature(f))
                .collect(Collectors.toList());
    }
}
