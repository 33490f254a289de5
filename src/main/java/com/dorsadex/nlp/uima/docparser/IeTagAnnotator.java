/*
 * Copies the document text of a source view into a target view and, when parsing is on, runs the
 * markup through an IeParser whose handler turns tags into annotations on that target view. The
 * handler follows start, end and restart events in document order. It keeps a stack of open blocks
 * and, per table, the current row, column, cell span and pixel-bound state, which nested tables
 * save into their parent and restore when they close. When a table closes, each stored cell is
 * linked to its neighbours, and top-level blocks are chained left to right. Static helpers read
 * and write the extraction markers, class-to-extract and tag-order attributes on Tag objects and
 * tag annotations.
 */
package com.dorsadex.nlp.uima.docparser;

import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.annotator.ie.IeParser;
import com.dorsadex.nlp.uima.annotator.ie.TagHandler;
import com.dorsadex.nlp.uima.docparser.xml.util.XmlTableDigitizer;
import com.dorsadex.nlp.uima.types.BlockAnnotation;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.ExtractionTagAnnotation;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.nlp.uima.types.TagAnnotation;
import com.dorsadex.nlp.uima.util.Tag;
import com.dorsadex.nlp.uima.util.TagUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.FSCollectionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.StringList;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.xerces.xni.parser.XMLDocumentFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configured through getDescription or the parameter names below: sourceView and targetView are
 * mandatory, filterNames defaults to no filters and parseAnnotations defaults to true.
 */
public class IeTagAnnotator extends JCasAnnotator_ImplBase {
    /**
     * EXTRACTION_TAG and MACHINE_EXTRACTION_TAG are markers looked for inside the class attribute,
     * and CLASS_TO_EXTRACT works both as an attribute name and as such a marker.
     */
    public static final String EXTRACTION_TAG = "extraction-tag";
    public static final String MACHINE_EXTRACTION_TAG = "ml-tag";
    public static final String CLASS_TO_EXTRACT = "class-to-extract";
    public static final String EXTRACTIONFIELD_PREFIX = "extractionfield";
    public static final String ALIEN_ELEMENT_NAME = "ignorable-alien-element";
    public static final String TAB_NUMBER = "tabnumber";
    public static final String STYLE_CLASS = "class";
    private static final String PARAM_GOLD_EXTRACTION_TAGS = "goldExtractionTags";
    private static final String TAG_ORDER = "tagorder";
    private static final String MACHINE_TAG_ORDER = "ml-tagorder";

    private static final Logger logger = LoggerFactory.getLogger(IeTagAnnotator.class);
    public static final String PARAM_SOURCE_VIEW = "sourceView";
    public static final String PARAM_TARGET_VIEW = "targetView";
    public static final String PARAM_FILTER_NAMES = "filterNames";
    public static final String PARAM_PARSE_ANNOTATIONS = "parseAnnotations";

    @ConfigurationParameter(name = PARAM_SOURCE_VIEW, mandatory = true)
    private String sourceView;
    @ConfigurationParameter(name = PARAM_TARGET_VIEW, mandatory = true)
    private String targetView;
    /**
     * Comma-separated fully qualified XMLDocumentFilter class names, instantiated anew on each
     * process call by createFilters.
     */
    @ConfigurationParameter(name = PARAM_FILTER_NAMES, mandatory = false, defaultValue = "")
    private String filterNames;
    /**
     * When false, the source text is copied unchanged and no tag annotations are created.
     */
    @ConfigurationParameter(name = PARAM_PARSE_ANNOTATIONS, mandatory = false, defaultValue = "true")
    private boolean parseAnnotations;
    // Comma-separated names of tags that are always treated as gold extraction tags
    @ConfigurationParameter(name = PARAM_GOLD_EXTRACTION_TAGS, mandatory = false)
    private String goldExtractionTags;

    /**
     * A substring test on the class attribute, so "x-extraction-tag" also matches; unlike the Tag
     * overload it does not accept the ml-tag marker on its own.
     */
    public static boolean isExtractionTag(TagAnnotation tag) {
        final String tagClass = TagUtils.getAttributeValue(tag, IeTagAnnotator.STYLE_CLASS);
        return tagClass != null && tagClass.contains(IeTagAnnotator.EXTRACTION_TAG);
    }

    private static boolean hasExtractionTagStyle(Tag tag) {
        return hasStyleClass(tag, IeTagAnnotator.EXTRACTION_TAG);
    }

    /**
     * True for tags carrying the human marker, the machine marker, or both.
     */
    public static boolean isExtractionTag(Tag tag) {
        return hasStyleClass(tag, IeTagAnnotator.EXTRACTION_TAG) || isMachineExtractionTag(tag);
    }

    /**
     * A class such as "extraction-tag ml-tag" counts as a machine tag here, not a gold one.
     */
    public static boolean isGoldExtractionTag(Tag tag) {
        return hasStyleClass(tag, IeTagAnnotator.EXTRACTION_TAG) && !isMachineExtractionTag(tag);
    }

    public static boolean isMachineExtractionTag(Tag tag) {
        return hasStyleClass(tag, IeTagAnnotator.MACHINE_EXTRACTION_TAG);
    }

