/*
 * Strips a leading currency code or symbol from a trimmed number string.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.processing;

public class CurrencyRemovingNumberPreprocessor implements NumberPreprocessor {

    @Override
    public String preprocess(String text) {
        // Every rule is anchored at the start and applied in order to the output of the one
        // before. A minus followed by a symbol keeps the minus, so "-$12" becomes "-12", "US$5"
        // becomes "5", and "USD5" becomes "5".
        return text.trim()
                .replaceAll("^-Â?[$€£฿¢₡₫ƒ₭₤₦₨₱៛₪৳₸₮₩¥؋₵₲₴]", "-")
                .replaceAll("^US\\$", "")
                .replaceAll("^HK\\$", "")
                .replaceAll("^USD", "")
                .replaceAll("^PHP", "")
                .replaceAll("^HKD", "")
                .replaceAll("^\\$", "")
                .replaceAll("^GBP", "")
                .replaceAll("^\\£", "")
                .replaceAll("^CRC", "")
                .replaceAll("^3RC", "")
                .replaceAll("^D", "")
                .replaceAll("^S", "")
                .replaceAll("^CAD\\$?", "");
    }

}
