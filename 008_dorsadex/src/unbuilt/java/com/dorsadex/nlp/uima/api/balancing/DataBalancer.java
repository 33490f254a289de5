/*
 * Splits an InstanceList into one list per label and, for each label with at least minThreshold
 * instances, asks the subclass's balanceHook for that label's output instances. Those instances
 * are piped into a fresh list that reuses the label alphabet. Labels below the threshold are left
 * out of the result entirely. setInstances must run before balance, directly or through the
 * two-argument constructor, or balance throws IllegalArgumentException.
 */
package com.dorsadex.nlp.uima.api.balancing;

import cc.mallet.pipe.Noop;
import cc.mallet.types.Alphabet;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import com.google.common.collect.Multiset;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;
import com.dorsadex.nlp.uima.api.balancing.smote.LabeledInstancesList;

import java.util.Collection;

public abstract class DataBalancer {

  private Alphabet featureAlphabet;
  private Alphabet labelAlphabet;
  private LabeledInstancesList labeledInstances;
  private final int minThreshold;

  public DataBalancer(final int minThreshold) {
    this.minThreshold = minThreshold;
  }

  public DataBalancer(InstanceList totalInstances, int minThreshold) {
    this(minThreshold);
    setInstances(totalInstances);
  }

  public void setInstances(InstanceList totalInstances) {
    featureAlphabet = totalInstances.getDataAlphabet();
    labelAlphabet = totalInstances.getTargetAlphabet();
    labeledInstances = new LabeledInstancesList(totalInstances, featureAlphabet, labelAlphabet);
  }

  public InstanceList balance(ResampleConfiguration config, Multiset<String> labels) {
    if (labeledInstances == null || labelAlphabet == null || featureAlphabet == null) {
      throw new IllegalArgumentException("DataBalancer not initialized. Please set an InstanceList.");
    }

    // The output list gets a new, empty data alphabet, while labels keep the original label
    // alphabet.
    Alphabet alphabet = new Alphabet();
    Noop noop = new Noop(alphabet, labelAlphabet);
    final InstanceList balancedInstances = new InstanceList(noop);

    // The same labelID indexes both the per-label lists and their label names.
    for (int labelID = 0; labelID < labeledInstances.getInstanceLists().length; labelID++) {
      InstanceList instList = labeledInstances.getLabelInstances(labelID);
      String label = (String) labeledInstances.getLabel(labelID);
      // With minThreshold 5, a label with 3 instances adds nothing to the output, while one with 5
      // goes through balanceHook.
      if (instList.size() >= minThreshold) {
        Collection<Instance> newInstances = balanceHook(instList, label, config, labels);
        newInstances.forEach(balancedInstances::addThruPipe);
      }
    }

    return balancedInstances;
  }

  protected abstract Collection<Instance> balanceHook(InstanceList partial, String label,
    ResampleConfiguration config, Multiset<String> labels);

}
