/*
 * Each write call takes a whole ordered list, so the instances of one sequence always arrive
 * together.
 */
package com.dorsadex.mlbridge.ml;

import com.dorsadex.mlbridge.instance.Instance;

import java.util.List;

/**
 * Writes training instances a sequence (e.g. the tokens of a document) at a time.
 */
public interface SequenceDataWriter<OUTCOME_TYPE> {

    void write(List<Instance<OUTCOME_TYPE>> instances);

    void finish();
}
