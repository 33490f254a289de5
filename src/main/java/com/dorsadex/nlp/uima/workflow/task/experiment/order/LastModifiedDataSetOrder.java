/*
 * Comparator for data set files that gives a deterministic order even when modification times
 * collide.
 */
package com.dorsadex.nlp.uima.workflow.task.experiment.order;

import java.io.File;
import java.util.Comparator;

/**
 * Orders data set files by last modification time, oldest first; files modified at the same time
 * are ordered by name.
 */
public class LastModifiedDataSetOrder implements DataSetOrder {

    /**
     * File.lastModified is 0 for a missing file, so such files sort first.
     */
    private static final Comparator<File> ORDER = Comparator.comparingLong(File::lastModified)
            .thenComparing(File::getName);

    @Override
    public int compare(File first, File second) {
        return ORDER.compare(first, second);
    }
}
