package com.dorsadex.nlp.uima.liblinear;

import com.google.common.math.DoubleMath;
import com.dorsadex.nlp.uima.encoder.InMemoryFeatureEncoder;

import de.bwaldvogel.liblinear.FeatureNode;

import java.io.File;
import java.io.FileNotFoundException;

import org.cleartk.ml.Classifier;
import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.Instance;
import org.cleartk.ml.encoder.outcome.StringToIntegerOutcomeEncoder;
import org.cleartk.ml.jar.ClassifierBuilder_ImplBase;
import org.cleartk.ml.jar.DataWriter_ImplBase;

public abstract class BaseSvmStringOutcomeDataWriter<CLASSIFIER_BUILDER_TYPE extends ClassifierBuilder_ImplBase<? extends Classifier<String>, FeatureNode[], String, Integer>>
    extends DataWriter_ImplBase<CLASSIFIER_BUILDER_TYPE, FeatureNode[], String, Integer> {
  
  /**
   * If you are using this writer as part of a UIMA AnalysisEngine, try using the Factory class
   * instead to determine the outcome encoder at runtime:
   * 
   * <code>
   * AnalysisEngineFactory.createPrimitiveDescription(MyAnnotator.class, DefaultDataWriterFactory.CONFIGURATION_DIRECTORY, new File("/path/to/config/dir"));
   * </code>
   * 
   * 
   * @param outputDirectory
   * @throws FileNotFoundException
   */
  public BaseSvmStringOutcomeDataWriter(File outputDirectory) throws FileNotFoundException {
    // A null label order selects the plain StringToIntegerOutcomeEncoder.
    this(outputDirectory, null);
  }
  
    /**
     * If you are using this writer as part of a UIMA AnalysisEngine, try using the Factory class
     * instead to determine the outcome encoder at runtime:
     *
     * <code>
     * AnalysisEngineFactory.createPrimitiveDescription(MyAnnotator.class, DefaultDataWriterFactory.CONFIGURATION_DIRECTORY, new File("/path/to/config/dir"));
     * </code>
     *
     * @param outputDirectory
     * @throws FileNotFoundException
     */
  public BaseSvmStringOutcomeDataWriter(File outputDirectory, String labelOrder) throws FileNotFoundException {
    super(outputDirectory);

    if (labelOrder != null) {
      // When a label order is given, outcomes are encoded in that preferred order instead of the
      // default one.
      this.setOutcomeEncoder(new StringToIntergerPreferredOrderOutcomeEncoder(labelOrder));
    } else {
      this.setOutcomeEncoder(new StringToIntegerOutcomeEncoder());
    }

    // Feature encoding always uses InMemoryFeatureEncoder, whatever the label order.
    this.setFeaturesEncoder(new InMemoryFeatureEncoder());
  }
  
  @Override
    public void write(Instance<String> instance) throws CleartkProcessingException {
        try {
            super.write(instance);
        } catch (Exception e) {
            // Rethrows the cause, if there is one, so the outer wrapper is dropped. A
            // CleartkProcessingException thrown by super is wrapped again the same way.
            throw e.getCause() != null ? new CleartkProcessingException(e.getCause()) : new CleartkProcessingException(e);
        }
  }
  
  /**
   * Writes one line per instance as "outcome index:value ...". For example, outcome 2 with nodes
   * (1, 1.0) and (5, 0.25) gives "2 1:1 5:0.25".
   */
  @Override
  protected void writeEncoded(FeatureNode[] features, Integer outcome) {
    
    // write class/outcome ID on the first column
    this.trainingDataWriter.print(outcome);
    
    // write each of the features on the subsequent columns
    StringBuilder sb = new StringBuilder();
    for (FeatureNode node : features) {
      sb.append(" ").append(node.index).append(":");
      // Whole-number values are printed without a decimal part, so 3.0 becomes "3".
      if (DoubleMath.isMathematicalInteger(node.value)) {
        sb.append((int)node.value);
      } else {
        sb.append(node.value);
      }
    }
    this.trainingDataWriter.print(sb.toString());
    
    // end the line
    this.trainingDataWriter.println();
  }
}
