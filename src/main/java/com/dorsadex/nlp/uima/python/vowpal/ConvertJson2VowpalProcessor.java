/*
 * Turns converted instances into Vowpal Wabbit training data. The base convert processor asks this
 * subclass for a data writer and for an instance converter. The writer is a VowpalWabbitDataWriter
 * set up for single- or multi-class output. It may also get a normalizing feature encoder, chosen
 * from the L2-norm and log-norm file paths held by the base class. Instances are built through a
 * builder that carries the multi-class flag.
 */
package com.dorsadex.nlp.uima.python.vowpal;

import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.mlbridge.ml.DataWriter;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstanceConverter;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstanceToInstanceConverter;
import com.dorsadex.vds.nlp.processor.converter.BaseConvertProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

public class ConvertJson2VowpalProcessor extends BaseConvertProcessor<Instance<String>> {

  /**
   * Copied from the builder at construction and passed unchanged to every data writer this
   * processor creates.
   */
  private final boolean multiClassClassification;

  public ConvertJson2VowpalProcessor(Builder builder) {
    super(builder);
    this.multiClassClassification = builder.multiClassClassification;
  }

  /**
   * Default implementation creates DataWriter with a predefined initialization for
   * VowpalWabbitDataWriter. Descendants can add custom initialization.
   *
   * @param fileToWrite the file in the filesystem to write learning data into
   * @return DataWriter to be used in populating dataset
   * @throws IOException
   */
  @Override
  protected DataWriter<String> createDataWriter(File fileToWrite) throws IOException {
    VowpalWabbitDataWriter dataWriter = new VowpalWabbitDataWriter(fileToWrite,
        multiClassClassification);

    // A path is used only when it is non-null, non-empty and names an existing regular file;
    // otherwise no encoder is set here.
    if (StringUtils.isNotEmpty(l2NormFile) && Paths.get(l2NormFile).toFile().isFile()) {
      dataWriter.setFeaturesEncoder(new VowpalL2NormWabbitFeatureEncoder(Paths.get(l2NormFile)));
    }
    // This check runs after the L2 one, so when both files exist the log-norm encoder is the one
    // set last.
    if (StringUtils.isNotEmpty(logNormFile) && Paths.get(logNormFile).toFile().isFile()) {
      dataWriter.setFeaturesEncoder(new VowpalLogNormWabbitFeatureEncoder(Paths.get(logNormFile)));
    }
    return dataWriter;
  }

  /**
   *
   * @return Instance UnifiedInstanceToInstanceConverter
   */
  @Override
  protected UnifiedInstanceConverter<Instance<String>> createInstanceConverter() {
    // The raw cast adapts the converter to the Instance<String> type parameter without a generic
    // check.
    return (UnifiedInstanceConverter) new UnifiedInstanceToInstanceConverter();
  }

  public static class Builder extends BaseConvertProcessor.Builder<ConvertJson2VowpalProcessor,
      ConvertJson2VowpalProcessor.Builder> {

    private boolean multiClassClassification;

    public Builder multiClassClassification(boolean multiClassClassification) {
      this.multiClassClassification = multiClassClassification;
      return this;
    }

    @Override
    public ConvertJson2VowpalProcessor build() {
      return new ConvertJson2VowpalProcessor(this);
    }

  }

}
