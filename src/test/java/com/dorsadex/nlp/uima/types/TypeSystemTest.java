/*
 * Checks that the project's UIMA annotation types can be found and keep the values set on them.
 * The first test builds a JCas from the automatically discovered type system. It adds a line, a
 * table, a cell that points at that table, and a tag with an attribute, then reads each one back
 * through JCasUtil. The second test loads type system descriptors by name and looks up types in
 * them.
 */
package com.dorsadex.nlp.uima.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorsadex.nlp.uima.util.TagUtils;

import java.util.Collections;

import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.junit.Test;

public class TypeSystemTest {

    @Test
    public void layoutAnnotationsKeepTheirFeatures() throws Exception {
        // The type system is found through META-INF/org.apache.uima.fit/types.txt.
        JCas jCas = JCasFactory.createJCas();
        jCas.setDocumentText("Invoice 42\nTotal 10.00");

        // The span from 0 to 10 covers "Invoice 42", the first line of the text.
        LineAnnotation line = new LineAnnotation(jCas, 0, 10);
        line.setName("line");
        line.setLineNumber(0);
        line.setPixelLeft(5);
        line.setPixelTop(10);
        line.setPixelRight(200);
        line.setPixelBottom(30);
        line.setBaseline(27);
        line.addToIndexes();

        TableAnnotation table = new TableAnnotation(jCas, 11, 22);
        table.setTableNumber(1);
        table.setBlockNumber(3);
        table.setBlockType("table");
        table.addToIndexes();

        // The cell is created without offsets and given 17 to 22 afterwards, which covers "10.00"
        // inside the table's span of 11 to 22.
        CellAnnotation cell = new CellAnnotation(jCas);
        cell.setBegin(17);
        cell.setEnd(22);
        // The cell keeps a reference to the table feature structure, and the assertSame below
        // checks that it is the same indexed object.
        cell.setTable(table);
        cell.setRowNumber(2);
        cell.addToIndexes();

        // The span from 8 to 10 covers "42".
        TagAnnotation tag = new TagAnnotation(jCas, 8, 10);
        tag.setName("invoice-number");
        tag.setScore(0.75);
        // The attribute is stored as "data-value" and read back as "DATA-VALUE", so the test
        // relies on attribute names matching regardless of case.
        TagUtils.insertAttributes(jCas, tag, Collections.singletonMap("data-value", "42"));
        tag.addToIndexes();

        LineAnnotation readLine = JCasUtil.selectSingle(jCas, LineAnnotation.class);
        assertEquals("Invoice 42", readLine.getCoveredText());
        assertEquals(5, readLine.getPixelLeft());
        assertEquals(10, readLine.getPixelTop());
        assertEquals(200, readLine.getPixelRight());
        assertEquals(30, readLine.getPixelBottom());
        assertEquals(27, readLine.getBaseline());

        TableAnnotation readTable = JCasUtil.selectSingle(jCas, TableAnnotation.class);
        assertEquals(1, readTable.getTableNumber());
        assertEquals("table", readTable.getBlockType());
        assertSame(readTable, JCasUtil.selectSingle(jCas, CellAnnotation.class).getTable());

        // The line, table and cell tags have other spans, so the first tag found at exactly 8 to
        // 10 is the invoice-number one.
        TagAnnotation readTag = JCasUtil.selectAt(jCas, TagAnnotation.class, 8, 10).get(0);
        assertEquals("invoice-number", readTag.getName());
        assertEquals(0.75, readTag.getScore(), 0.0);
        assertEquals("42", TagUtils.getAttributeValue(readTag, "DATA-VALUE"));
        // Lines, tables and cells are tags too.
        assertEquals(4, JCasUtil.select(jCas, TagAnnotation.class).size());
    }

    @Test
    public void typeSystemsLoadedByNameHoldTheirTypes() throws Exception {
        // The descriptor named here must contain the row and page types.
        JCas jCas = JCasFactory.createJCas(TypeSystemDescriptionFactory
                .createTypeSystemDescription("com.dorsadex.nlp.uima.types.TableAnnotations"));
        assertTrue(jCas.getTypeSystem().getType(RowAnnotation.class.getName()) != null);
        assertTrue(jCas.getTypeSystem().getType(PageAnnotation.class.getName()) != null);

        // A descriptor can also be named after a type's class, here the tag type.
        jCas = JCasFactory.createJCas(TypeSystemDescriptionFactory
                .createTypeSystemDescription(TagAnnotation.class.getName()));
        assertTrue(jCas.getTypeSystem().getType(TagAnnotation.class.getName()) != null);
    }
}
