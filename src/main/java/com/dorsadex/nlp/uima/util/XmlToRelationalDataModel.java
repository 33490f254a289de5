/*
 * Flattens a directory of tagged markup files into one CSV with a row per text chunk, holding its
 * document, page, table, row, cell and line position, the line's pixel box and the extraction
 * label in force. process opens one RelationalDataHandler on the output file, attaches it to an
 * identity IeParser, and feeds every listed file through parseFile, which normalises whitespace
 * before parsing. The parser calls the handler's startTag, characters and endTag in document
 * order, and because a single handler serves the whole run, its counters and label carry over from
 * one file to the next.
 */
package com.dorsadex.nlp.uima.util;

import com.dorsadex.nlp.uima.annotator.ie.IeParser;
import com.dorsadex.nlp.uima.annotator.ie.TagHandler;
import com.dorsadex.nlp.uima.docparser.IeTagAnnotator;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class XmlToRelationalDataModel {
    private static final Logger logger = LoggerFactory.getLogger(XmlToRelationalDataModel.class);

    private final Path inputDir;
    private final Path outputFile;
    private IeParser parser;
    /**
     * Zero or less means every file in inputDir is read.
     */
    private final int limit;

    public static void main(String[] args) throws Exception{
        String mlDataHome = System.getenv("ML_DATA_HOME");
        // The path is built by plain concatenation, so ML_DATA_HOME must end with a path
        // separator.
        Path inputDir = Paths.get(mlDataHome + "training-data/ie/acme/injected/train/");

        Path outputFile = Paths.get("/Users/jdoe/work/workspace/featurelab/test/acme/test-relational-data.csv");
        // The handler opens the file for appending and writes a header when it starts, so deleting
        // first leaves exactly one header at the top.
        Files.deleteIfExists(outputFile);

        XmlToRelationalDataModel xdm = new XmlToRelationalDataModel(inputDir, outputFile);
        xdm.process();
    }

    public XmlToRelationalDataModel(Path inputDir, Path outputFile) {
        this(inputDir, outputFile, -1);
    }

    public XmlToRelationalDataModel(Path inputDir, Path outputFile, int limit) {
        this.inputDir = inputDir;
        this.outputFile = outputFile;
        this.limit = limit;
    }

    public void process() throws IOException {

        // Closing the handler closes the CSV printer, which flushes the buffered writer; this runs
        // even when parsing throws.
        try (RelationalDataHandler handler = new RelationalDataHandler(outputFile)) {
            parser = IeParser.newIdentityInstance().addHandler(handler);

            // Files.list gives no fixed order, so with a limit of N the first N files in listing
            // order are taken; the stream is closed to release the directory handle.
            try (Stream<Path> files = limit > 0 ? Files.list(inputDir).limit(limit) : Files.list(inputDir)) {
                files.forEach(this::parseFile);
            }
        } catch (Exception e) {
            // Failures in opening the output or listing the directory are logged and not rethrown,
            // so callers get no exception.
            logger.error("Error processing files", e);
        }
    }

    /**
     * Errors are caught per file, so one unreadable or malformed file is logged and the next one
     * is still parsed.
     */
    private void parseFile(Path path) {
        try {
            // All whitespace runs, including non-breaking spaces, collapse to one space. Then
            // spaces or &nbsp; right after "<tr><td>" or right before "</td></tr>" are dropped,
            // e.g. "<tr><td>&nbsp; 12</td></tr>" becomes "<tr><td>12</td></tr>".
            String pageText = new String(Files.readAllBytes(path), StandardCharsets.UTF_8)
                    .replaceAll("(?s)[\u00A0\\s]+", " ")
                    .replaceAll("(?s)<tr><td>([\u00A0\\s]|(&nbsp;))+", "<tr><td>")
                    .replaceAll("(?s)([\u00A0\\s]|(&nbsp;))+</td></tr>", "</td></tr>")
                    .trim();
            parser.parse(pageText);
        } catch (Exception e) {
            logger.error("Eror parse file", e);
        }
    }

    /**
     * Tracks the current position in the tag tree through counters that endTag advances and
     * startTag reads, and writes one CSV record per text chunk received.
     */
    public static class RelationalDataHandler extends TagHandler implements AutoCloseable {
        public static final Pattern TOKENIZER = Pattern.compile("\\s+");
        private static String TAG_DOCUMENT = "document";
        private static String TAG_PAGE = "page";
        private static String TAG_TABLE = "table";
        private static String TAG_ROW = "tr";
        private static String TAG_CELL = "td";
        private static String TAG_LINE = "line";

        private static String ATTRIBUTE_BOTTOM_PX = "b";
        private static String ATTRIBUTE_RIGHT_PX = "r";
        private static String ATTRIBUTE_TOP_PX = "t";
        private static String ATTRIBUTE_LEFT_PX = "l";
        private static String ATTRIBUTE_BASELINE = "baseline";
        private static String COLSPAN = "colspan";
        private static String ROWSPAN = "rowspan";

        /**
         * Receives every record; it prints the header once, at construction.
         */
        private final CSVPrinter printer;

        /**
         * All counters are 1-based and advance only when the matching closing tag is seen.
         */
        private int documentId = 1;
        private int pageNumber = 1;
        private int tableNumber = 1;
        private int rowNumber = 1;
        private int columnNumber = 1;
        private int lineNumber = 1;

        /**
         * These stay null until the first line tag, and each later record repeats the box of the
         * most recent line tag.
         */
        private Integer lineLeft;
        private Integer lineRight;
        private Integer lineTop;
        private Integer lineBottom;
        private Integer baseLine;

        /**
         * Holds the name of the open extraction tag, or "O" when none is open.
         */
        private String label = "O";
        private boolean insideTable = false;

        /**
         * Never changed here, so each non-blank text chunk becomes one token and TOKENIZER is not
         * reached.
         */
        private boolean useWholeCell = true;


        public RelationalDataHandler(Path outputFile) throws IOException {
            Writer writer = Files.newBufferedWriter(outputFile,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, //Creates a new file if it does not exist.
                    StandardOpenOption.APPEND); //Appends the new data to the end of the file.
            String[] headers = {"document_id", "page_number", "table_number", "row_number", "column_number", "line_number", "line_left", "line_right", "line_top", "line_bottom", "base_line", "token", "label"};
            // The column order here must match the argument order in hasExtraSpaces.
            printer = new CSVPrinter(writer, CSVFormat.RFC4180.withHeader(headers));
        }

        @Override
        public void close() throws Exception {
            printer.close();
        }

        @Override
        protected void startTag(Tag tag){
            super.startTag(tag);
            // Checked first, so a tag recognised as an extraction tag never counts as a table or
            // line tag on opening.
            if (IeTagAnnotator.isExtractionTag(tag)) {
                label = tag.getName();
            } else if (isTableTag(tag)) {
                insideTable = true;
            } else if (isLineTag(tag)) {
                // A missing or blank attribute gives -1; a value that is not an integer throws
                // NumberFormatException.
                lineLeft = getIntAttribute(tag, ATTRIBUTE_LEFT_PX, -1);
                lineRight = getIntAttribute(tag, ATTRIBUTE_RIGHT_PX, -1);
                lineTop = getIntAttribute(tag, ATTRIBUTE_TOP_PX, -1);
                lineBottom = getIntAttribute(tag, ATTRIBUTE_BOTTOM_PX, -1);
                baseLine = getIntAttribute(tag, ATTRIBUTE_BASELINE, -1);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            // Text inside the tags listed in the inherited IGNORE_TAGS set is skipped.
            if (IGNORE_TAGS.contains(curTagName)) {
                return;
            }
            String str = new String(ch, start, length);
            if (useWholeCell) {
               // Whitespace-only chunks, such as those between tags, produce no record.
               if (StringUtils.isNoneBlank(str)) {
                   hasExtraSpaces(str);
               }
            } else {
                TOKENIZER.splitAsStream(str).forEach(this::hasExtraSpaces);
            }
        }

        private void hasExtraSpaces(String token) {
            try {
                // Outside a table the table, row and column fields are written as -1, while the
                // line number and box are still written.
                printer.printRecord(
                        documentId,
                        pageNumber,
                        insideTable ? tableNumber : -1,
                        insideTable ? rowNumber : -1,
                        insideTable ? columnNumber : -1,
                        lineNumber,
                        lineLeft,
                        lineRight,
                        lineTop,
                        lineBottom,
                        baseLine,
                        token,
                        label);
            } catch (IOException e) {
                // A failed write is logged and only that record is lost.
                logger.error("Error writing record", e);
            }
        }

        @Override
        protected void endTag(Tag tag) {
            super.endTag(tag);
            // Closing a document restarts page numbering but not table numbering, which only a
            // page end resets.
            if (TAG_DOCUMENT.equalsIgnoreCase(tag.getName())) {
                documentId++;
                pageNumber = 1;
            } else if (TAG_PAGE.equalsIgnoreCase(tag.getName())) {
                pageNumber++;
                tableNumber = 1;
            } else if (isTableTag(tag)) {
                // Row and column numbering restart for the next table, e.g. after a first table
                // with 3 rows the counters read table 2, row 1, column 1.
                tableNumber++;
                rowNumber = 1;
                columnNumber = 1;
                insideTable = false;
            } else if (TAG_ROW.equalsIgnoreCase(tag.getName())) {
                rowNumber++;
                columnNumber = 1;
            } else if (TAG_CELL.equalsIgnoreCase(tag.getName())) {
                // Line numbers restart at each cell end only, so lines outside tables keep
                // counting across pages and documents.
                columnNumber++;
                lineNumber = 1;
            } else if (isLineTag(tag)) {
                lineNumber++;
            } else if (IeTagAnnotator.isExtractionTag(tag)) {
                // Checked last, so an extraction tag whose name matches a structural tag name is
                // handled as that structural tag and the label stays.
                label = "O";
            }
        }

        private static boolean mergeDuplicateTag(Tag tag) {
            return TAG_DOCUMENT.equalsIgnoreCase(tag.getName());
        }

        private static boolean isPageTag(Tag tag) {
            return TAG_PAGE.equalsIgnoreCase(tag.getName());
        }

        private static boolean isTableTag(Tag tag) {
            return TAG_TABLE.equalsIgnoreCase(tag.getName());
        }

        private static boolean isRowTag(Tag tag) {
            return TAG_ROW.equalsIgnoreCase(tag.getName());
        }

        private static boolean isCellTag(Tag tag) {
            return TAG_CELL.equalsIgnoreCase(tag.getName());
        }

        private static boolean isLineTag(Tag tag) {
            return TAG_LINE.equalsIgnoreCase(tag.getName());
        }

        private int getIntAttribute(Tag tag, String name, int defaultValue) {
            Integer value = getIntegerAttribute(tag, name);
            // Returns -1 whenever the attribute is absent or blank.
            return value == null ? -1 : value;
        }

        private static Integer getIntegerAttribute(Tag tag, String name) {
            String attrValue = tag.getAttribute(name);
            // Integer.valueOf throws NumberFormatException for text such as "12.5", and that
            // exception propagates out of startTag.
            return StringUtils.isBlank(attrValue) ? null : Integer.valueOf(attrValue);
        }

    }
}
