/*
 * Generic over the outcome type, so one writer contract serves instances of any outcome.
 */
package com.dorsadex.mlbridge.ml;

import com.dorsadex.mlbridge.instance.Instance;

/**
 * Writes training instances, one at a time; finish() completes the training data.
 */
public interface DataWriter<OUTCOME_TYPE> {

    void write(Instance<OUTCOME_TYPE> instance);

    void finish();
}
