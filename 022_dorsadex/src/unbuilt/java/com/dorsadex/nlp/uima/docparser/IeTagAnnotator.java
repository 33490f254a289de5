/*
 * Turns the markup text of a source view into typed annotations in a target view, and stores the
 * parsed plain text there. process runs an IeParser with optional Xerces filters built by
 * reflection and one TagAnnotationHandler. The parser calls startTag, endTag and restartTag as
 * tags open and close. The handler keeps page, line, cell, row and block state in fields that
 * these callbacks share, and turns each closing tag into an annotation. Open blocks and tables sit
 * on a stack of BlockWrapper objects, each table owning a CellTable and a span map, so a nested
 * table can save and later restore the enclosing cell state. Static helpers read style classes and
 * attributes such as class-to-extract and tag order on tags and extraction annotations.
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
import com.dorsadex.nlp.uima.types.TextBlockAnnotation;
import com.dorsadex.nlp.uima.util.BlockTagUtil;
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
 * Information Extraction (IE) Tag Annotator with DocumentAnnotation text view source view parsing
 */
public class IeTagAnnotator extends JCasAnnotator_ImplBase {
    /**
     * Matched as a substring of the class attribute, so any class value containing this text marks
     * an extraction tag; it is containment, not a whole-token match.
     */
    public static final String EXTRACTION_TAG = "extraction-tag";
    /**
     * Class marker of machine-made tags; such a tag counts as an extraction tag but not as a gold
     * tag.
     */
    public static final String MACHINE_EXTRACTION_TAG = "ml-tag";
    /**
     * Serves both as an attribute name whose value names the field to extract and as a style class
     * marker; getClassToExtractValue checks both forms.
     */
    public static final String CLASS_TO_EXTRACT = "class-to-extract";
    public static final String EXTRACTIONFIELD_PREFIX = "extractionfield";
    public static final String ALIEN_ELEMENT_NAME = "ignorable-alien-element";
    public static final String TAB_NUMBER = "tabnumber";
    public static final String STYLE_CLASS = "class";
    private static final String PARAM_GOLD_EXTRACTION_TAGS = "goldExtractionTags";
    /**
     * Read by getTagOrder, with this attribute taking precedence over the machine order attribute
     * below.
     */
    private static final String TAG_ORDER = "tagorder";
    private static final String MACHINE_TAG_ORDER = "ml-tagorder";

    public static final String PARAM_SOURCE_VIEW = "sourceView";
    public static final String PARAM_TARGET_VIEW = "targetView";
    public static final String PARAM_FILTER_NAMES = "filterNames";
    public static final String PARAM_PARSE_ANNOTATIONS = "parseAnnotations";
    private static final Logger logger = LoggerFactory.getLogger(IeTagAnnotator.class);

    /**
     * This parameter denotes name of the source view whose text should be parsed for ie
     * tags by this analysis engine.
     */
    @ConfigurationParameter(name = PARAM_SOURCE_VIEW, mandatory = true)
    private String sourceView;

    /**
     * This parameter denotes name of the target view where IE annotations
     * will be added
     */
    @ConfigurationParameter(name = PARAM_TARGET_VIEW, mandatory = true)
    private String targetView;

    /**
     * This parameter denotes names of Xerces {@link XMLDocumentFilter} classes
     * to apply when parsing IE tags.
     */
    @ConfigurationParameter(name = PARAM_FILTER_NAMES, mandatory = false, defaultValue = "")
    private String filterNames;

    /**
     * This parameter enables/disables parsing of IE tags.
     * If set to false, the source text is copied to the target view without parsing.
     */
    @ConfigurationParameter(name = PARAM_PARSE_ANNOTATIONS, mandatory = false,
            defaultValue = "true")
    private boolean parseAnnotations;

    /**
     * This parameter denotes list of tag names (separated by comma) that need
     * to be treated as extraction tags and therefore should be parsed into
     * {@link ExtractionTagAnnotation} annotation.
     */
    @ConfigurationParameter(name = PARAM_GOLD_EXTRACTION_TAGS, mandatory = false)
    private String goldExtractionTags;

    /**
     * Check whether tag annotation is extraction tag.
     * <p>
     * Extraction tag is determined by presence of style class <code>extraction-tag</code>.
     *
     * @param tag {@link TagAnnotation} annotation to check
     * @return <code>true</code> if tag has style class <code>extraction-tag</code>,
     * <code>false</code> otherwise
     */
    public static boolean isExtractionTag(TagAnnotation tag) {
        String attrValue = TagUtils.getAttributeValue(tag, STYLE_CLASS);

        // A missing class attribute gives null and so false; a value such as "a extraction-tag b"
        // matches because only containment is tested.
        return attrValue != null && attrValue.contains(EXTRACTION_TAG);
    }

    /**
     * Check whether <code>tag</code> has style class with the same name as
     * argument <code>styleClass</code>
     *
     * @param tag        The tag to check
     * @param styleClass The style class name to search
     * @return <code>true</code> if required style class is present,
     * <code>false</code> otherwise
     */
    public static boolean hasStyleClass(Tag tag, String styleClass) {
        String attrValue = tag.getAttribute(STYLE_CLASS);
        // Null-tolerant substring test, so a tag without a class attribute has no style class at
        // all.
        return containsText(attrValue, styleClass);
    }

    private static boolean hasExtractionStyleClass(Tag tag) {
        return hasStyleClass(tag, EXTRACTION_TAG);
    }

    /**
     * Check whether tag is extraction tag.
     * <p>
     * Extraction tag is determined by presence of style class <code>extraction-tag</code>
     * or <code>ml-tag</code>.
     *
     * @param tag The tag to check
     * @return <code>true</code> if tag has style class <code>extraction-tag</code> or <code>ml-tag</code>,
     * <code>false</code> otherwise
     */
    public static boolean isExtractionTag(Tag tag) {
        // The double negation reduces to: has the extraction-tag class or the ml-tag class. A tag
        // with both classes counts here, but isGoldExtractionTag rejects it.
        return !(!hasStyleClass(tag, EXTRACTION_TAG) && !isMachineExtractionTag(tag));
    }

