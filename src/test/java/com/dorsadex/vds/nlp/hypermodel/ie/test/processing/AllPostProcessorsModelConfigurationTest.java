/*
 * For each invoice field, builds the model's configurations provider from a one-element fields
 * JSON and checks which dimension keys it loads.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.test.processing;

import static org.junit.Assert.assertTrue;

import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Each invoice field of the test model trains with the fixed configuration its classpath resource
 * holds: the dimensions that "Enable all params from configuration" reads come from that file.
 */
public class AllPostProcessorsModelConfigurationTest {

    @Test
    public void everyInvoiceFieldLoadsItsFixedConfiguration() throws Exception {
        for (String code : Arrays.asList("invoice_amount", "invoice_date", "invoice_taxes", "invoice_taxes_amount")) {
            // The type goes into the JSON beside the code, e.g.
            // [{"code":"invoice_date","type":"DATE"}].
            String type = "invoice_date".equals(code) ? "DATE" : "NUMBER";
            // A fresh model is created each round, so one field's configuration cannot carry into
            // the next.
            ListMultimap<String, Dimension> dimensions = new AllPostProcessorsModel()
                    .getConfigurationsProvider(Collections.singletonMap("fields",
                            "[{\"code\":\"" + code + "\",\"type\":\"" + type + "\"}]"))
                    .getDimensions();

            // containsAll rather than equals, so extra dimension keys are allowed. The field code
            // is the failure message.
            assertTrue(code, dimensions.keySet().containsAll(Arrays.asList("annotators", "FE", "mlConfig", "trainingArguments")));
        }
    }
}
