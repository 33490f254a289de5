/*
 * Gives a per-label template for balancing. setInstances records the list's feature and label
 * alphabets and groups its instances by label into a LabeledInstancesList. balance then walks each
 * label group, drops groups smaller than minThreshold, and hands the rest to the subclass's
 * balanceHook, gathering what it returns into a new list. Either setInstances or the two-argument
 * constructor must run before balance.
 */
package com.dorsadex.nlp.uima.api.balancing;

import cc.mallet.pipe.Noop;
import cc.mallet.types.Alphabet;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import com.google.common.collect.Multiset;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;
import com.dorsadex.nlp.uima.api.balancing.sampling.LabeledInstancesList;

import java.util.Collection;
import java.util.Optional;

public abstract class DataBalancer {

    /**
     * A label group below this size is left out of the output entirely. For example, with a
     * threshold of 5, a label with 4 instances contributes nothing.
     */
    private final int minThreshold;
    private Alphabet featureAlphabet;
    private Alphabet labelAlphabet;
    private LabeledInstancesList labeledInstances;

    public DataBalancer(int minThreshold) {
        this.minThreshold = minThreshold;
    }

    public DataBalancer(InstanceList instanceList, int minThreshold) {
        this(minThreshold);
        setInstances(instanceList);
    }

    public void setInstances(InstanceList instances) {
        featureAlphabet = instances.getDataAlphabet();
        labelAlphabet = instances.getTargetAlphabet();
        labeledInstances = new LabeledInstancesList(instances, featureAlphabet, labelAlphabet);
    }

    public InstanceList balance(ResampleConfiguration resampleConfig, Multiset<String> bagOfWords) {
        if(labeledInstances != null && labelAlphabet != null && featureAlphabet != null) {
            // Built with the original alphabets so that the balanced list shares them with the
            // input.
            final Noop pipe = new Noop(featureAlphabet, labelAlphabet);
            final InstanceList balancedList = new InstanceList(pipe);

            for (int i = 0; i < labeledInstances.getInstanceLists().length; i++) {
                // Both the group and its label are looked up by the same index. If either Optional
                // is empty, that index is skipped.
                final Optional<InstanceList> opInstanceList = labeledInstances.getLabelInstances(i);
                final Optional<String> opInstanceLabel = labeledInstances.getLabel(i);

                if(opInstanceList.isPresent() && opInstanceLabel.isPresent()) {

                    final InstanceList instances = opInstanceList.get();
                    final String label = opInstanceLabel.get();

                    // labels with too few examples are skipped
                    if(instances.size() >= minThreshold) {
                        final Collection<Instance> balancedInstancesForLabel = balanceHook(instances, label, resampleConfig, bagOfWords);
                        // Each returned instance goes through the Noop pipe before it is added to
                        // the list.
                        balancedInstancesForLabel.forEach(balancedList::addThruPipe);
                    }
                }
            }

            return balancedList;
        } else {
            // Thrown when balance is called before setInstances.
            throw new IllegalArgumentException("DataBalancer not initialized. Please set an InstanceList.");
        }
    }

    /**
     * Returns the instances to include for one label group that met the threshold.
     */
    protected abstract Collection<Instance> balanceHook(InstanceList instances, String label, ResampleConfiguration resampleConfig, Multiset<String> bagOfWords);

}
