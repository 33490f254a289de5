/*
 * formatValue rounds to seven decimals, so 0.123456789 becomes 0.1234568, and it writes a dot even
 * when the default locale uses a decimal comma.
 */
package com.dorsadex.nlp.uima.api.writer;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class FeatureFileUtilsTest {

    @Test
    public void writesADotInAGermanLocale() {
        Locale locale = Locale.getDefault();
        // The default locale is global to the JVM, so the finally block restores it for other
        // tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("0.1234568", FeatureFileUtils.formatValue(0.123456789));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
