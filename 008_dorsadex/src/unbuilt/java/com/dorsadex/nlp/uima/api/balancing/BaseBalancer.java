/*
 * Balances a line-based instance file by class, with each subclass supplying the text format. Each
 * non-blank input line becomes a MALLET Instance through the subclass's convertStringToInstance,
 * which also records the line's label in a multiset. SMOTE then resamples those instances under
 * the configured resample functions. Each resulting instance is written back through
 * convertInstanceToString.
 */
package com.dorsadex.nlp.uima.api.balancing;

import cc.mallet.pipe.Noop;
import cc.mallet.types.Alphabet;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.LabelAlphabet;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleClassType;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleFunctions;
import com.dorsadex.nlp.uima.api.balancing.smote.SMOTE;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseBalancer {

  /**
   * Used by the no-argument constructor: every class type is resampled with KeepOriginalCount.
   */
  private static final ResampleConfiguration DEFAULT_RESAMPLE_CONFIG = new ResampleConfiguration()
    .setResampleFunction(ResampleClassType.ALL, new ResampleFunctions.KeepOriginalCount());

  private final ResampleConfiguration resampleConfiguration;

  public BaseBalancer() {
    this(DEFAULT_RESAMPLE_CONFIG);
  }

  public BaseBalancer(ResampleConfiguration resampleConfiguration) {
    this.resampleConfiguration = resampleConfiguration;
  }

  public void balance(String input, String output) throws IOException {
    InstanceList instanceList = new InstanceList(new Noop());
    Multiset<String> labels = readInstances(input, instanceList);

    SMOTE smote = new SMOTE(5, 1);

    // SMOTE needs its instances set before balance is called, or it throws.
    smote.setInstances(instanceList);
    InstanceList balancedInst = smote.balance(resampleConfiguration, labels);

    writeInstances(balancedInst, output);
  }

  private Multiset<String> readInstances(String input, InstanceList instanceList)
    throws IOException {
    Alphabet dataAlphabet = new Alphabet();
    LabelAlphabet labelAlphabet = new LabelAlphabet();
    AtomicInteger instances = new AtomicInteger(0);

    Multiset<String> labels = HashMultiset.create();

    try (BufferedReader reader = Files.newBufferedReader(Paths.get(input))) {
      reader.lines().forEach(l -> {
        instances.incrementAndGet();
        // Blank lines are counted but produce no instance and no label.
        if (StringUtils.isNotBlank(l)) {
          // The same alphabets and label multiset are passed for every line of one file, so
          // feature and label indices stay consistent across all instances.
          instanceList.add(convertStringToInstance(l, labelAlphabet, labels, dataAlphabet));
        }
      });
    }
    return labels;
  }

  private void writeInstances(InstanceList balancedInst, String outputFileName)
    throws IOException {
    try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(outputFileName))) {
      for (Instance inst : balancedInst) {
        // Nothing is written between instances here, so any line separator must come from
        // convertInstanceToString.
        writer.write(convertInstanceToString(inst));
      }
    }
  }

  protected abstract Instance convertStringToInstance(String instString,
    LabelAlphabet labelAlphabet, Multiset<String> labels, Alphabet dataAlphabet);

  protected abstract String convertInstanceToString(Instance inst);

}
