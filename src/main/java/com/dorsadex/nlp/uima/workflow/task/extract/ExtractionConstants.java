/*
 * Holds the path and folder-name constants for extraction output. The raw and final variants join
 * a prefix and "results" or "meta-data" with a slash, so RAW_RESULT is "raw/results". The private
 * constructor prevents instances.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

public class ExtractionConstants {
    public static final String RESULTS = "results";
    public static final String META_DATA = "meta-data";
    public static final String RAW_RESULT = "raw" + "/" + RESULTS;
    public static final String FINAL_RESULT = "final" + "/" + RESULTS;
    public static final String RAW_RESULT_META_DATA = "raw" + "/" + META_DATA;
    /**
     * This gives "final/meta-data", built the same way as the three constants above.
     */
    public static final String FINAL_RESULT_META_DATA = "final" + "/" + META_DATA;

    public static final String IE_META_DATA_FOLDER = "ExtractionTagAnnotation";
    public static final String CLASSIFICATION_META_DATA_FOLDER = "ClassifiedDocument";
    public static final String IMAGE_RESULT_META_DATA_FOLDER = "ImageResult";
    public static final String CLUSTERING_RESULT_META_DATA_FOLDER = "ClusteringResult";

    private ExtractionConstants() {
    }
}
