/*
 * Gathers the string names of the CAS views used across the pipeline as shared constants. The
 * private constructor keeps the class from being instantiated.
 */
package com.dorsadex.nlp.uima.api.constant;

public class View {
    /**
     * "_InitialView" is the name UIMA gives a CAS's initial view, so this constant refers to that
     * view and not to one created separately.
     */
    public static final String DEFAULT = "_InitialView";
    public static final String PROCESSED_SOURCE = "processedSourceView";
    public static final String RAW_SOURCE = "rawSourceView";
    public static final String SOURCE_DOCUMENT = "sourceDocumentView";
    public static final String GOLD = "goldView";
    public static final String TAGGED_DOCUMENT = "taggedDocumentView";
    public static final String TAGGED_DOCUMENT_BEFORE_HTML_FIX = "beforeHtmlFixTaggedDocument";
    public static final String CHUNK_LENGTHS = "chunkLengths";
    public static final String PAGE_NUMBER = "pageNumber";
    public static final String EXPERIMENT_GROUP_ID = "experimentGroupId";
    public static final String EXPERIMENT_ID = "experimentId";
    public static final String FINAL_RESULTS = "finalResults";
    public static final String TAGGED_DOCUMENT_RAW_RESULTS = "taggedDocumentRawResults";
    public static final String RAW_RESULTS = "rawResults";
    public static final String LOGGED = "logged";
    public static final String LOGGED_TAGGED = "loggedTagged";
    public static final String EVAL_RESULT = "evalResult";
    public static final String EVAL_RESULT_TAGGED = "evalResultTagged";

    private View() {
        // preventing instantiation
    }
}
