/*
 * Gathers shared HTML attribute name strings as constants. Since the class is final and its
 * constructor is private, it can't be extended or instantiated, and the values are reached only
 * statically. Use these constants so attribute names stay identical wherever tags are written or
 * read.
 */
package com.dorsadex.nlp.uima.api.constant;

public final class HtmlTagAttr {

    public static final String BEGIN = "begin";
    public static final String END = "end";
    public static final String SCORE = "score";
    public static final String ESTIMATED_ACCURACY = "estimated-accuracy";
    public static final String VALIDATION_RESULT = "validation-result";
    public static final String CLASS = "class";
    public static final String STYLE = "style";
    public static final String BLOCK_NUMBER = "blocknumber";
    public static final String TAB_NUMBER = "tabnumber";
    public static final String DATA_VALUE = "data-value";
    public static final String DATA_TEXT = "data-text";
    public static final String FOLD_NAME = "fold-name";
    public static final String TAG_ORDER = "tagorder";
    public static final String DATA_CODE = "data-code";
    public static final String DATA_NA = "data-na";


    private HtmlTagAttr() {

    }
}
