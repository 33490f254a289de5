/*
 * Groups one instance list into an InstanceList per label, with each slot indexed as in the label
 * alphabet.
 */
package com.dorsadex.nlp.uima.api.balancing.sampling;

import cc.mallet.pipe.Noop;
import cc.mallet.types.Alphabet;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import java.util.Optional;

/**
 * The instances of one list split by label: slot i holds the instances whose target has index i
 * in the label alphabet.
 */
public class LabeledInstancesList {

    private final Alphabet labelAlphabet;

    private final InstanceList[] instanceLists;

    public LabeledInstancesList(InstanceList instances, Alphabet featureAlphabet, Alphabet labelAlphabet) {
        this.labelAlphabet = labelAlphabet;
        // The array size is fixed at the alphabet size at construction, so labels added to the
        // alphabet later have no slot.
        this.instanceLists = new InstanceList[labelAlphabet.size()];
        for (Instance instance : instances) {
            // Passing false stops unknown labels from being added; they return -1 and their
            // instances are dropped.
            int labelIndex = labelAlphabet.lookupIndex(instance.getTarget().toString(), false);
            if (labelIndex >= 0) {
                if (instanceLists[labelIndex] == null) {
                    // Lists are created only for labels that occur, so the slots of absent labels
                    // stay null, which getLabelInstances reports as an empty Optional.
                    instanceLists[labelIndex] = new InstanceList(new Noop(featureAlphabet, labelAlphabet));
                }
                instanceLists[labelIndex].add(instance);
            }
        }
    }

    public InstanceList[] getInstanceLists() {
        return instanceLists;
    }

    public Optional<InstanceList> getLabelInstances(int labelIndex) {
        // An index outside 0 to size-1 throws ArrayIndexOutOfBoundsException.
        return Optional.ofNullable(instanceLists[labelIndex]);
    }

    public Optional<String> getLabel(int labelIndex) {
        return Optional.ofNullable(labelAlphabet.lookupObject(labelIndex)).map(Object::toString);
    }
}
