/*
 * Checks that the OCR correction leaves a name that is already correct untouched, while still
 * turning the misread "SERVICIO CMC" into "SERVICIO CIVIL".
 */
package com.dorsadex.nlp.uima.preprocessor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixSupplierSiteOcrErrorsPreprocessorTest {

    @Test
    public void correctNamesStayAsTheyAre() {
        FixSupplierSiteOcrErrorsPreprocessor preprocessor = new FixSupplierSiteOcrErrorsPreprocessor();
        assertEquals("CENTRO DE DOS RIOS", preprocessor.process("CENTRO DE DOS RIOS"));
        assertEquals("SERVICIO CIVIL", preprocessor.process("SERVICIO CMC"));
    }
}
