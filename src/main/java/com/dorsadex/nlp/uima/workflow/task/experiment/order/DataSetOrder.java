/*
 * Names a Comparator over File objects, adding no methods of its own.
 */
package com.dorsadex.nlp.uima.workflow.task.experiment.order;

import java.io.File;
import java.util.Comparator;

public interface DataSetOrder extends Comparator<File> {
}