    /**
     * Walks ExtractionTagAnnotations in index order and returns the class name of the first one
     * that names a class to extract; empty when none does.
     */
    public static Optional<String> getClassToExtract(JCas doc) {
        Optional<ExtractionTagAnnotation> extractionTag;
        if ((extractionTag = JCasUtil.select(doc, ExtractionTagAnnotation.class).stream().filter(IeTagAnnotator::hasClassToExtract).findFirst()).isPresent()) {
            return Optional.ofNullable(getClassToExtractName(extractionTag.get()));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Returns the first table in index order that covers at least one extraction tag naming a
     * class to extract.
     */
    public static Optional<TableAnnotation> getFocusTable(JCas cas) {
        return JCasUtil.select(cas, TableAnnotation.class).stream().filter(table -> IeTagAnnotator.findFirstExtractionTagCovered(cas, table).isPresent()).findFirst();
    }

    private static Optional<ExtractionTagAnnotation> findFirstExtractionTag(JCas cas) {
        return JCasUtil.select(cas, ExtractionTagAnnotation.class).stream().filter(IeTagAnnotator::hasClassToExtract).findFirst();
    }

    private static Optional<ExtractionTagAnnotation> findFirstExtractionTagCovered(JCas cas, Annotation table) {
        return JCasUtil.selectCovered(cas, ExtractionTagAnnotation.class, table).stream().filter(IeTagAnnotator::hasClassToExtract).findFirst();
    }

    /**
     * Counts every covered ExtractionTagAnnotation, whether or not it names a class to extract.
     */
    public static boolean isOneExtractionTagInTable(JCas cas, TableAnnotation table) {
        return JCasUtil.selectCovered(cas, ExtractionTagAnnotation.class, table).size() == 1;
    }

    private static boolean hasClassToExtract(TagAnnotation tag) {
        return getClassToExtractName(tag) != null;
    }

    private static String getClassToExtractName(TagAnnotation tag) {
        // Two formats are supported: a dedicated attribute, and a marker in the style class
        // in which case the tag name is the class to extract.
        String attrValue;
        // The explicit attribute takes precedence; the style marker is matched as a substring, and
        // in that case the tag's own name is returned.
        if ((attrValue = TagUtils.getAttributeValue(tag, IeTagAnnotator.CLASS_TO_EXTRACT)) != null) {
            return attrValue;
        }
        String styleAttr;
        if (containsStyleClass((styleAttr = TagUtils.getAttributeValue(tag, IeTagAnnotator.STYLE_CLASS)), IeTagAnnotator.CLASS_TO_EXTRACT)) {
            return tag.getName();
        }
        return null;
    }

    /**
     * The sibling equal to tag gets class-to-extract set to its own name. Every other sibling gets
     * a null class-to-extract and loses each occurrence of the marker text from its class
     * attribute, so "extraction-tag class-to-extract" becomes "extraction-tag" after the trim.
     */
    public static void setFocusElement(List<Tag> siblingTags, Tag tag) {
        for (Tag curTag : siblingTags) {
            if (curTag.equals(tag)) {
                curTag.putAttribute(IeTagAnnotator.CLASS_TO_EXTRACT, curTag.getName());
            } else {
                curTag.putAttribute(IeTagAnnotator.CLASS_TO_EXTRACT, null);
                String styleAttr;
                if ((styleAttr = curTag.getAttribute(IeTagAnnotator.STYLE_CLASS)) != null) {
                    curTag.putAttribute(IeTagAnnotator.STYLE_CLASS, styleAttr.replace(IeTagAnnotator.CLASS_TO_EXTRACT, "").trim());
                }
            }
        }
    }

    /**
     * A substring test on the class attribute; a tag without a class attribute yields false.
     */
    public static boolean hasStyleClass(Tag curTag, String styleName) {
        return containsStyleClass(curTag.getAttribute(IeTagAnnotator.STYLE_CLASS), styleName);
    }

    private static boolean containsStyleClass(String styleClasses, String styleClass) {
        return styleClasses != null && styleClasses.contains(styleClass);
    }

    public static boolean isAlienTag(Tag tag) {
        return IeTagAnnotator.ALIEN_ELEMENT_NAME.equals(tag.getName());
    }

    /**
     * tagorder takes precedence over ml-tagorder, and null means both are blank. A non-numeric
     * value throws NumberFormatException.
     */
    public static Integer getTagOrder(Tag tag) {
        String value = tag.getAttribute(IeTagAnnotator.TAG_ORDER);
        if (StringUtils.isNotBlank(value)) {
            return Integer.valueOf(value);
        }
        value = tag.getAttribute(IeTagAnnotator.MACHINE_TAG_ORDER);
        if (StringUtils.isNotBlank(value)) {
            return Integer.valueOf(value);
        }
        return null;
    }

    /**
     * Writes only when tagorder is absent, and then sets both attributes to the same value, so an
     * existing human order is never overwritten. tagOrder must be non-null.
     */
    public static void setTagOrder(Tag tag, Integer tagOrder) {
        if (tag.getAttribute(IeTagAnnotator.TAG_ORDER) == null) {
            tag.putAttribute(IeTagAnnotator.TAG_ORDER, tagOrder.toString());
            tag.putAttribute(IeTagAnnotator.MACHINE_TAG_ORDER, tagOrder.toString());
        }
    }

    /**
     * Returns the integer in tag-depth-artificial, or null when that attribute is blank or absent.
     */
    public static Integer getTagDepth(Tag child) {
        final String tagDepthAttr = "tag-depth-artificial";
        String value = child.getAttribute(tagDepthAttr);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return Integer.valueOf(value);
    }

    public static String getOriginalTagName(String tagName) {
        // Some tags are stored with a prefix; the original tag name follows the prefix.
        String originalName = tagName;
        int prefixIndex;
        // For example, "extractionfieldprice" becomes "price"; null and names without the prefix
        // are returned unchanged.
        if (tagName != null && (prefixIndex = tagName.indexOf(IeTagAnnotator.EXTRACTIONFIELD_PREFIX)) != -1) {
            originalName = tagName.substring(IeTagAnnotator.EXTRACTIONFIELD_PREFIX.length(), tagName.length());
        }
        return originalName;
    }

    /**
     * Joins filter class names and gold tag names with commas, the separator that createFilters
     * and process split on, so none of these names may contain a comma.
     */
    public static AnalysisEngineDescription getDescription(
            String sourceView,
            String targetView,
            boolean parseAnnotations,
            List<Class<? extends XMLDocumentFilter>> filterClasses,
            Set<String> goldExtractionTags) throws ResourceInitializationException {
        String filterClassNamesJoined = filterClasses.stream().map(Class::getName).collect(Collectors.joining(","));
        return AnalysisEngineFactory.createEngineDescription(IeTagAnnotator.class, null
                , PARAM_SOURCE_VIEW, sourceView
                , PARAM_TARGET_VIEW, targetView
                , PARAM_FILTER_NAMES, filterClassNamesJoined
                , PARAM_PARSE_ANNOTATIONS, parseAnnotations
                , PARAM_GOLD_EXTRACTION_TAGS, goldExtractionTags.stream().collect(Collectors.joining(","))
        );
    }

    @Override
    public void process(JCas viewContainer) throws AnalysisEngineProcessException {
        // Every failure, including reflection errors from the filters and bad numeric tag
        // attributes, is rethrown as AnalysisEngineProcessException.
        try {
            JCas sourceJCas = viewContainer.getView(sourceView);
            String sourceString = sourceJCas.getDocumentText();
            // The target view is created when it does not exist yet.
            JCas targetJCas = JCasUtil.getView(viewContainer, targetView, true);

            String targetText;
            if (parseAnnotations) {
                List<XMLDocumentFilter> filters = createFilters(filterNames);
                IeParser parser = IeParser.newIdentityInstance();
                parser = parser.addFilters(filters);

                logger.trace("Start XML handling");
                // The handler writes annotations into targetJCas during parse, before the target
                // document text is set below.
                targetText = parser
                        .addHandler(new TagAnnotationHandler(targetJCas, goldExtractionTags == null
                                ? new ArrayList<String>()
                                : Arrays.asList(goldExtractionTags.split(","))))
                        .parse(sourceString)
                        .getText();
                logger.trace("Finish XML handling");
            } else {
                targetText = sourceString;
            }
            // The literal text &#448; left in the parsed output is replaced by a vertical bar, in
            // both modes.
            targetJCas.setDocumentText(targetText.replace("&#448;", "|"));
        } catch (Exception e) {
            throw new AnalysisEngineProcessException(e);
        }
    }

    /**
     * Guava's omitEmptyStrings skips empty entries, so the default "" yields no filters. Each
     * named class needs an accessible no-argument constructor and must implement
     * XMLDocumentFilter, or the reflection call or the cast fails.
     */
    private static List<XMLDocumentFilter> createFilters(String filterNames) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        List<XMLDocumentFilter> filters = new ArrayList<>();
        for (String name : Splitter.on(',').omitEmptyStrings().split(filterNames)) {
            filters.add((XMLDocumentFilter) Class.forName(name).newInstance());
        }
        return filters;
    }

    /**
     * Builds annotations from the parser's tag events. Indices and bounds are mutable fields
     * shared between startTag and endTag, so cells, rows and lines must close inside the table or
     * block that is currently innermost.
     */
    public static class TagAnnotationHandler extends TagHandler {
        public static final String BLOCK_TYPE_TABLE = "table";

        public static final String TAG_BLOCK0 = "block";
        public static final String TAG_TABLE = "table";
        public static final String TAG_ROW0 = "row";
        public static final String TAG_ROW1 = "tr";
        public static final String TAG_LINE = "line";
        public static final String TAG_CELL0 = "cell";
        public static final String TAG_CELL1 = "td";
        private static final String TAG_PAGE = "page";
        public static final String ATTRIBUTE_BOTTOM_PX = "b";
        public static final String ATTRIBUTE_RIGHT_PX = "r";
        public static final String ATTRIBUTE_TOP_PX = "t";
        public static final String ATTRIBUTE_LEFT_PX = "l";
        public static final String ATTRIBUTE_BASELINE = "baseline";
        private static final String COLSPAN_ATTRIBUTE = "colspan";
        private static final String ROWSPAN_ATTRIBUTE = "rowspan";
        // Upper limits for cell spans, as defined for HTML table cells
        private static final int MAX_COLSPAN = 1000;
        private static final int MAX_ROWSPAN = 65534;

        private final JCas jCas;

        private final List<String> goldExtractionTags;
        /**
         * Counts every table in the order its start tag is seen, nested ones included, starting at
         * 0.
         */
        private int tableNumber = 0;

        /**
         * Row and column of the current cell within the innermost open table; both start at 0.
         */
        private int curRowIdx;
        /**
         * Numbers all blocks, tables and other kinds alike, in start order.
         */
        private int curBlockIdx;
        /**
         * Counts lines within the current cell; it is reset when a cell or a row ends.
         */
        private int curLineIdx;
        private int curColumnIdx;

        private Integer upperLeftX;
        // Upper-left and lower-right coordinates of a cell are collected from the line tags it contains.
        private Integer upperLeftY;
        private Integer lowerRightX;
        private Integer lowerRightY;

        // Page bounds, accumulated from the pixel attributes of the lines and blocks of the page
        private int pageLeft = Integer.MAX_VALUE;
        /**
         * Minimum fields start at Integer.MAX_VALUE and maximum fields at 0, so the first
         * coordinate seen replaces them. A page without coordinates keeps these starting values.
         */
        private int pageRight = 0;
        private int pageTop = Integer.MAX_VALUE;
        private int pageBottom = 0;

        /**
         * Zero-based, and incremented after each page end tag.
         */
        private int curPageNumber;

        /**
         * Pixel bounds of the line being read; they are written as -1 when the attribute is
         * missing.
         */
        private Integer lineLeft;
        private Integer lineRight;
        private Integer lineTop;
        private Integer lineBottom;
        private Integer baseLine;
        /**
         * Span of the most recently started cell, already clamped. createCellAnnotation reads it
         * when that cell ends.
         */
        private int rowspan;
        private int colspan;
        @Deprecated
        private String extractionTag;
        /**
         * Grid positions of the current table; a nested table swaps in its own instance and the
         * parent's one is restored afterwards.
         */
        private XmlTableDigitizer tableDigitizer = new XmlTableDigitizer();
        /**
         * Last top-level block closed, used to chain top-level blocks as left and right
         * neighbours.
         */
        private BlockAnnotation previousBlock;
        /**
         * Open blocks with the innermost at the head, since push, peek and pop all work on the
         * front of the ArrayDeque.
         */
        private Deque<BlockWrapper> currentBlocks = new ArrayDeque<>();

        // extraction tag annotations by tag, so they can be removed when the tag is restarted
        private final Map<Tag,TagAnnotation> tagToTagAnnotation = new HashMap<>();

        public TagAnnotationHandler(JCas jCas, List<String> goldExtractionTags) {
            this.jCas = jCas;
            this.goldExtractionTags = goldExtractionTags;
        }

        @Override
        protected void startTag(Tag tag) {
            // The branches are exclusive, so a block, cell or line tag that also carries an
            // extraction marker is handled only as the structural tag.
            super.startTag(tag);
            if (isPageTag(tag)) {
                resetPageBounds();
            } else if (isLineTag(tag)) {
                updatePageBounds(tag);

                // Widens the current cell's box to include this line: the minimum left and top and
                // the maximum right and bottom over all of its lines.
                updateUpperLeftX(tag);
                updateUpperLeftY(tag);

                updateLowerRightX(tag);
                updateLowerRightY(tag);

                lineLeft = getIntAttribute(tag, ATTRIBUTE_LEFT_PX);
                lineRight = getIntAttribute(tag, ATTRIBUTE_RIGHT_PX);
                lineTop = getIntAttribute(tag, ATTRIBUTE_TOP_PX);
                lineBottom = getIntAttribute(tag, ATTRIBUTE_BOTTOM_PX);
                baseLine = getIntAttribute(tag, ATTRIBUTE_BASELINE);
            } else if (isCellTag(tag)) {
                // Consider that we may have some cells taking place here because of rowspan attribute occurred
                // earlier.
                curColumnIdx = nextFreeColumn();
                // Clamped to the HTML limits, so a rowspan of 70000 becomes 65534. A non-numeric
                // value throws NumberFormatException.
                rowspan = Math.min(getAttributeOrDefault(tag, ROWSPAN_ATTRIBUTE, 1), MAX_ROWSPAN);
                colspan = Math.min(getAttributeOrDefault(tag, COLSPAN_ATTRIBUTE, 1), MAX_COLSPAN);
                // Only spanning cells are recorded, since a 1x1 cell never covers a column that a
                // later cell would start on.
                if ((rowspan > 1 || colspan > 1)) {
                    extendCells(rowspan, colspan);
                }
            } else if (isBlockTag(tag)) {
                updatePageBounds(tag);

                String blockType = getBlockType(tag);
                BlockWrapper block;
                if (BLOCK_TYPE_TABLE.equals(blockType)) {
                    TableAnnotation table = new TableAnnotation(jCas);
                    table.setTableNumber(tableNumber);
                    // A table opening inside another block saves the parent's cell state into the
                    // parent wrapper, so the cell enclosing the nested table can be finished after
                    // it closes.
                    if (!currentBlocks.isEmpty()) {
                        BlockWrapper parentBlock = getCurrentBlock();
                        parentBlock.setColIndex(curColumnIdx);
                        parentBlock.setRowIndex(curRowIdx);
                        parentBlock.savedDigitizer = tableDigitizer;
                        parentBlock.savedRowspan = rowspan;
                        parentBlock.savedColspan = colspan;
                        parentBlock.savedCellBounds = new Integer[] {upperLeftX, upperLeftY, lowerRightX, lowerRightY};
                        parentBlock.savedExtractionTag = extractionTag;
                        tableDigitizer = new XmlTableDigitizer();
                    }
                    block = new BlockWrapper(table);
                    currentBlocks.push(block);
                    tableNumber++;
                    // A new wrapper has row and column index 0, so a nested table starts its own
                    // grid at row 0, column 0.
                    curColumnIdx = block.getColIndex();
                    curRowIdx = block.getRowIndex();
                } else {
                    BlockAnnotation blockAnnotation = new BlockAnnotation(jCas);
                    block = new BlockWrapper(blockAnnotation);
                    currentBlocks.push(block);
                }
                BlockAnnotation blockAnnotation = block.getBlockAnnotation();
                blockAnnotation.setBlockType(blockType);
                blockAnnotation.setBlockNumber(curBlockIdx);
                curBlockIdx++;
            } else if (goldExtractionTags.contains(tag.getName()) || isExtractionTag(tag)) {
                extractionTag = tag.getName();
            }
        }

        /**
         * Records the span in every row it covers, the current one included. The current row entry
         * makes the next cell's nextFreeColumn skip the rest of the colspan; the entries in later
         * rows make cells there skip the spanned columns. For example, row 2 with rowspan 3 is
         * added to rows 2, 3 and 4.
         */
        private void extendCells(int rowspan, int colspan) {
            ListMultimap<Integer, ExtendedCell> cells = getExtendedCellsOfBlock();
            if (cells == null) {
                // no cell spans are tracked for this block
                return;
            }
            ExtendedCell extendedCell = new ExtendedCell(curRowIdx, curColumnIdx, rowspan, colspan);
            for (int row = curRowIdx ; row < curRowIdx + rowspan ; row++) {
                cells.put(row, extendedCell);
            }
        }

        /**
         * Returns the first column at or after curColumnIdx that no recorded span covers in the
         * current row. When the innermost block tracks no spans, curColumnIdx is returned
         * unchanged.
         */
        private int nextFreeColumn() {
            ListMultimap<Integer, ExtendedCell> extendedCells = getExtendedCellsOfBlock();
            if (extendedCells == null) {
                return curColumnIdx;
            }
            ExtendedCell nextExtendedCell = findCellContainingColumn(getExtendedCellsOfBlock().get(curRowIdx ), curColumnIdx);
            if (nextExtendedCell != null) {
                return nextExtendedCell.getColumn() + nextExtendedCell.getColspan();
            } else {
                return curColumnIdx;
            }
        }

        /**
         * Returns the span covering columnIdx in row rowIdx after chaining adjacent spans, or null
         * when there is none or the block tracks none.
         */
        private ExtendedCell getExtendedCellAt(int rowIdx, int columnIdx) {
            ListMultimap<Integer, ExtendedCell> extendedCells = getExtendedCellsOfBlock();
            if (extendedCells == null) {
                return null;
            }
            return findCellContainingColumn(getExtendedCellsOfBlock().get(rowIdx), columnIdx);
        }

        /**
         * Follows spans in the order they were recorded for the row. Each span that covers the
         * sought column moves the sought column past its end, and the search stops at the first
         * miss after a hit. For example, with spans at column 0 (colspan 2) and column 2 (colspan
         * 1) and a start at column 0, it returns the second span, so the free column is 3.
         */
        private static ExtendedCell findCellContainingColumn(List<ExtendedCell> rowCells, int columnIdx) {
            ExtendedCell nextCell = null;
            int nextColumnIdx = columnIdx;
            for (ExtendedCell cell : rowCells) {
                if (cell.contains(nextColumnIdx)) {
                    nextCell = cell;
                    nextColumnIdx = cell.getColumn() + cell.getColspan();
                } else {
                    if (nextCell != null) {
                        break;
                    }
                }
            }
            return nextCell;
        }

        @Override
        protected void endTag(Tag tag) {
            // At most one annotation is built per end tag, and every branch leaves it named, given
            // its attributes and indexed at the bottom.
            super.endTag(tag);
            TagAnnotation annotation;
            if (isPageTag(tag)) {
                // Cells end before their page does, so they are already indexed when the page
                // stamps its number on them.
                annotation = createPageAnnotation(tag);
                curPageNumber++;
            } else if (isCellTag(tag)) {
                annotation = createCellAnnotation(tag);
                CellTable cellTable = getCellTableOfBlock();
                if (cellTable != null) {
                    // The cell table is null when the innermost block is not a table; the cell is
                    // then indexed but gets no neighbours.
                    cellTable.put(curRowIdx, curColumnIdx, (CellAnnotation) annotation);
                }
                // advance so the next cell is not stored over this one
                curColumnIdx++;

                // Cell bounds, the line counter and the extraction name are per cell, so they are
                // cleared here before the next cell starts.
                resetCellBounds();
                curLineIdx = 0;
                extractionTag = null;
            } else if (isRowTag(tag)) {
                // The row annotation gets the row number before it is incremented; the column and
                // line counters restart for the next row.
                annotation = createRowAnnotation(tag);
                resetLineIndex();
                resetColumnIndex();
                curRowIdx++;
                // Keeps the digitizer's row in step with curRowIdx for the next row's grid
                // positions.
                tableDigitizer.nextRow();
            } else if (isBlockTag(tag) && !currentBlocks.isEmpty()) {
                // cleanup
                BlockWrapper block = currentBlocks.pop();
                BlockAnnotation block1 = block.getBlockAnnotation();
                annotation = block1;
                // Block annotations are created at the start tag with no offsets; the span is
                // known only now.
                block1.setBegin(tag.getStartIndex());
                block1.setEnd(tag.getEndIndex());

                if (block.isTableBlock()) {
                    // Neighbours are linked only once the whole table has been read, since a
                    // cell's down and right neighbours come after it.
                    block.getCellTable().applyNeighborsToCells((TableAnnotation) block1);
                    // Clears the span map and zeroes the row, column and digitizer state of the
                    // closed table.
                    resetBlock(block);
                    if (!currentBlocks.isEmpty()) {
                        // Restores the position, digitizer, spans, bounds and extraction name that
                        // were saved when this nested table opened.
                        BlockWrapper parentBlock = getCurrentBlock();
                        curColumnIdx = parentBlock.getColIndex();
                        curRowIdx = parentBlock.getRowIndex();
                        tableDigitizer = parentBlock.savedDigitizer;
                        rowspan = parentBlock.savedRowspan;
                        colspan = parentBlock.savedColspan;
                        upperLeftX = parentBlock.savedCellBounds[0];
                        upperLeftY = parentBlock.savedCellBounds[1];
                        lowerRightX = parentBlock.savedCellBounds[2];
                        lowerRightY = parentBlock.savedCellBounds[3];
                        extractionTag = parentBlock.savedExtractionTag;
                    }
                }

                // Top-level blocks form a left-to-right chain in closing order; a nested block has
                // its parent as both its left and right neighbour.
                if (currentBlocks.isEmpty()) {
                    if (previousBlock != null) {
                        previousBlock.setNeighborRight(block1);
                        block1.setNeighborLeft(previousBlock);
                    }
                    previousBlock = block1;
                } else {
                    BlockWrapper parentBlock = getCurrentBlock();
                    block1.setNeighborRight(parentBlock.getBlockAnnotation());
                    block1.setNeighborLeft(parentBlock.getBlockAnnotation());
                }
            } else if (isLineTag(tag)) {
                // The line gets the index it had within its cell, and the counter then moves on
                // for the next line.
                annotation = createLineAnnotation(tag);

                resetLineBounds();
                curLineIdx++;
            } else if (goldExtractionTags.contains(tag.getName()) || isExtractionTag(tag)) {
                annotation = new ExtractionTagAnnotation(jCas, tag.getStartIndex(), tag.getEndIndex());
                ExtractionTagAnnotation extractionTagAnnotation = (ExtractionTagAnnotation) annotation;
                // A tag can be both machine and gold when its name is in the configured list and
                // it carries the ml-tag marker.
                extractionTagAnnotation.setMachineTag(isMachineExtractionTag(tag));
                extractionTagAnnotation.setGoldTag(goldExtractionTags.contains(tag.getName()) || isGoldExtractionTag(tag));
                String scoreBoard = tag.getAttribute("score");
                // A missing score becomes 0; a non-numeric score throws NumberFormatException.
                extractionTagAnnotation.setScore(scoreBoard != null ? Double.parseDouble(scoreBoard) : 0);

               // fold-name is inserted through TagUtils in addition to the general attribute copy
               // below.
               if (StringUtils.isNotBlank(tag.getAttribute("fold-name"))) {
                   Map<String, String> attrs = new HashMap<>();
                   attrs.put("fold-name", tag.getAttribute("fold-name"));
                   TagUtils.insertAttributes(jCas,annotation, attrs);
               }
                // Remembered so restartTag can withdraw this annotation if the same tag is
                // restarted.
                tagToTagAnnotation.put(tag,annotation);
            } else {
                annotation = new TagAnnotation(jCas, tag.getStartIndex(), tag.getEndIndex());
            }
            // Every annotation, structural or generic, gets the tag name and all attributes before
            // indexing. Pages are indexed already in createPageAnnotation.
            annotation.setName(tag.getName());
            copyTagAttributes(annotation, tag);
            annotation.addToIndexes();
        }

        /**
         * Null when the innermost block is a non-table block, since only the table constructor
         * creates a cell table.
         */
        private CellTable getCellTableOfBlock() {
            return getCurrentBlock().getCellTable();
        }

        /**
         * Null for a non-table block, and for a table wrapper after resetExtendedCells.
         */
        private ListMultimap<Integer, ExtendedCell> getExtendedCellsOfBlock() {
            return getCurrentBlock().getExtendedCells();
        }

        /**
         * With no open block, the null argument selects the TableAnnotation constructor, the more
         * specific overload. That gives a throwaway wrapper whose empty cell table and span map
         * are not kept, so cells outside every block are indexed but get no neighbours.
         */
        private BlockWrapper getCurrentBlock() {
            BlockWrapper currentBlock = currentBlocks.peek();
            if (currentBlock == null) {
                currentBlock = new BlockWrapper(null);
            }
            return currentBlock;
        }

        /**
         * Only an extraction tag whose end has already produced an annotation can be restarted:
         * the earlier annotation and its mapping are removed, and the end tag that follows creates
         * a new one. Any other tag, including an extraction tag not yet ended, makes it throw.
         */
        @Override
        protected void restartTag(Tag tag) {
            super.restartTag(tag);
            final TagAnnotation tagAnnotation = tagToTagAnnotation.get(tag);
            if (tagAnnotation instanceof ExtractionTagAnnotation) {
                // drop the annotation created for the earlier occurrence of the tag
                tagAnnotation.removeFromIndexes();
                tagToTagAnnotation.remove(tag);
            } else {
                throw new UnsupportedOperationException("Re-starting is supported for extraction tags only." +
                        "It's not implemented for other annotation tags as it would have required extra effort to implement as well as extra memory resources " +
                        "to store the mapping. As of time of writing there were no known cases of re-starting non extraction tag.");
            }
        }

        /**
         * Copies the attributes into two parallel string lists, so the key and the value at the
         * same position belong together.
         */
        private void copyTagAttributes(TagAnnotation annotation, Tag tag) {
            List<String> keys = new ArrayList<>();
            List<String> values = new ArrayList<>();
            for (Map.Entry<String, String> entry : tag.getAttributes().entrySet()) {
                keys.add(entry.getKey());
                values.add(entry.getValue());
            }
            StringList keyList = FSCollectionFactory.createStringList(jCas, keys);
            StringList valueList = FSCollectionFactory.createStringList(jCas, values);
            annotation.setAttributeKeys(keyList);
            annotation.setAttributeValues(valueList);

        }

        /**
         * Pixel bounds default to -1 when no line inside the cell had that coordinate.
         */
        private CellAnnotation createCellAnnotation(Tag tag) {
            CellAnnotation cellAnnotation = new CellAnnotation(jCas);
            cellAnnotation.setBegin(tag.getStartIndex());
            cellAnnotation.setEnd(tag.getEndIndex());
            cellAnnotation.setRowNumber(curRowIdx);
            cellAnnotation.setColumnNumber(curColumnIdx);

            cellAnnotation.setPixelUpperLeftX(upperLeftX == null ? -1 : upperLeftX);
            cellAnnotation.setPixelUpperLeftY(upperLeftY == null ? -1 : upperLeftY);
            cellAnnotation.setPixelLowerRightX(lowerRightX == null ? -1 : lowerRightX);
            cellAnnotation.setPixelLowerRightY(lowerRightY == null ? -1 : lowerRightY);

            cellAnnotation.setExtractionTag(extractionTag);


            // grid position of the cell, including its row and column spans
            int top = tableDigitizer.getRowNumber();
            // The bottom and right edges are exclusive: top 2 with rowspan 2 gives bottom 4, and
            // left 3 with colspan 1 gives right 4.
            int bottom = top + rowspan;
            // The digitizer places the cell in its own grid with this span and returns the left
            // column.
            int left = tableDigitizer.addCell(rowspan, colspan);
            int right = left + colspan;
            cellAnnotation.setSRowTop(top);
            cellAnnotation.setSRowBottom(bottom);
            cellAnnotation.setSColLeft(left);
            cellAnnotation.setSColRight(right);

            return cellAnnotation;
        }

        private RowAnnotation createRowAnnotation(Tag tag) {
            RowAnnotation rowAnnotation = new RowAnnotation(jCas);
            rowAnnotation.setBegin(tag.getStartIndex());
            rowAnnotation.setEnd(tag.getEndIndex());
            // Uses the row index before endTag increments it.
            rowAnnotation.setRowNumber(curRowIdx);
            return rowAnnotation;
        }

        private LineAnnotation createLineAnnotation(Tag tag) {
            LineAnnotation lineAnnotation = new LineAnnotation(jCas);
            lineAnnotation.setBegin(tag.getStartIndex());
            lineAnnotation.setEnd(tag.getEndIndex());
            lineAnnotation.setLineNumber(curLineIdx);

            lineAnnotation.setPixelLeft(lineLeft == null ? -1 : lineLeft);
            lineAnnotation.setPixelTop(lineTop == null ? -1 : lineTop);
            lineAnnotation.setPixelRight(lineRight == null ? -1 : lineRight);
            lineAnnotation.setPixelBottom(lineBottom == null ? -1 : lineBottom);
            lineAnnotation.setBaseline(baseLine == null ? -1 : baseLine);
            return lineAnnotation;
        }

        private static boolean isPageTag(Tag tag) {
            return TAG_PAGE.equalsIgnoreCase(tag.getName());
        }

        private void resetPageBounds() {
            pageLeft = Integer.MAX_VALUE;
            pageRight = 0;
            pageTop = Integer.MAX_VALUE;
            pageBottom = 0;
        }

        /**
         * The page carries the bounds gathered since its start tag; with no coordinates inside,
         * left and top stay Integer.MAX_VALUE and right and bottom stay 0.
         */
        private PageAnnotation createPageAnnotation(Tag tag) {
            PageAnnotation pageAnnotation = new PageAnnotation(jCas, tag.getStartIndex(), tag.getEndIndex());
            pageAnnotation.setName(tag.getName());
            pageAnnotation.setPageNumber(curPageNumber);
            pageAnnotation.setPixelLeft(pageLeft);
            pageAnnotation.setPixelRight(pageRight);
            pageAnnotation.setPixelTop(pageTop);
            pageAnnotation.setPixelBottom(pageBottom);
            pageAnnotation.addToIndexes();
            List<CellAnnotation> cells = JCasUtil.selectCovered(jCas, CellAnnotation.class, pageAnnotation);
            for (CellAnnotation cell : cells) {
                cell.setPageNumber(pageAnnotation.getPageNumber());
            }
            return pageAnnotation;
        }

        private static boolean isCellTag(Tag tag) {
            // both <cell> and <td> are accepted
            return TAG_CELL0.equalsIgnoreCase(tag.getName())
                    || TAG_CELL1.equalsIgnoreCase(tag.getName());
        }

        private static boolean isLineTag(Tag tag) {
            return TAG_LINE.equalsIgnoreCase(tag.getName());
        }

        private static boolean isRowTag(Tag tag) {
            // both <row> and <tr> are accepted
            return TAG_ROW0.equalsIgnoreCase(tag.getName())
                    || TAG_ROW1.equalsIgnoreCase(tag.getName());
        }

        private static boolean isBlockTag(Tag tag) {
            // both <block> and <table> are accepted
            return TAG_BLOCK0.equalsIgnoreCase(tag.getName()) || TAG_TABLE.equalsIgnoreCase(tag.getName());
        }

        /**
         * The type is lower-cased, so "Table" and "table" are the same; a block tag with neither
         * attribute spelling gives null, which creates a plain block.
         */
        private static String getBlockType(Tag tag) {
            String blockType = null;
            if (TAG_BLOCK0.equalsIgnoreCase(tag.getName())) {
                blockType = tag.getAttribute("blocktype");
                if (blockType == null) {
                    // also accept the camel-case spelling of the attribute
                    blockType = tag.getAttribute("blockType");
                }
            } else if (TAG_TABLE.equalsIgnoreCase(tag.getName())) {
                blockType = BLOCK_TYPE_TABLE;
            }
            return blockType != null ? blockType.toLowerCase() : null;
        }

        /**
         * The four update methods keep the smallest left and top and the largest right and bottom
         * over the current cell's lines; null means no value has been seen yet.
         */
        private void updateLowerRightY(Tag tag) {
            Integer bottom;
            if (((bottom = getIntAttribute(tag, ATTRIBUTE_BOTTOM_PX)) != null) && (lowerRightY == null || lowerRightY < bottom)) {
                lowerRightY = bottom;
            }
        }

        private void updateLowerRightX(Tag tag) {
            Integer right;
            if (((right = getIntAttribute(tag, ATTRIBUTE_RIGHT_PX)) != null) && (lowerRightX == null || lowerRightX < right)) {
                lowerRightX = right;
            }
        }

        private void updateUpperLeftY(Tag tag) {
            Integer top;
            if (((top = getIntAttribute(tag, ATTRIBUTE_TOP_PX)) != null) && (upperLeftY == null || upperLeftY > top)) {
                upperLeftY = top;
            }
        }

        private void updateUpperLeftX(Tag tag) {
            Integer left;
            if (((left = getIntAttribute(tag, ATTRIBUTE_LEFT_PX)) != null) && (upperLeftX == null || upperLeftX > left)) {
                upperLeftX = left;
            }
        }

        /**
         * Lines and blocks both feed the page bounds, which only ever widen until resetPageBounds
         * runs at the next page start.
         */
        private void updatePageBounds(Tag tag) {

            Integer left;
            if ((left = getIntAttribute(tag, ATTRIBUTE_LEFT_PX)) != null) {
                pageLeft = Math.min(pageLeft, left);
            }
            Integer right;
            if ((right = getIntAttribute(tag, ATTRIBUTE_RIGHT_PX)) != null) {
                pageRight = Math.max(pageRight, right);
            }
            Integer top;
            if ((top = getIntAttribute(tag, ATTRIBUTE_TOP_PX)) != null) {
                pageTop = Math.min(pageTop, top);
            }
            Integer bottom;
            if ((bottom = getIntAttribute(tag, ATTRIBUTE_BOTTOM_PX)) != null) {
                pageBottom = Math.max(pageBottom, bottom);
            }
        }

        /**
         * An absent or blank attribute yields 1.
         */
        private int getAttributeOrDefault(Tag tag, String attrName, int defaultValue) {
            Integer attrValue = getIntAttribute(tag, attrName);
            return attrValue == null ? 1 : attrValue;
        }

        /**
         * A blank or absent attribute yields null; a non-numeric value throws
         * NumberFormatException.
         */
        private static Integer getIntAttribute(Tag tag, String attr) {
            String attrValue = tag.getAttribute(attr);
            return StringUtils.isBlank(attrValue) ? null : Integer.valueOf(attrValue);
        }

        private void resetCellIndices() {
            curRowIdx = 0;
            curColumnIdx = 0;
        }

        private void resetLineIndex() {
            curLineIdx = 0;
        }

        private void resetColumnIndex() {
            curColumnIdx = 0;
        }

        private void resetRowIndex() {
            curRowIdx = 0;
        }

        /**
         * The digitizer reset runs before endTag may restore a parent's digitizer, so it clears
         * the closed table's instance.
         */
        private void resetBlock(BlockWrapper block) {
            clearBlockCells(block);
            resetCellIndices();
            tableDigitizer.reset();
        }

        private static void clearBlockCells(BlockWrapper block) {
            block.resetExtendedCells();
        }


        private void resetCellBounds() {
            upperLeftX = null;
            upperLeftY = null;
            lowerRightX = null;
            lowerRightY = null;
        }

        private void resetLineBounds() {
            lineTop = null;
            lineLeft = null;
            lineRight = null;
            lineBottom = null;
        }
    }

    /**
     * Stack entry for one open block. Only table wrappers own a cell table and span map, and
     * callers take the null fields of other blocks to mean that no cell position is kept there.
     */
    static class BlockWrapper {
        private BlockAnnotation currentBlock;
        private CellTable cellTable;
        private ListMultimap<Integer, ExtendedCell> extendedCells;
        /**
         * For a parent block, the row and column of the cell in which a nested table was opened;
         * for a new table, 0.
         */
        private int rowIndex = 0;
        private int colIndex = 0;
        // Cell state of this block kept while a nested table is open
        private XmlTableDigitizer savedDigitizer;
        private int savedRowspan;
        private int savedColspan;
        private Integer[] savedCellBounds;
        private String savedExtractionTag;
        private boolean tableBlock;

        /**
         * The table constructor is also picked for a null argument, which getCurrentBlock relies
         * on for its throwaway wrapper.
         */
        public BlockWrapper(TableAnnotation currentBlock) {
            this.currentBlock = currentBlock;
            this.cellTable = new CellTable();
            this.extendedCells = ArrayListMultimap.create();
            this.tableBlock = true;
        }

        public BlockWrapper(BlockAnnotation currentBlock) {
            this.currentBlock = currentBlock;
            this.tableBlock = false;
        }

        public BlockAnnotation getBlockAnnotation() {
            return currentBlock;
        }

        public CellTable getCellTable() {
            return cellTable;
        }

        public ListMultimap<Integer, ExtendedCell> getExtendedCells() {
            return extendedCells;
        }

        /**
         * After this, getExtendedCells returns null for the wrapper, so span lookups on it fall
         * back to the unchanged column.
         */
        public void resetExtendedCells() {
            this.extendedCells = null;
        }

        public boolean isTableBlock() {
            return tableBlock;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public int getColIndex() {
            return colIndex;
        }

        public void setRowIndex(int rowIndex) {
            this.rowIndex = rowIndex;
        }

        public void setColIndex(int colIndex) {
            this.colIndex = colIndex;
        }
    }

    /**
     * A spanning cell is recorded once for each row it covers, all entries sharing its starting
     * row and column.
     */
    static class ExtendedCell {
        private int row;
        private int column;
        private int colspan;
        private int rowspan;

        public ExtendedCell(int row, int column, int rowspan, int colspan) {
            this.row = row;
            this.column = column;
            this.rowspan = rowspan;
            this.colspan = colspan;
        }

        public int getRow() {
            return row;
        }

        public void setRow(int row) {
            this.row = row;
        }

        public int getColumn() {
            return column;
        }

        public void setColumn(int column) {
            this.column = column;
        }

        public int getColspan() {
            return colspan;
        }

        public void setColspan(int colspan) {
            this.colspan = colspan;
        }

        public int getRowspan() {
            return rowspan;
        }

        public void setRowspan(int rowspan) {
            this.rowspan = rowspan;
        }

        /**
         * The column range is inclusive: column 2 with colspan 3 covers columns 2, 3 and 4.
         */
        public boolean contains(int columnIdx) {
            return this.column <= columnIdx && columnIdx <= this.column + colspan - 1;
        }
    }

    /**
     * Holds a table's cells by row and column; an empty slot is null.
     */
    private static class CellTable {
        private List<List<CellAnnotation>> table;

        private CellTable() {
            table = new ArrayList<>();
        }

        /**
         * Adds empty rows up to row, pads the target row with nulls until it has col entries, then
         * appends. For example, put(1, 3, c) on an empty table leaves row 0 empty and row 1 as
         * [null, null, null, c].
         */
        public void put(int row, int col, CellAnnotation cell) {
            while (table.size() < row + 1) {
                table.add(new ArrayList<>());
            }
            List<CellAnnotation> rowCells = table.get(row);
            while (rowCells.size() < col) {
                rowCells.add(null);
            }
            rowCells.add(cell);
        }
        /**
         * Uses the row and column stored on each cell, which are the indices it was put under, and
         * also points each cell at its table annotation.
         */
        private void applyNeighborsToCells(TableAnnotation table) {
            this.table.forEach(list -> list.stream()
                    .filter(Objects::nonNull)
                    .forEach(cell -> {
                        cell.setTable(table);
                        cell.setNeighborUp(findNeighborVertically(cell.getRowNumber(), cell.getColumnNumber(), row -> row - 1));
                        cell.setNeighborDown(findNeighborVertically(cell.getRowNumber(), cell.getColumnNumber(), row -> row + 1));
                        cell.setNeighborLeft(findNeighborHorizontally(cell.getRowNumber(), cell.getColumnNumber(), row -> row - 1));
                        cell.setNeighborRight(findNeighborHorizontally(cell.getRowNumber(), cell.getColumnNumber(), row -> row + 1));
                    }));
        }

        /**
         * Steps from the cell's row in the given direction within the same column, skipping rows
         * that are too short or hold null there, and returns the first cell found. For example,
         * from row 3, column 1 going up, a one-entry row 2 is skipped and row 1 [a, b] yields b.
         * It returns null once it steps past the first or last row.
         */
        private CellAnnotation findNeighborVertically(int rowNumber, int columnNumber, Function<Integer, Integer> step) {
            CellAnnotation neighBorUp = null;
            List<CellAnnotation> rowUp = null;
            int row = rowNumber;
            while ((rowNumber = step.apply(rowNumber)) >= 0 && table.size() > rowNumber) {
                rowUp = table.get(rowNumber);
                if (rowUp.size() > columnNumber) {
                    neighBorUp = rowUp.get(columnNumber);
                }
                if (neighBorUp != null) {
                    break;
                }
                row = rowNumber;
            }
            return neighBorUp;
        }

        /**
         * The step functions here move one column within the cell's own row. The walk stops at the
         * first non-null cell, or returns null when it passes column 0 or the end of the row: from
         * column 2 in [x, null, y], going left returns x.
         */
        private CellAnnotation findNeighborHorizontally(int rowNumber, int columnNumber, Function<Integer, Integer> step) {
            CellAnnotation neighborLeft = null;
            List<CellAnnotation> rowList;
            int col = columnNumber;
            while ((columnNumber = step.apply(columnNumber)) >= 0 &&
                    ((rowList = table.get(rowNumber)).size() > columnNumber) &&
                            (neighborLeft = rowList.get(columnNumber)) == null) {
                col = columnNumber;
            }
            return neighborLeft;
        }
    }
}