    /**
     * Gold means marked extraction-tag without ml-tag; for example class "extraction-tag" is gold,
     * while class "extraction-tag ml-tag" is not.
     */
    public static boolean isGoldExtractionTag(Tag tag) {
        return (hasStyleClass(tag, EXTRACTION_TAG) && !isMachineExtractionTag(tag));
    }

    public static boolean isMachineExtractionTag(Tag tag) {
        return hasStyleClass(tag, MACHINE_EXTRACTION_TAG);
    }

    /**
     * Takes the first ExtractionTagAnnotation in index order that names a class to extract and
     * returns that name; the result is empty when no such annotation exists.
     */
    public static Optional<String> getClassToExtract(JCas jCas) {
        Optional<ExtractionTagAnnotation> tag = JCasUtil.select(jCas, ExtractionTagAnnotation.class)
                .stream()
                .filter(IeTagAnnotator::hasClassToExtract)
                .findFirst();

        if (tag.isPresent()) {
            return Optional.ofNullable(getClassToExtractValue(tag.get()));
        }

        return Optional.empty();
    }

    /**
     * Picks the first table in index order that covers at least one extraction annotation naming a
     * class to extract. The covered-annotation query runs table by table until one matches, and
     * the result is empty when none does.
     */
    public static Optional<TableAnnotation> getFocusTable(JCas jCas) {
        return JCasUtil.select(jCas, TableAnnotation.class).stream()
                .filter(tableAnnotation -> {
                    final Optional<ExtractionTagAnnotation> classToExtractTag = JCasUtil.selectCovered(jCas, ExtractionTagAnnotation.class, tableAnnotation).stream()
                            .filter(IeTagAnnotator::hasClassToExtract)
                            .findFirst();

                    return classToExtractTag.isPresent();
                })
                .findFirst();
    }

    private static Optional<ExtractionTagAnnotation> findExtractionTag(JCas jCas) {
        return JCasUtil.select(jCas, ExtractionTagAnnotation.class)
                .stream()
                .filter(IeTagAnnotator::hasClassToExtract)
                .findFirst();
    }

    private static Optional<ExtractionTagAnnotation> findExtractionTagCovered(JCas jCas, Annotation annotation) {
        return JCasUtil.selectCovered(jCas, ExtractionTagAnnotation.class, annotation)
                .stream()
                .filter(IeTagAnnotator::hasClassToExtract)
                .findFirst();
    }

    /**
     * True only when exactly one extraction annotation of any kind lies within the table's span;
     * zero or several give false.
     */
    public static boolean isOneExtractionTagInTable(JCas jCas, TableAnnotation table) {
        return JCasUtil.selectCovered(jCas, ExtractionTagAnnotation.class, table).size() == 1;
    }

    private static boolean hasClassToExtract(TagAnnotation tag) {
        return getClassToExtractValue(tag) != null;
    }

    private static String getClassToExtractValue(TagAnnotation tag) {
        // An explicit class-to-extract attribute wins. Otherwise a class-to-extract style class
        // yields the tag's own name; for example, a price tag with class "extraction-tag
        // class-to-extract" gives "price". With neither, the result is null.
        String attrValue = TagUtils.getAttributeValue(tag, CLASS_TO_EXTRACT);

        if (attrValue != null) {
            return attrValue;
        }

        attrValue = TagUtils.getAttributeValue(tag, STYLE_CLASS);

        if (containsText(attrValue, CLASS_TO_EXTRACT)) {
            return tag.getName();
        }

        return null;
    }

    /**
     * Leaves focusElement as the only node marked for extraction. It gets class-to-extract set to
     * its own name, and every other node has that attribute set to null and the class marker
     * removed. Nodes are compared with equals.
     */
    public static void setFocusElement(List<Tag> table, Tag focusElement) {
        for (Tag tableNode : table) {
            if (tableNode.equals(focusElement)) {
                tableNode.putAttribute(CLASS_TO_EXTRACT, tableNode.getName());
            } else {
                //reset old class-to-extract attribute
                tableNode.putAttribute(CLASS_TO_EXTRACT, null);

                String styleClass = tableNode.getAttribute(STYLE_CLASS);

                if (styleClass != null) {
                    // Removes every occurrence of the marker from the class text and trims it, so
                    // "extraction-tag class-to-extract" becomes "extraction-tag".
                    tableNode.putAttribute(STYLE_CLASS, styleClass.replace(CLASS_TO_EXTRACT, "").trim());
                }
            }
        }
    }

    private static boolean containsText(String text, String tag) {
        return text != null && text.contains(tag);
    }


    public static boolean isAlienTag(Tag tag) {
        // Exact, case-sensitive comparison of the tag name.
        return ALIEN_ELEMENT_NAME.equals(tag.getName());
    }

    /**
     * Reads tagorder and falls back to ml-tagorder only when the first is blank or missing; null
     * when both are. A non-numeric value makes Integer.valueOf throw NumberFormatException.
     */
    public static Integer getTagOrder(Tag tag) {
        Integer tabOrderValue = null;
        String tabOrderAttribute = tag.getAttribute(TAG_ORDER);
        if (StringUtils.isNotBlank(tabOrderAttribute)) {
            tabOrderValue = Integer.valueOf(tabOrderAttribute);
        } else {
            String mlTabOrder = tag.getAttribute(MACHINE_TAG_ORDER);
            if (StringUtils.isNotBlank(mlTabOrder)) {
                tabOrderValue = Integer.valueOf(mlTabOrder);
            }
        }
        return tabOrderValue;
    }

    /**
     * Writes both order attributes only when tagorder is absent, so an existing tagorder value is
     * never overwritten. tabOrder must be non-null, since toString is called on it.
     */
    public static void setTagOrder(Tag tag, Integer tabOrder) {
        String tabOrderAttribute = tag.getAttribute(TAG_ORDER);
        if (tabOrderAttribute == null) {
            tag.putAttribute(TAG_ORDER, tabOrder.toString());
            tag.putAttribute(MACHINE_TAG_ORDER, tabOrder.toString());
        }
    }


    public static Integer getTagDepth(Tag tag) {
        String depth = tag.getAttribute("tag-depth-artificial");
        // Null for a missing or blank attribute; other text is parsed, and non-numeric text
        // throws.
        return StringUtils.isBlank(depth) ? null : Integer.valueOf(depth);
    }

