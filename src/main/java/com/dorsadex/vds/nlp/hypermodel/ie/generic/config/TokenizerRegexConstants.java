/*
 * Holds five tokenizer split patterns as string constants, and the private constructor blocks
 * instantiation. Each pattern alternates two-character separators, such as space-comma or
 * period-space, with a class of single split characters.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic.config;

public class TokenizerRegexConstants {

    public final static String COMPANY_NAME_REGEX = "((\\s,)|(,\\s)|(\\s-)|(-\\s)|(\\.\\s)|"
            + "([\\$\\^\\s:#_;'\\ǀ\"\\|\\[\\]\\(\\)\\*\\/•■“’—]))";

    public final static String CURRENCY_REGEX = "((\\s,)|(\\s-)|(\\.\\s)|" + "([\\s:#_;'\\ǀ\"\\|\\[\\]\\(\\)\\*•■]))";

    /**
     * Unlike the default pattern, this class also splits on the dollar sign, the angle brackets,
     * the hyphen and the euro sign.
     */
    public final static String NUMBER_REGEX = "((\\s,)|(,\\s)|(\\.\\s)|"
            + "([\\$\\^\\s:#_;'\\ǀ\"\\|\\[\\]\\(\\)\\*\\/<>\\-€•■]))";

    public final static String DEFAULT_TOKENIZER_REGEX = "((\\s,)|(,\\s)|(\\.\\s)|"
            + "([\\^\\s:#_;'\\ǀ\"\\|\\[\\]\\(\\)\\*\\/•■“’]))";

    public final static String DEFAULT_GENERATED_TOKENIZER_REGEX = "((\\s,)|(\\s-)|(\\.\\s)|"
            + "([\\s:#_;'\\ǀ\"\\|\\[\\]\\(\\)\\*•■]))";

    private TokenizerRegexConstants() {

    }
}
