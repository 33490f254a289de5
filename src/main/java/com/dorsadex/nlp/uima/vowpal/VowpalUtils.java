package com.dorsadex.nlp.uima.vowpal;

import com.dorsadex.nlp.uima.api.writer.InstanceWithText;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Precision;

/**
 * <p>
 *     Utility class for interface to Vowpal Wabbit
 * </p>
 */
public class VowpalUtils
{
    // Error threshold for "floating point equality"
    private static final double EPS = 1e-10;

    // We have different maps for escape and unescape: every kind of whitespace
    // is escaped to <SPACE>, so unescaping cannot restore the original character.
    private static final String[] ESCAPE_SEARCH = {"\n", "|", ":", "\t", " ", "\f", "\r", "\u000b"};
    private static final String[] ESCAPE_REPLACE = {"<NEWLINE>", "<VBAR>", "<COLON>", "<SPACE>", "<SPACE>", "<SPACE>", "<SPACE>", "<SPACE>"};
    private static final String[] UNESCAPE_SEARCH = {"<NEWLINE>", "<VBAR>", "<COLON>", "<SPACE>"};
    private static final String[] UNESCAPE_REPLACE = {"\n", "|", ":", " "};


    /**
     * <p>Check if the given value is sufficiently close to 0 to be considered the same.</p>
     *
     * <p>Uses EPS for the comparison.</p>
     *
     * @param v float value to compare
     * @return true if the value equals 0 within EPS
     */
    public static boolean isEqualsToZero(double v) {
        return Precision.equals(v, 0.0, EPS);
    }

    /**
     * <p>Check if the given value is sufficiently close to 1 to be considered the same.</p>
     *
     * <p>Uses EPS for the comparison.</p>
     *
     * @param v float value to compare
     * @return true if the value equals 1 within EPS
     */
    public static boolean isEqualsToOne(double v) {
        return Precision.equals(v, 1.0, EPS);
    }

    /**
     * <p>
     *     Escape the string to be used as a feature VW.
     * </p>
     *
     * <p>
     * Core algorithm:
     * <ul>
     * <li>replace all '\n' with '&lt;NEWLINE&gt;'</li>
     * <li>replace all '|' with '&lt;VBAR&gt;'</li>
     * <li>replace all ':' with '&lt;COLON&gt;'</li>
     * <li>replace all other whitespace with '&lt;SPACE&gt;'</li>
     * </ul>
     *
     * @param s input (probably dirty) string
     * @return cleaned string
     */
    public static String escape(String s) {
        String ret = s;

        if (StringUtils.containsAny(s, ESCAPE_SEARCH))
            ret = StringUtils.replaceEach(s, ESCAPE_SEARCH, ESCAPE_REPLACE);

        return ret;
    }

    /**
     * <p>
     *     Unescape the escaped string from VowpalWabbit feature.
     * </p>
     *
     * <p>
     * Core algorithm:
     * <ul>
     * <li>replace all '&lt;NEWLINE&gt;' with '\n'</li>
     * <li>replace all '&lt;VBAR&gt;' with '|'</li>
     * <li>replace all '&lt;COLON&gt;' with ':'</li>
     * <li>replace all '&lt;SPACE&gt;' with ' '</li>
     * </ul>
     *
     * @param s input, escaped string
     * @return de-escaped string
     */
    public static String unescape(String s) {
        String ret = s;

        if (StringUtils.containsAny(s, UNESCAPE_SEARCH))
            ret =  StringUtils.replaceEach(s, UNESCAPE_SEARCH, UNESCAPE_REPLACE);

        return ret;
    }

    /**
     * <p>
     *     Extract VW text from feature line.
     * </p>
     *
     * @param featureLine Line with the complete VW feature (or vector).
     * @return unescaped text from the feature.
     */
    public static String getTextFromFeatureLine(String featureLine) {
        VWInstance instance = getVWInstance(featureLine);
        return instance.getText();
    }

    /**
     * <p>
     *      Parse the string to VWInstance.
     * </p>
     *
     * @param featureLine the feature line from which parse VWInstance.
     * @return VWInstance containing parsed line.
     */
    public static VWInstance getVWInstance(String featureLine) {
        VWInstance vwInstance = new VWInstance();
        //when text is empty in file, line starts with |.
        int idx = featureLine.indexOf(124);
        int first;

        //start with
        // {label} {weight } [{text} | {features}]
        if ((first = featureLine.indexOf(32, 0)) < idx) {
            int label = Integer.valueOf(featureLine.substring(0, first)).intValue();
            vwInstance.setLabel(Integer.valueOf(label));
            int second;
            if ((second = featureLine.indexOf(32, first + 1)) < idx) {
                String str = featureLine.substring(first + 1, second);
                double weightVal = Double.valueOf(str).doubleValue();
                vwInstance.setWeight(Double.valueOf(weightVal));
            }
            int indexPosition;
            if ((indexPosition = featureLine.lastIndexOf(91, idx)) > second) {
                vwInstance.setText(unescape(featureLine.substring(second + 1, indexPosition)));
                String commentStr = featureLine.substring(indexPosition+1, featureLine.indexOf(']', indexPosition + 1));
                String[] commArr = commentStr.split("_");
                vwInstance.setBegin(Integer.valueOf(commArr[0]));
                vwInstance.setEnd(Integer.valueOf(commArr[1]));

            } else {
                vwInstance.setText(unescape(featureLine.substring(second + 1, idx)));
            }
        }

        return vwInstance;
    }

    /**
     * <p>
     *   Serialize additional info.
     * </p>
     *
     * <p>
     *     Sample result:  0_3_skipOnTrain
     * </p>
     *
     * @return string containing begin_end_skipOnTrain
     */
    public static String serializeAdditionalInfo(InstanceWithText<String> instanceWithText) {
        StringBuilder additionalInfoSb = new StringBuilder();
        additionalInfoSb.append(instanceWithText.getBegin());
        additionalInfoSb.append("_");
        additionalInfoSb.append(instanceWithText.getEnd());
        if (Boolean.TRUE.equals(instanceWithText.getSkipOnTrain())) {
            additionalInfoSb.append("_");
            additionalInfoSb.append("skipOnTrain");
        }

        return additionalInfoSb.toString();
    }

    public static boolean isSkipForTrain(String instanceStr) {
        return instanceStr.contains("_skipOnTrain");
    }
}