    /**
     * Strips the prefix when the name contains it, so "extractionfieldprice" gives "price". Names
     * without the prefix, and null, come back unchanged. Only presence is tested, and the cut is
     * the prefix's length from the start.
     */
    public static String getOriginalTagName(String tagName) {
        String tag = tagName;
        if (tagName != null) {
            int extractionTagIdx = tagName.indexOf(EXTRACTIONFIELD_PREFIX);
            if (extractionTagIdx != -1) {
                tag = tagName.substring(EXTRACTIONFIELD_PREFIX.length(), tagName.length());
            }
        }
        return tag;
    }

    /**
     * Creates {@link AnalysisEngineDescription} with the following parameter values applied:
     *
     * @param sourceView       value for parameter {@link #PARAM_SOURCE_VIEW}
     * @param targetView       value for parameter {@link #PARAM_TARGET_VIEW}
     * @param parseAnnotations value for parameter {@link #PARAM_PARSE_ANNOTATIONS}
     * @param filters          list of filter classes applying to parameter {@link #PARAM_FILTER_NAMES}
     * @param goldExtractionTags value for parameter {@link #PARAM_GOLD_EXTRACTION_TAGS}
     * @return {@link AnalysisEngineDescription} instance
     * @throws ResourceInitializationException if analysis engine couldn't be initialized
     */
    public static AnalysisEngineDescription getDescription(String sourceView, String targetView,
                                                           boolean parseAnnotations,
                                                           List<Class<? extends XMLDocumentFilter>> filters,
                                                           Set<String> goldExtractionTags) throws ResourceInitializationException {
        // Filter classes travel as a comma-joined list of class names that createFilters loads
        // again by name. The gold tag set is joined the same way and split back in process.
        String filterNames = filters.stream().map(Class::getName).collect(Collectors.joining(","));
        return AnalysisEngineFactory.createEngineDescription(IeTagAnnotator.class, null,
                PARAM_SOURCE_VIEW, sourceView,
                PARAM_TARGET_VIEW, targetView,
                PARAM_FILTER_NAMES, filterNames,
                PARAM_PARSE_ANNOTATIONS, parseAnnotations,
                IeTagAnnotator.PARAM_GOLD_EXTRACTION_TAGS, goldExtractionTags.stream().collect(Collectors.joining(","))
        );
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        // Any exception, whether from the view lookup, filter loading, parsing or a bad numeric
        // attribute, is rethrown as AnalysisEngineProcessException.
        try {
            JCas docView = jCas.getView(this.sourceView);
            String text = docView.getDocumentText();
            // The true argument lets JCasUtil create the target view when it does not exist yet.
            JCas targetView = JCasUtil.getView(jCas, this.targetView, true);
            // With parsing off, the source text is copied over with only the replacement below,
            // and no annotations are created.
            if (this.parseAnnotations) {
                List<XMLDocumentFilter> filters = createFilters(this.filterNames);
                IeParser parser = IeParser.newIdentityInstance()
                        .addFilters(filters);

                logger.trace("Start XML handling");
                // The handler writes annotations into the target view during parsing, and getText
                // replaces the markup text with the text the parser produced. A missing gold
                // parameter gives an empty list; otherwise the value is split into comma-separated
                // names.
                text = parser
                        .addHandler(new TagAnnotationHandler(targetView, goldExtractionTags == null
                                ? new ArrayList<String>()
                                : Arrays.asList(goldExtractionTags.split(","))))
                        .parse(text)
                        .getText();
                logger.trace("Finish XML handling");
            }

            // Runs in both branches, so the literal text "&#448;" becomes a pipe character in the
            // stored text either way.
            text = text.replace("&#448;", "|");
            targetView.setDocumentText(text);
        } catch (Exception e) {
            throw new AnalysisEngineProcessException(e);
        }
    }

    /**
     * Splits on commas and skips empty pieces, so the empty default yields no filters. Each class
     * is loaded by name and built with its no-argument constructor, in list order. A missing
     * class, or one that is not an XMLDocumentFilter (ClassCastException), fails here and ends
     * processing.
     */
    private static List<XMLDocumentFilter> createFilters(String filterNames)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        List<XMLDocumentFilter> filters = new ArrayList<>();

        for (String filterName : Splitter.on(',').omitEmptyStrings().split(filterNames)) {
            Class<?> clazz = Class.forName(filterName);
            XMLDocumentFilter filter = (XMLDocumentFilter) clazz.newInstance();
            filters.add(filter);
        }

