/*
 * Collects element descriptors while the TagHandler base walks a tagged text, adding one as each
 * end tag is seen. Because tags close inside out, counters kept in fields number the children
 * before their parent closes: lines within a cell or row, cells within a row, rows within a table,
 * pages across the whole walk. A stack saves the enclosing table's counters while a nested table
 * is numbered.
 */
package com.dorsadex.nlp.automl.docparser;

import com.dorsadex.nlp.uima.annotator.ie.TagHandler;
import com.dorsadex.nlp.uima.TagUtils;
import com.dorsadex.nlp.uima.util.Tag;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.Page;
import com.dorsadex.vds.sdk.api.nlp.model.Row;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Reads the layout of a tagged document into element descriptors, the way IeTagAnnotator reads it
 * into annotations: pages, tables (table tags and blocks of type table), layout blocks, rows
 * (row, tr), cells (cell, td) with their row and column index, and lines. Every other tag is handed
 * to {@link #createTagDescriptor(Tag)}.
 */
public abstract class BaseAutoMLElementHandler extends TagHandler {

    /**
     * Filled in end-tag order, so an inner element precedes the element that contains it.
     */
    private final List<Element.ElementDescriptor> descriptors = new ArrayList<>();
    /**
     * Each entry is the {row, column} pair of the enclosing table, pushed at a table start and
     * popped at its end.
     */
    private final Deque<int[]> tableCursors = new ArrayDeque<>();
    /**
     * Never reset, so pages are numbered across everything this handler sees.
     */
    private int pageIndex;
    private int lineIndex;
    private int rowIndex;
    private int columnIndex;

    public List<Element.ElementDescriptor> getDescriptors() {
        return descriptors;
    }

    @Override
    protected void startTag(Tag tag) {
        if (isTable(tag)) {
            // a nested table numbers its rows and cells from its own origin
            tableCursors.push(new int[]{rowIndex, columnIndex});
            rowIndex = 0;
            columnIndex = 0;
        }
    }

    @Override
    protected void endTag(Tag tag) {
        // The base class runs its own end-tag work before this descriptor is made.
        super.endTag(tag);
        String name = tag.getName();
        int begin = tag.getStartIndex();
        int end = tag.getEndIndex();
        if ("page".equalsIgnoreCase(name)) {
            descriptors.add(Page.descriptor().setPageIndex(pageIndex++).setBegin(begin).setEnd(end));
        } else if (isTable(tag)) {
            descriptors.add(Table.descriptor().setBegin(begin).setEnd(end));
            // An end with no matching start falls back to row 0, column 0.
            int[] cursor = tableCursors.isEmpty() ? new int[]{0, 0} : tableCursors.pop();
            rowIndex = cursor[0];
            columnIndex = cursor[1];
        } else if ("block".equalsIgnoreCase(name)) {
            descriptors.add(LayoutBlock.descriptor()
                    .setLeft(position(tag, "l"))
                    .setRight(position(tag, "r"))
                    .setTop(position(tag, "t"))
                    .setBottom(position(tag, "b"))
                    .setBegin(begin).setEnd(end));
        } else if ("row".equalsIgnoreCase(name) || "tr".equalsIgnoreCase(name)) {
            // Cells close before their row, so they already carry this row's index: the first
            // row's cells get row 0, the row itself gets 0, and the next row's cells get 1.
            descriptors.add(Row.descriptor().setRowIndex(rowIndex++).setBegin(begin).setEnd(end));
            // Resetting here makes the next row's cells start at column 0.
            columnIndex = 0;
            lineIndex = 0;
        } else if ("cell".equalsIgnoreCase(name) || "td".equalsIgnoreCase(name)) {
            descriptors.add(Cell.descriptor().setRowIndex(rowIndex).setColumnIndex(columnIndex++).setBegin(begin).setEnd(end));
            // Lines of the next cell are numbered from 0 again.
            lineIndex = 0;
        } else if ("line".equalsIgnoreCase(name)) {
            descriptors.add(Line.descriptor().setLineIndex(lineIndex++).setBegin(begin).setEnd(end));
        } else if (!TagUtils.isAlienTag(tag)) {
            Element.ElementDescriptor descriptor = createTagDescriptor(tag);
            if (descriptor != null) {
                descriptors.add(descriptor);
            }
        }
    }

    /**
     * The descriptor of a tag that is no layout element, or null for none.
     */
    protected abstract Element.ElementDescriptor createTagDescriptor(Tag tag);

    private static boolean isTable(Tag tag) {
        if ("table".equalsIgnoreCase(tag.getName())) {
            return true;
        }
        // The lower-case attribute wins when both are present; the type value is compared
        // case-sensitively, unlike the tag name.
        String blockType = tag.getAttribute("blocktype") != null ? tag.getAttribute("blocktype") : tag.getAttribute("blockType");
        return "block".equalsIgnoreCase(tag.getName()) && "table".equals(blockType);
    }

    private static int position(Tag tag, String attribute) {
        // Parses the value as a decimal and truncates toward zero, e.g. "12.7" gives 12; a missing
        // or unparsable value gives 0.
        return (int) NumberUtils.toDouble(tag.getAttribute(attribute), 0);
    }
}
