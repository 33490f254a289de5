/*
 * Static shortcuts that build common parsers from DocumentParserConfiguration chains. The JSON
 * attribute-map factories come in pairs: one sets a delimiter before the create call, and one
 * keeps the default. Each call returns a fresh parser with its own configuration.
 */
package com.dorsadex.nlp.uima.docparser;

import com.dorsadex.nlp.uima.annotator.ie.IeWhitespaceFilter;

import java.util.Set;

public class DocumentParsers {

    public static final String EMPTY_GOLD_CLASS = "_EMPTY_";

    public static DocumentParser getJsonAttributeMapDocumentParser(Set<String> attributeColumns,
                                                                   String goldColumn, String delimiter) {

        // useDelimiter comes before the create call, which leaves the delimiter untouched, so
        // build still passes it to the reader.
        return new DocumentParserConfiguration()
                .useDelimiter(delimiter)
                .createJsonAttributeMapConfigurationBasedOnGoldAttr(attributeColumns, goldColumn)
                .build();
    }

    public static DocumentParser getJsonAttributeMapDocumentParser(Set<String> attributeColumns, String goldColumn) {

        return new DocumentParserConfiguration()
                .createJsonAttributeMapConfigurationBasedOnGoldAttr(attributeColumns, goldColumn)
                .build();
    }

    public static DocumentParser getJsonLeftRightAttributeDocumentParser() {

        return new DocumentParserConfiguration()
                .createJsonLeftRightAttributeMapConfiguration()
                .build();
    }

    public static DocumentParser getJsonAttributeMapBasedOnTargetAttrDocumentParser(Set<String> attributeColumns,
                                                                                    String goldColumn,
                                                                                    String delimiter) {
        return new DocumentParserConfiguration()
                .useDelimiter(delimiter)
                .createJsonAttributeMapConfigurationBasedOnTargetAttr(attributeColumns, goldColumn)
                .build();
    }

    public static DocumentParser getJsonAttributeMapBasedOnTargetAttrDocumentParser(Set<String> attributeColumns,
                                                                                    String goldColumn) {
        return new DocumentParserConfiguration()
                .createJsonAttributeMapConfigurationBasedOnTargetAttr(attributeColumns, goldColumn)
                .build();
    }

    /**
     * Reads CSV documents and takes the gold class from column 1 by default.
     */
    public static DocumentParser getClassificationParser() {
        return new DocumentParserConfiguration()
                .createClassificationConfiguration()
                .build();
    }

    public static DocumentParser getIeParser() {
        // The constructor already set the IE reader; this chain switches to legacy gold parsing
        // and cuts the filters from two to IeWhitespaceFilter alone.
        return new DocumentParserConfiguration()
                .annotateLegacyIeGolds()
                .resetXmlFilters()
                .addXmlFilter(IeWhitespaceFilter.class)
                .build();
    }
}