        return filters;
    }

    /**
     * Receives tag events from IeParser in document order and holds the mutable layout state for
     * one document; process builds a new handler on each call. Indices are zero-based: row and
     * column within the innermost table, line within the current cell or row, block and table
     * numbers across the whole document.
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

        private final JCas jCas;
        /**
         * Exact tag names treated as gold extraction tags whatever their class attribute says.
         */
        private final List<String> goldExtractionTags;

        /**
         * Counts tables, nested ones included, in the order of their start tags across the
         * document; each new table takes the current value as its number.
         */
        private int tableNumber = 0;
        /**
         * Position of the current cell in the innermost open table; nextColumnIndex moves the
         * column past spanning cells.
         */
        private int curRowIdx;
        private int curColumnIdx;
        private int curBlockIdx;


        /**
         * Line number within the current cell; reset at each cell end and each row end.
         */
        private int curLineIdx;

        /**
         * Cell box built from the lines inside the current cell: smallest left and top, largest
         * right and bottom. Each stays null until a line supplies a value and is cleared at every
         * cell end.
         */
        private Integer upperLeftX;
        private Integer upperLeftY;

        private Integer lowerRightX;
        private Integer lowerRightY;

        /**
         * Sentinels make the first coordinate replace them. A page with no coordinates keeps
         * Integer.MAX_VALUE for left and top and 0 for right and bottom.
         */
        private int pageLeft = Integer.MAX_VALUE;
        private int pageRight = 0;
        private int pageTop = Integer.MAX_VALUE;
        private int pageBottom = 0;

        /**
         * Zero-based page counter, advanced at each page end.
         */
        private int curPageNumber;

        /**
         * Box of the current line only, taken from its own start tag and used for the line and
         * text block annotations.
         */
        private Integer lineLeft;
        private Integer lineRight;
        private Integer lineTop;
        private Integer lineBottom;
        private Integer baseLine;

        /**
         * Spans of the most recent cell start, defaulting to 1, used when that cell ends to size
         * its area in the digitized grid.
         */
        private int rowspan;
        private int colspan;

        /**
         * Name of the last extraction tag started inside the current cell; copied onto the cell
         * annotation and cleared when the cell ends.
         */
        @Deprecated
        private String extractionTag;

        /**
         * Grid tracker for the innermost open table. A nested table gets a fresh one, while the
         * outer one is kept on the enclosing wrapper.
         */
        private XmlTableDigitizer tableDigitizer = new XmlTableDigitizer();
        /**
         * Last top-level block closed, used to chain top-level blocks as left and right neighbors
         * in closing order.
         */
        private BlockAnnotation previousBlock;

        /**
         * Open blocks and tables, innermost on top.
         */
        private Deque<BlockWrapper> currentBlocks = new ArrayDeque<>();

        // extraction tag annotations by their tag, so that a restarted tag can be removed again
        private final Map<Tag, TagAnnotation> tagToTagAnnotation = new HashMap<>();

        public TagAnnotationHandler(JCas jCas, List<String> goldExtractionTags) {
            this.jCas = jCas;
            this.goldExtractionTags = goldExtractionTags;
        }

        @Override
        protected void startTag(final Tag tag) {
            super.startTag(tag);

            // A page start only resets the page box; the page annotation is created at the end tag
            // with the box grown by the lines and blocks inside.
            if (isPageTag(tag)) {
                this.resetPageBounds();
                return;
            }

            // A line grows both the page box and the current cell box, then records its own box;
            // its start tag takes no other branch.
            if (isLineTag(tag)) {
                this.updatePageBounds(tag);
                this.updateUpperLeftX(tag);
                this.updateUpperLeftY(tag);
                this.updateLowerRightX(tag);
                this.updateLowerRightY(tag);
                this.lineLeft = parseIntAttribute(tag, ATTRIBUTE_LEFT_PX);
                this.lineRight = parseIntAttribute(tag, ATTRIBUTE_RIGHT_PX);
                this.lineTop = parseIntAttribute(tag, ATTRIBUTE_TOP_PX);
                this.lineBottom = parseIntAttribute(tag, ATTRIBUTE_BOTTOM_PX);
                this.baseLine = parseIntAttribute(tag, ATTRIBUTE_BASELINE);

                return;
            }

            if (isCellTag(tag)) {

                //deal with extended cell
                this.curColumnIdx = this.nextColumnIndex();

                // Missing span attributes count as 1; only a cell spanning more than one row or
                // column is recorded, under each row it covers.
                this.rowspan = getSpan(tag, ROWSPAN_ATTRIBUTE, 1);
                this.colspan = getSpan(tag, COLSPAN_ATTRIBUTE, 1);
                if (rowspan > 1 || colspan > 1) {
                    addExtendedCell(rowspan, colspan);
                }
            } else if (isBlockTag(tag)) {
                updatePageBounds(tag);

                // A block tag whose type resolves to table opens a table; any other type opens a
                // plain block.
                final String blockType = BlockTagUtil.getBlockType(tag.getName(), tag.getAttributes());

                final BlockWrapper block;
                if (BLOCK_TYPE_TABLE.equals(blockType)) {
                    TableAnnotation newTable = new TableAnnotation(jCas);
                    newTable.setTableNumber(tableNumber);
                    // When a table opens inside another block, the outer cell position, digitizer,
                    // spans, cell box and extraction tag are stored on the enclosing wrapper, and
                    // the inner table gets a fresh digitizer. endTag restores them when the inner
                    // table closes.
                    if (!currentBlocks.isEmpty()) {
                        BlockWrapper currentBlock = currentBlock();
                        currentBlock.setColIndex(curColumnIdx);
                        currentBlock.setRowIndex(curRowIdx);
                        currentBlock.savedDigitizer = tableDigitizer;
                        currentBlock.savedRowspan = rowspan;
                        currentBlock.savedColspan = colspan;
                        currentBlock.savedCellBounds = new Integer[] {upperLeftX, upperLeftY, lowerRightX, lowerRightY};
                        currentBlock.savedExtractionTag = extractionTag;
                        tableDigitizer = new XmlTableDigitizer();
                    }
                    block = new BlockWrapper(newTable);
                    currentBlocks.push(block);

                    tableNumber++;

                    // A new wrapper's indices are 0, so the nested table counts its rows and
                    // columns from 0.
                    curColumnIdx = block.getColIndex();
                    curRowIdx = block.getRowIndex();
                } else {
                    block = new BlockWrapper(new BlockAnnotation(jCas));
                    currentBlocks.push(block);
                }

                BlockAnnotation blockAnnotation = block.getBlockAnnotation();
                blockAnnotation.setBlockType(blockType);
                // Block numbers count every block and table in start order, so a table's block
                // number and table number can differ.
                blockAnnotation.setBlockNumber(curBlockIdx);

                curBlockIdx++;
            } else {
                // Other tags matter only when they are extraction tags, by configured gold name or
                // by class; the name is remembered for the enclosing cell.
                if (goldExtractionTags.contains(tag.getName()) || isExtractionTag(tag)) {
                    this.extractionTag = tag.getName();
                }
            }
        }

        /**
         * Registers the current cell under each row it covers, from curRowIdx to curRowIdx +
         * rowspan - 1. For example, column 1 with rowspan 3 and colspan 2 at row 4 is stored for
         * rows 4, 5 and 6. With no span map, outside a table block, nothing is stored.
         */
        private void addExtendedCell(int rowspan, int colspan) {

            final ListMultimap<Integer, ExtendedCell> tableExtendedCells = currentExtendedCells();
            if (tableExtendedCells == null) {
                return; // no extended cells are tracked for the current block
            }

            ExtendedCell extendedCell = new ExtendedCell(curColumnIdx, colspan);
            for (int row = curRowIdx; row < curRowIdx + rowspan; row++) {
                tableExtendedCells.put(row, extendedCell);
            }
        }

        /**
         * Returns the first column at or after curColumnIdx not covered by a recorded span in the
         * current row. For example, after a colspan-3 cell at column 0 ends, curColumnIdx is 1,
         * which the span covers, so the next cell gets column 3.
         */
        private int nextColumnIndex() {
            final ListMultimap<Integer, ExtendedCell> tableExtendedCells = currentExtendedCells();
            if (tableExtendedCells == null) {
                // no extended cells are tracked, keep the current column index
                return curColumnIdx;
            }

            ExtendedCell extendedCell = getExtendedCell(curRowIdx, curColumnIdx);

            return extendedCell != null ? extendedCell.getColumn() + extendedCell.getColspan() : curColumnIdx;
        }

        private ExtendedCell getExtendedCell(int rowIdx, int colIdx) {
            final ListMultimap<Integer, ExtendedCell> tableExtendedCells = currentExtendedCells();
            if (tableExtendedCells == null) {
                return null;
            }

            return findCoveringCell(tableExtendedCells.get(rowIdx), colIdx);
        }

        /**
         * Walks the row's spans in insertion order, and after each hit jumps the index past that
         * span so adjacent spans chain. For example, spans (column 0, colspan 1) and (column 1,
         * colspan 2) with colIndex 0 return the second span, and the caller moves on to column 3.
         * Spans listed before the current hit are not checked again.
         */
        private static ExtendedCell findCoveringCell(List<ExtendedCell> cells, int colIndex) {

            int curIndex = colIndex;
            ExtendedCell coveringCell = null;
            for (ExtendedCell cell : cells) {
                if (cell.includes(curIndex)) {
                    coveringCell = cell;
                    curIndex = cell.getColumn() + cell.getColspan();
                }
            }
            return coveringCell;
        }

        /**
         * Creates the annotation for the closing tag and advances the counters. Every branch then
         * gets its name and attributes set and is added to the indexes, with offsets from the
         * tag's start and end index.
         */
        @Override
        protected void endTag(Tag tag) {
            super.endTag(tag);

            final TagAnnotation annotation;
            // Cells within the page already exist because their end tags came first, so
            // createPageAnnotation can stamp them with this page number before the counter moves
            // on.
            if (isPageTag(tag)) {
                annotation = createPageAnnotation(tag);
                this.curPageNumber++;
            } else if (isCellTag(tag)) {
                annotation = createCellAnnotation(tag);
                // The next cell starts one column further, and nextColumnIndex may then skip
                // spans; line numbering and the cell box restart for each cell.
                this.curColumnIdx++;
                this.resetCellBounds();
                this.resetLineIndex();
                this.extractionTag = null;
            } else if (isRowTag(tag)) {
                // The row annotation takes the row index before the increment. Column and line
                // numbering then restart, and the digitizer moves to its next row.
                annotation = createRowAnnotation(tag);
                resetLineIndex();
                resetColumnIndex();
                this.curRowIdx++;
                this.tableDigitizer.nextRow();
            } else if (isBlockTag(tag) && !this.currentBlocks.isEmpty()) {
                final BlockWrapper tableBlock = this.currentBlocks.pop();
                final BlockAnnotation blockAnnotation = tableBlock.getBlockAnnotation();
                // A block's span is only known at its end tag, so begin and end are set here
                // rather than at start.
                blockAnnotation.setBegin(tag.getStartIndex());
                blockAnnotation.setEnd(tag.getEndIndex());

                annotation = blockAnnotation;

                // Closing a table links its cells as neighbors, drops its span map and resets the
                // positions. If another block is still open, the outer cell state saved when this
                // table opened is restored.
                if (tableBlock.isTableBlock()) {
                    final CellTable cellTable = tableBlock.getCellTable();
                    cellTable.linkCells((TableAnnotation) annotation);
                    tableBlock.resetExtendedCells();
                    this.curRowIdx = 0;
                    this.curColumnIdx = 0;
                    this.tableDigitizer.reset();
                    if (!this.currentBlocks.isEmpty()) {
                        this.curColumnIdx = currentBlock().getColIndex();
                        this.curRowIdx = currentBlock().getRowIndex();
                        this.tableDigitizer = currentBlock().savedDigitizer;
                        this.rowspan = currentBlock().savedRowspan;
                        this.colspan = currentBlock().savedColspan;
                        this.upperLeftX = currentBlock().savedCellBounds[0];
                        this.upperLeftY = currentBlock().savedCellBounds[1];
                        this.lowerRightX = currentBlock().savedCellBounds[2];
                        this.lowerRightY = currentBlock().savedCellBounds[3];
                        this.extractionTag = currentBlock().savedExtractionTag;
                    }
                }

                // Top-level blocks form a chain with the previous one: blocks A, B and C closing
                // in that order give A and B as neighbors, then B and C. A nested block instead
                // has both neighbor links set to its enclosing block.
                if (this.currentBlocks.isEmpty()) {
                    if (this.previousBlock != null) {
                        this.previousBlock.setNeighborRight(blockAnnotation);
                        blockAnnotation.setNeighborLeft(this.previousBlock);
                    }
                    this.previousBlock = blockAnnotation;
                } else {
                    // for a nested block
                    blockAnnotation.setNeighborRight(currentBlock().getBlockAnnotation());
                    blockAnnotation.setNeighborLeft(currentBlock().getBlockAnnotation());
                }
            } else if (isLineTag(tag)) {
                // A line also yields a TextBlockAnnotation with the same span and box; the line
                // box fields are then cleared for the next line.
                annotation = createLineAnnotation(tag);
                createTextBlock(tag);
                this.resetLineBounds();
                this.curLineIdx++;
            } else if (goldExtractionTags.contains(tag.getName()) || isExtractionTag(tag)) {
                // The gold flag holds for a configured gold name or for an extraction-tag class
                // without ml-tag, so a configured name can be both machine and gold.
                ExtractionTagAnnotation extractionTagAnnotation = new ExtractionTagAnnotation(
                        jCas, tag.getStartIndex(), tag.getEndIndex());
                boolean isMlTag = isMachineExtractionTag(tag);
                extractionTagAnnotation.setMachineTag(isMlTag);
                extractionTagAnnotation
                        .setGoldTag(goldExtractionTags.contains(tag.getName()) || isGoldExtractionTag(tag));

                String scoreAttr = tag.getAttribute("score");
                // A missing score gives 0.0; a non-numeric one throws NumberFormatException.
                extractionTagAnnotation.setScore(scoreAttr != null ? Double.parseDouble(scoreAttr) : 0.0);

                // Only the fold-name attribute is inserted through TagUtils, and only when it is
                // not blank.
                if (StringUtils.isNotBlank(tag.getAttribute("fold-name"))) {
                    Map<String, String> attributes = new HashMap<>();
                    attributes.put("fold-name", tag.getAttribute("fold-name"));
                    TagUtils.insertAttributes(jCas, extractionTagAnnotation, attributes);
                }

                annotation = extractionTagAnnotation;
                // Kept so that restartTag can take this annotation out of the indexes again.
                tagToTagAnnotation.put(tag, annotation);
            } else {
                annotation = new TagAnnotation(jCas, tag.getStartIndex(), tag.getEndIndex());
            }

            // Attributes are stored as parallel key and value lists.
            annotation.setName(tag.getName());
            setAttributeLists(annotation, tag);
            annotation.addToIndexes();
        }

        private CellTable currentCellTable() {
            return currentBlock().getCellTable();
        }

        private ListMultimap<Integer, ExtendedCell> currentExtendedCells() {
            return currentBlock().getExtendedCells();
        }

        /**
         * Never returns null. With no open block it returns a throwaway wrapper whose cell table
         * and span map are null, so a cell outside any table is neither tracked for spans nor
         * collected.
         */
        private BlockWrapper currentBlock() {
            BlockWrapper peek = this.currentBlocks.peek();
            if (peek == null) {
                peek = new BlockWrapper((BlockAnnotation) null);
            }

            return peek;
        }

        /**
         * Removes an extraction annotation already created for this tag from the indexes and from
         * the map. Any other tag, or a tag not yet closed, throws UnsupportedOperationException.
         */
        @Override
        protected void restartTag(Tag tag) {
            super.restartTag(tag);
            final TagAnnotation tagAnnotation = tagToTagAnnotation.get(tag);
            if (tagAnnotation instanceof ExtractionTagAnnotation) {
                tagAnnotation.removeFromIndexes();
                tagToTagAnnotation.remove(tag);
            } else {
                throw new UnsupportedOperationException("Re-starting is supported for extraction tags only." +
                        "It's not implemented for other annotation tags as it would have required extra effort" +
                        " to implement as well as extra memory resources to store the mapping." +
                        " As of time of writing there were no known cases of re-starting non extraction tag.");
            }
        }

        /**
         * One pass over the entry set keeps key i and value i belonging to the same attribute.
         */
        private void setAttributeLists(TagAnnotation annotation, Tag tag) {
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
         * Missing bounds become -1. The digitized area runs from the digitizer's current row to
         * that row plus rowspan, and from the column returned by addCell to that column plus
         * colspan. For example, row 2 with rowspan 2, and left 3 with colspan 1, give rows 2 to 4
         * and columns 3 to 4.
         */
        private CellAnnotation createCellAnnotation(Tag tag) {
            final CellAnnotation annotation;
            annotation = new CellAnnotation(this.jCas);
            annotation.setBegin(tag.getStartIndex());
            annotation.setEnd(tag.getEndIndex());
            annotation.setRowNumber(this.curRowIdx);
            annotation.setColumnNumber(this.curColumnIdx);
            annotation.setPixelUpperLeftX(this.upperLeftX == null ? -1 : this.upperLeftX);
            annotation.setPixelUpperLeftY(this.upperLeftY == null ? -1 : this.upperLeftY);
            annotation.setPixelLowerRightX(this.lowerRightX == null ? -1 : this.lowerRightX);
            annotation.setPixelLowerRightY(this.lowerRightY == null ? -1 : this.lowerRightY);

            annotation.setExtractionTag(this.extractionTag);

            final int sRowTop = this.tableDigitizer.getRowNumber();
            final int sRowBottom = sRowTop + this.rowspan;
            final int sColLeft = this.tableDigitizer.addCell(this.rowspan, this.colspan);
            final int sColRight = sColLeft + this.colspan;

            annotation.setSRowTop(sRowTop);
            annotation.setSRowBottom(sRowBottom);
            annotation.setSColLeft(sColLeft);
            annotation.setSColRight(sColRight);

            // Only cells whose innermost block is a table are collected for neighbor linking.
            final CellTable cellTable = this.currentCellTable();
            if (cellTable != null) {
                cellTable.put(curRowIdx, curColumnIdx, annotation);
            }
            return annotation;
        }

        private RowAnnotation createRowAnnotation(Tag tag) {
            final RowAnnotation annotation;
            annotation = new RowAnnotation(this.jCas);
            annotation.setBegin(tag.getStartIndex());
            annotation.setEnd(tag.getEndIndex());
            annotation.setRowNumber(this.curRowIdx);
            return annotation;
        }

        private LineAnnotation createLineAnnotation(Tag tag) {
            final LineAnnotation annotation;
            annotation = new LineAnnotation(this.jCas);
            annotation.setBegin(tag.getStartIndex());
            annotation.setEnd(tag.getEndIndex());
            annotation.setLineNumber(this.curLineIdx);
            // -1 marks a coordinate or baseline that the line tag did not give.
            annotation.setPixelLeft(this.lineLeft == null ? -1 : this.lineLeft);
            annotation.setPixelTop(this.lineTop == null ? -1 : this.lineTop);
            annotation.setPixelRight(this.lineRight == null ? -1 : this.lineRight);
            annotation.setPixelBottom(this.lineBottom == null ? -1 : this.lineBottom);
            annotation.setBaseline(this.baseLine == null ? -1 : this.baseLine);

            return annotation;
        }

        private void createTextBlock(Tag tag) {
            // Covers the same span and box as the line, without its line number or baseline.
            TextBlockAnnotation textBlock = new TextBlockAnnotation(this.jCas, tag.getStartIndex(), tag.getEndIndex());
            textBlock.setPixelLeft(this.lineLeft == null ? -1 : this.lineLeft);
            textBlock.setPixelTop(this.lineTop == null ? -1 : this.lineTop);
            textBlock.setPixelRight(this.lineRight == null ? -1 : this.lineRight);
            textBlock.setPixelBottom(this.lineBottom == null ? -1 : this.lineBottom);
            textBlock.addToIndexes();
        }

        private static boolean isPageTag(Tag tag) {
            return TAG_PAGE.equalsIgnoreCase(tag.getName());
        }

        private void resetPageBounds() {
            this.pageLeft = Integer.MAX_VALUE;
            this.pageRight = 0;
            this.pageTop = Integer.MAX_VALUE;
            this.pageBottom = 0;
        }

        /**
         * Gives every cell lying within the page's span this page's number, in addition to storing
         * the page box grown from lines and blocks.
         */
        private PageAnnotation createPageAnnotation(Tag tag) {
            final PageAnnotation annotation = new PageAnnotation(this.jCas, tag.getStartIndex(), tag.getEndIndex());
            annotation.setName(tag.getName());
            annotation.setPageNumber(this.curPageNumber);
            annotation.setPixelLeft(this.pageLeft);
            annotation.setPixelRight(this.pageRight);
            annotation.setPixelTop(this.pageTop);
            annotation.setPixelBottom(this.pageBottom);
            annotation.addToIndexes();

            for (final CellAnnotation cell : JCasUtil.selectCovered(this.jCas, CellAnnotation.class, annotation)) {
                cell.setPageNumber(annotation.getPageNumber());
            }
            return annotation;
        }

        private static boolean isCellTag(Tag tag) {
            // Name checks ignore case, so "TD" and "td" both count as cells.
            return TAG_CELL0.equalsIgnoreCase(tag.getName()) || TAG_CELL1.equalsIgnoreCase(tag.getName());
        }

        private static boolean isLineTag(Tag tag) {
            return TAG_LINE.equalsIgnoreCase(tag.getName());
        }

        private static boolean isRowTag(Tag tag) {
            return TAG_ROW0.equalsIgnoreCase(tag.getName()) || TAG_ROW1.equalsIgnoreCase(tag.getName());
        }

        private static boolean isBlockTag(Tag tag) {
            return TAG_BLOCK0.equalsIgnoreCase(tag.getName()) || TAG_TABLE.equalsIgnoreCase(tag.getName());
        }

        private void updateLowerRightY(Tag tag) {
            // Keeps the largest bottom seen in the current cell; a missing attribute leaves the
            // value unchanged.
            final Integer lowerRightYCandidate = parseIntAttribute(tag, ATTRIBUTE_BOTTOM_PX);

            if (lowerRightYCandidate != null
                    && (this.lowerRightY == null || this.lowerRightY < lowerRightYCandidate)) {
                this.lowerRightY = lowerRightYCandidate;
            }
        }

        private void updateLowerRightX(Tag tag) {
            final Integer cellLowerRightXCandidate = parseIntAttribute(tag, ATTRIBUTE_RIGHT_PX);

            if (cellLowerRightXCandidate != null
                    && (this.lowerRightX == null || this.lowerRightX < cellLowerRightXCandidate)) {
                this.lowerRightX = cellLowerRightXCandidate;
            }
        }

        private void updateUpperLeftY(Tag tag) {
            // Keeps the smallest top. Together with the other three, lines (l10, t5, r50, b20) and
            // (l8, t22, r40, b35) give a cell box from (8, 5) to (50, 35).
            final Integer upperLeftYCandidate = parseIntAttribute(tag, ATTRIBUTE_TOP_PX);

            if (upperLeftYCandidate != null
                    && (this.upperLeftY == null || this.upperLeftY > upperLeftYCandidate)) {
                this.upperLeftY = upperLeftYCandidate;
            }
        }

        private void updateUpperLeftX(Tag tag) {
            final Integer upperLeftXCandidate = parseIntAttribute(tag, ATTRIBUTE_LEFT_PX);

            if (upperLeftXCandidate != null
                    && (this.upperLeftX == null || this.upperLeftX > upperLeftXCandidate)) {
                this.upperLeftX = upperLeftXCandidate;
            }
        }

        /**
         * The same min and max growth for the page box, fed by both line and block start tags.
         */
        private void updatePageBounds(Tag tag) {
            final Integer xLeftCandidate = parseIntAttribute(tag, ATTRIBUTE_LEFT_PX);
            if (xLeftCandidate != null) {
                this.pageLeft = Math.min(this.pageLeft, xLeftCandidate);
            }
            final Integer xRightCandidate = parseIntAttribute(tag, ATTRIBUTE_RIGHT_PX);
            if (xRightCandidate != null) {
                this.pageRight = Math.max(this.pageRight, xRightCandidate);
            }
            final Integer yTopCandidate = parseIntAttribute(tag, ATTRIBUTE_TOP_PX);
            if (yTopCandidate != null) {
                this.pageTop = Math.min(this.pageTop, yTopCandidate);
            }
            final Integer yBottomCandidate = parseIntAttribute(tag, ATTRIBUTE_BOTTOM_PX);
            if (yBottomCandidate != null) {
                this.pageBottom = Math.max(this.pageBottom, yBottomCandidate);
            }
        }

        private int getSpan(final Tag tag, String colspanAttribute, int defaultValue) {
            Integer intAttr = parseIntAttribute(tag, colspanAttribute);

            // A missing or blank span attribute gives 1.
            return intAttr == null ? 1 : intAttr;
        }

        private static Integer parseIntAttribute(Tag tag, String attributeName) {
            String attrValue = tag.getAttribute(attributeName);
            // Blank or missing gives null; other text goes through Integer.valueOf, so "12.5"
            // throws NumberFormatException, ending processing of the document.
            return StringUtils.isBlank(attrValue)
                    ? null : Integer.valueOf(attrValue);
        }

        private void resetRowAndColumn() {
            this.curRowIdx = 0;
            this.curColumnIdx = 0;
        }

        private void resetLineIndex() {
            this.curLineIdx = 0;
        }

        private void resetColumnIndex() {
            this.curColumnIdx = 0;
        }

        private void resetRowIndex() {
            this.curRowIdx = 0;
        }

        private void resetTableState(BlockWrapper table) {
            clearExtendedCells(table);
            resetRowAndColumn();
            this.tableDigitizer.reset();
        }

        private static void clearExtendedCells(BlockWrapper table) {
            table.resetExtendedCells();
        }

        private void resetCellBounds() {
            // Nulls rather than sentinels, so the first line of the next cell sets each bound.
            this.upperLeftX = null;
            this.upperLeftY = null;
            this.lowerRightX = null;
            this.lowerRightY = null;
        }

        private void resetLineBounds() {
            this.lineTop = null;
            this.lineLeft = null;
            this.lineRight = null;
            this.lineBottom = null;
        }
    }

    /**
     * Row-major grid of one table's cell annotations, with null where no cell was placed, such as
     * positions covered by a span.
     */
    private static class CellTable {
        private List<List<CellAnnotation>> table;

        private CellTable() {
            this.table = new ArrayList<>();
        }

        public void put(int rowIdx, int colIdx, CellAnnotation cellAnnotation) {
            // Adds empty rows up to rowIdx, pads the row with nulls to colIdx and appends. With
            // columns arriving in increasing order, the cell lands at index colIdx; for example,
            // put(1, 3, c) on an empty table gives rows [] and [null, null, null, c].
            while (rowIdx + 1 > table.size()) {
                table.add(new ArrayList<>());
            }

            final List<CellAnnotation> rowList = table.get(rowIdx);
            while (colIdx > rowList.size()) {
                rowList.add(null);
            }
            rowList.add(cellAnnotation);
        }

        private void linkCells(TableAnnotation table) {
            // Sets the table and four neighbors of every non-null cell; a side with no cell in
            // that direction stays null.
            this.table.forEach(row -> {
                row.stream()
                        .filter(Objects::nonNull)
                        .forEach(cell -> {
                            cell.setTable(table);
                            cell.setNeighborUp(this.findVertical(cell.getRowNumber(), cell.getColumnNumber(), rowNum -> rowNum - 1));
                            cell.setNeighborDown(this.findVertical(cell.getRowNumber(), cell.getColumnNumber(), rowNum -> rowNum + 1));
                            cell.setNeighborLeft(this.findHorizontal(cell.getRowNumber(), cell.getColumnNumber(), colNum -> colNum - 1));
                            cell.setNeighborRight(this.findHorizontal(cell.getRowNumber(), cell.getColumnNumber(), colNum -> colNum + 1));
                        });
            });
        }

        /**
         * Steps through rows in the direction given by targetFunc until a non-null cell sits at
         * the same column, passing over shorter rows and null entries. For example, from (3, 2)
         * upward, if row 2 has no cell at column 2 but row 1 does, row 1's cell is returned.
         * Stepping past the first or last row gives null.
         */
        private CellAnnotation findVertical(int rowNumber, int columnNumber, Function<Integer, Integer> targetFunc) {
            CellAnnotation targetCell = null;
            int currentRowNumber = rowNumber;
            int targetRow;
            do {
                targetRow = targetFunc.apply(currentRowNumber);
                if (targetRow < 0
                        || this.table.size() <= targetRow) {
                    // stop when goes out of the table
                    break;
                }
                // move next row
                currentRowNumber = targetRow;

                final List<CellAnnotation> currentRow = this.table.get(targetRow);
                if (currentRow.size() > columnNumber) {
                    targetCell = currentRow.get(columnNumber);
                }
            } while (targetCell == null);

            return targetCell;
        }

        /**
         * The same search along the cell's own row, stopping at the first non-null cell or at
         * either end of the row. The row exists because rowNumber comes from a cell stored in it.
         */
        private CellAnnotation findHorizontal(int rowNumber, int columnNumber, Function<Integer, Integer> targetFunc) {
            final CellAnnotation targetCell;
            int currentColumnNumber = columnNumber;
            int targetColumn;
            while (true) {
                targetColumn = targetFunc.apply(currentColumnNumber);

                List<CellAnnotation> currentRow = this.table.get(rowNumber);
                if (targetColumn < 0 || currentRow.size() <= targetColumn) {
                    // stop when goes out of the table
                    targetCell = null;
                    break;
                }
                CellAnnotation candidateCell = currentRow.get(targetColumn);

                if (candidateCell != null) {
                    targetCell = candidateCell;
                    break;
                }
                // move to next column
                currentColumnNumber = targetColumn;
            }

            return targetCell;
        }
    }

    /**
     * Stack entry for one open block. A table wrapper owns a CellTable and a span map; a plain
     * block wrapper has neither, so span tracking and cell collection are off while it is
     * innermost.
     */
    static class BlockWrapper {
        private BlockAnnotation currentBlock;
        private CellTable cellTable;
        private ListMultimap<Integer, ExtendedCell> extendedCells;
        /**
         * On an enclosing block these hold the cell position saved when a nested table opened; a
         * new table wrapper keeps 0, 0.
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

        public BlockWrapper(TableAnnotation table) {
            this.currentBlock = table;
            this.cellTable = new CellTable();
            this.extendedCells = ArrayListMultimap.create();
            this.tableBlock = true;
        }

        public BlockWrapper(BlockAnnotation block) {
            this.currentBlock = block;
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

        public void resetExtendedCells() {
            // After this, span lookups on the wrapper find no map and leave column indices
            // unchanged.
            this.extendedCells = null;
        }

        public boolean isTableBlock() {
            return this.tableBlock;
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
     * Horizontal extent of a spanning cell, stored once under each row it covers.
     */
    static class ExtendedCell {
        private int column;
        private int colspan;

        public ExtendedCell(int column, int colspan) {
            this.column = column;
            this.colspan = colspan;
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

        public boolean includes(int column) {
            // Inclusive range from column to column + colspan - 1; for example, column 2 with
            // colspan 3 includes 2, 3 and 4.
            return this.column <= column && column <= this.column + this.colspan - 1;
        }
    }


}
