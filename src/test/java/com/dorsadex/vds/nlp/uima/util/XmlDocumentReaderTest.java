/*
 * Checks that the XML reader turns extraction-tag elements into Field objects and that each field
 * carries its value, span and score. The converting read and the read without conversion are both
 * tested.
 */
package com.dorsadex.vds.nlp.uima.util;

import static org.junit.Assert.assertEquals;

import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

public class XmlDocumentReaderTest {

    /**
     * Each value comes from data-value rather than the element text, and the span comes from begin
     * and end. The self-closed meta-manual-answer tag takes its field name from data-code, so it
     * is found as currency.
     */
    private static final String XML = "<html><body>Total: "
            + "<total class=\"extraction-tag\" begin=\"7\" end=\"13\" score=\"0.75\" data-value=\"100.00\">$100</total>"
            + " due <date class=\"extraction-tag\" begin=\"18\" end=\"28\">2020-01-31</date>"
            + "<meta-manual-answer class=\"extraction-tag\" data-code=\"currency\" data-value=\"USD\"/>"
            + "</body></html>";

    @Test
    public void tagsBecomeFieldsOfAnIeDocument() {
        List<Field> fields = new XmlDocumentReader().readFields(XML);

        assertEquals(3, fields.size());
        Field total = find(fields, "total");
        assertEquals("100.00", total.getValue());
        assertEquals(7, total.getBegin());
        assertEquals(13, total.getEnd());
        // compareTo is used because BigDecimal equals would also compare scale.
        assertEquals(0, new BigDecimal("0.75").compareTo(total.getScore()));
        assertEquals("2020-01-31", find(fields, "date").getValue());
        assertEquals("USD", find(fields, "currency").getValue());
    }

    @Test
    public void fieldDTOsKeepSpanAndScoreWithoutACas() {
        List<Field> fields = new XmlDocumentReader().readFieldDTOsWithoutConvert(XML);
        Field total = find(fields, "total");
        assertEquals("100.00", total.getValue());
        assertEquals(7, total.getBegin());
        assertEquals(0, new BigDecimal("0.75").compareTo(total.getScore()));
    }

    /**
     * Looks a field up by name and fails with the whole list when it is absent.
     */
    private static Field find(List<Field> fields, String name) {
        return fields.stream().filter(f -> name.equals(f.getName())).findFirst()
                .orElseThrow(() -> new AssertionError("no field " + name + " in " + fields));
    }
}
