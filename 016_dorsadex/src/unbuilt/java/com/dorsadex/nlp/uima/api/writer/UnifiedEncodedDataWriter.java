/*
 * Encodes ClearTK instances as unified JSON lines and appends them to one training file, one
 * instance per line. The constructor wires the unified feature encoder and the string outcome
 * encoder into the classifier builder, then opens the file writer. finish closes that writer, so
 * it must run once after the last write. Single instances pass through InstanceWithText so their
 * text and data value are serialized with the shared GSON, while lists are encoded through the
 * builder's feature encoder. Each written instance is cleared afterwards, so callers cannot reuse
 * its features or outcome.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.nlp.uima.api.writer.encoder.UnifiedFeatureEncoder;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.DataWriter;
import org.cleartk.ml.Feature;
import org.cleartk.ml.Instance;
import org.cleartk.ml.SequenceDataWriter;
import org.cleartk.ml.encoder.outcome.StringToStringOutcomeEncoder;
import org.cleartk.ml.jar.DirectoryDataWriter;

public class UnifiedEncodedDataWriter extends DirectoryDataWriter<UnifiedStringOutcomeClassifierBuilder, UnifiedStringOutcomeClassifier>
		implements DataWriter<String>, SequenceDataWriter<String> {

	private File featureDataFile;
	private Writer trainingDataWriter;

	public UnifiedEncodedDataWriter(File directory) throws IOException {
		this(directory, "unified.training");
	}

	public UnifiedEncodedDataWriter(File directory, String trainingDataFileName) throws IOException {
		this(directory, trainingDataFileName, false);
	}

	public UnifiedEncodedDataWriter(File directory, String trainingDataFileName, boolean compressFeatures) throws IOException {
		super(directory);
		this.classifierBuilder.setFeaturesEncoder(new UnifiedFeatureEncoder());
		this.classifierBuilder.setOutcomeEncoder(new StringToStringOutcomeEncoder());
		this.featureDataFile = new File(directory, trainingDataFileName);
		// compressFeatures goes straight to FeatureFileUtils.createWriter, and the writer stays
		// open until finish.
		this.trainingDataWriter = FeatureFileUtils.createWriter(featureDataFile.toPath(), compressFeatures);
	}

	@Override
	public void write(List<Instance<String>> instances) throws CleartkProcessingException {
		for (Instance<String> instance : instances) {
			List<UnifiedFeature> features = this.getClassifierBuilder().getFeaturesEncoder().encodeAll(instance.getFeatures());
			String outcome = this.getClassifierBuilder().getOutcomeEncoder().encode(instance.getOutcome());
			String text = getText(instance);
			String dataValue = getDataValue(instance);
			UnifiedInstance instance1 = new UnifiedInstance(outcome, features, text, dataValue);
			String instanceJson = UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(instance1);
			writeLine(instanceJson);
			// Clearing empties the caller's own feature list and outcome once its line is written.
			clearInstance(instance);
		}
		// One extra line for an empty instance, with outcome "" and no features, follows the list.
		// A list of three instances therefore writes four lines, and an empty list writes one.
		writeEmptyInstance();
	}

	private void writeInstance(List<UnifiedFeature> unifiedFeatures, String outcome, String text, String dataValue) throws CleartkProcessingException {
		UnifiedInstance instance1 = new UnifiedInstance(outcome, unifiedFeatures, text, dataValue);
		String instanceJson = UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(instance1);
		writeLine(instanceJson);
	}

	private void writeInstance(List<UnifiedFeature> unifiedFeatures, InstanceWithText<String> instance) throws CleartkProcessingException {
		String instanceJson = UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(new UnifiedInstance(instance, unifiedFeatures));
		writeLine(instanceJson);
	}

	// Converts the features, writes the instance as a JSON line and clears it
	private void writeInstanceWithText(InstanceWithText<String> instance) throws CleartkProcessingException {
		// Features already of type UnifiedFeature keep their extractor code; other features are
		// wrapped and get none.
		List<UnifiedFeature> unifiedFeatures = toUnifiedFeatures(instance.getFeatures());

		String instanceJson = UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(new UnifiedInstance(instance, unifiedFeatures));
		writeLine(instanceJson);
		clearInstance(instance);
		try {
			// Flushing after every single instance puts each line in the file before the next
			// call.
			this.trainingDataWriter.flush();
		} catch (IOException e) {
			throw new CleartkProcessingException(e);
		}
	}

	@Override
	public void write(Instance<String> instance) throws CleartkProcessingException {
		if (instance instanceof InstanceWithText) {
			writeInstanceWithText((InstanceWithText) instance);
		} else {
			// Here getText returns null, because the instance is not an InstanceWithText, so a
			// plain instance is wrapped with null text. Both kinds of instance then leave through
			// writeInstanceWithText.
			InstanceWithText<String> instanceWithText = new InstanceWithText<>(instance.getOutcome(), instance.getFeatures(), getText(instance));
			writeInstanceWithText(instanceWithText);
		}
	}

	@Override
	protected UnifiedStringOutcomeClassifierBuilder newClassifierBuilder() {
		return new UnifiedStringOutcomeClassifierBuilder();
	}

	@Override
	public void finish() throws CleartkProcessingException {
		try {
			trainingDataWriter.close();
		} catch (IOException e) {
			throw new CleartkProcessingException(e);
		}
	}

	private void writeEmptyInstance() throws CleartkProcessingException {
		UnifiedInstance instance = new UnifiedInstance("", Collections.emptyList());
		String instanceJson = UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(instance);
		writeLine(instanceJson);
	}

	private static String getText(Instance<String> instance) {
		if (instance instanceof InstanceWithText) {
			return ((InstanceWithText) instance).getText();
		}
		return null;
	}

	private static String getDataValue(Instance<String> instance) {
		if (instance instanceof InstanceWithText) {
			return ((InstanceWithText) instance).getDataValue();
		}
		return null;
	}

	/**
	 * Besides the features and outcome, a text instance has its text and data value set to "" and
	 * its begin and end set to 0.
	 */
	private static void clearInstance(Instance<String> instance) {
		instance.getFeatures().clear();
		instance.setOutcome("");

		if (instance instanceof InstanceWithText) {
			((InstanceWithText) instance).setText("");
			((InstanceWithText) instance).setDataValue("");
			((InstanceWithText) instance).setBegin(0);
			((InstanceWithText) instance).setEnd(0);
		}
	}

	private void writeLine(String line) throws CleartkProcessingException {
		try {
			this.trainingDataWriter.write(line + "\n");
		} catch (IOException e) {
			throw new CleartkProcessingException(e);
		}
	}

	/**
	 * Order is kept. For example, a plain Feature named len becomes a UnifiedFeature with the same
	 * name and value and a null extractor code.
	 */
	private static List<UnifiedFeature> toUnifiedFeatures(List<Feature> features) {
		return features.stream()
				.map(f -> f instanceof UnifiedFeature ? (UnifiedFeature) f : new UnifiedFeature(f))
				.collect(Collectors.toList());
	}
}
