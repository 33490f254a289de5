/*
 * Fluent builder that collects reader, gold-annotation, filter and preprocessor settings and then
 * assembles a DocumentParserImpl in build. Each setter records one choice and returns this, so in
 * a call chain the later call wins. The constructor starts from an IE setup: an IeDocumentReader
 * with a tag-based gold annotator. The create* methods swap in a reader and a gold strategy for
 * CSV classification or for JSON attribute maps. build turns the chosen gold type into a concrete
 * GoldAnnotator and pushes delimiter, column, lower-case and attribute settings into the reader
 * when the reader is one of the CSV or JSON kinds.
 */
package com.dorsadex.nlp.uima.docparser;

import com.google.common.collect.Lists;
import com.dorsadex.nlp.uima.annotator.BaseXmlGoldAnnotator;
import com.dorsadex.nlp.uima.annotator.TagAnnotationToChunkGoldAnnotator;
import com.dorsadex.nlp.uima.annotator.ie.IeWhitespaceFilter;
import com.dorsadex.nlp.uima.annotator.ie.OcrVariantsRemover;
import com.dorsadex.nlp.uima.api.component.PreProcessorDescription;
import com.dorsadex.nlp.uima.api.preprocessor.IParameterizedPreprocessor;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.xerces.xni.parser.XMLDocumentFilter;
import org.springframework.util.CollectionUtils;

public class DocumentParserConfiguration {

    /**
     * Handed to the parser by reference in build, so later changes to this list also reach a
     * parser that has already been built.
     */
    private List<PreProcessorDescription> preprocessors = new ArrayList<>();
    private DocumentReader documentReader;
    private GoldAnnotator goldAnnotator;
    private boolean lowerCase;
    /**
     * TAG_BASED is the one type that build leaves alone, so the annotator set by annotateIeGolds,
     * annotateLegacyIeGolds or annotateGoldsWith survives only while this stays TAG_BASED.
     */
    private GoldAnnotatorType goldAnnotatorType = GoldAnnotatorType.TAG_BASED;
    private boolean skipTagAnnotation;
    /**
     * Defaults are applied only in build: indices only to a CSV reader, and the delimiter to CSV
     * and JSON readers.
     */
    private int[] indices = {0};
    private String delimiter = " . ";
    /**
     * Used only by the CSV_INDEX_BASED gold annotator; stays at 1 unless
     * annotateGoldsFromColumn(int) is called.
     */
    private int goldColumnIndex = 1;
    private String goldColumn = "goldColumn";
    private String configurationPath;
    /**
     * Starts with two filters; the list is final, so resetXmlFilters and addXmlFilter change it in
     * place, and build passes this same list to the parser.
     */
    private final List<Class<? extends XMLDocumentFilter>> filterClasses =
            Lists.newArrayList(OcrVariantsRemover.class, IeWhitespaceFilter.class);

    /**
     * Attribute name to CSV column index, given to a CsvDocumentReader in build; adding a name
     * twice keeps only the last index.
     */
    private final Map<String, Integer> csvAttributes = new HashMap<>();
    /**
     * Required to be non-empty in build for JSON attribute-map readers other than the left-right
     * one.
     */
    private Set<String> attributeColumns = new LinkedHashSet<>();

    private enum GoldAnnotatorType {
        CSV_INDEX_BASED, JSON_MAP_BASED, JSON_MATCHING_BASED, TAG_BASED,
    }

    public DocumentParserConfiguration() {
        // Gives every new configuration an IE reader and an IE tag gold annotator until a later
        // call replaces them.
        createIeConfiguration();
    }

    public DocumentParserConfiguration createClassificationConfiguration() {
        // The IE gold annotator set by the constructor stays in the field, but build replaces it
        // because the type becomes CSV_INDEX_BASED.
        return readCsvDocument().annotateClassificationGolds();
    }

    public DocumentParserConfiguration createJsonAttributeMapConfigurationBasedOnGoldAttr(Set<String> attributeColumns,
                                                                                          String goldColumn) {
        // Tag parsing is turned off, and golds come from the named JSON column through
        // JSON_MAP_BASED.
        return readJsonAttributeMapDocument()
                .readAttributes(attributeColumns)
                .skipTagAnnotation()
                .annotateGoldsFromColumn(goldColumn);
    }

    public DocumentParserConfiguration createJsonAttributeMapConfigurationBasedOnTargetAttr(Set<String> attributeColumns,
                                                                                          String goldColumn) {
        // Same chain as the gold-attribute variant, differing only in the reader type it installs.
        return readJsonAttributeMapBasedOnTargetAttributesDocument()
                .readAttributes(attributeColumns)
                .skipTagAnnotation()
                .annotateGoldsFromColumn(goldColumn);
    }

    public DocumentParserConfiguration createJsonLeftRightAttributeMapConfiguration() {
        // Needs no attribute columns: build sends this reader through its own branch, ahead of the
        // column check.
        return readJsonLeftRightAttributeMapDocument().skipTagAnnotation().useJsonMatchingBased();
    }

    private DocumentParserConfiguration useJsonMatchingBased() {
        goldAnnotatorType = GoldAnnotatorType.JSON_MATCHING_BASED;
        return this;
    }

    public DocumentParserConfiguration readJsonLeftRightAttributeMapDocument() {
        documentReader = new JsonLeftRightAttributeMapDocumentReader();
        return this;
    }

    public DocumentParserConfiguration createIeConfiguration() {
        return readIeDocument().annotateIeGolds();
    }

    public DocumentParserConfiguration readIeDocument() {
        documentReader = new IeDocumentReader();
        return this;
    }

    public DocumentParserConfiguration readCsvDocument() {
        documentReader = new CsvDocumentReader();
        return this;
    }

    public DocumentParserConfiguration readJsonAttributeMapDocument() {
        documentReader = new JsonAttributeMapDocumentReader();
        return this;
    }

    public DocumentParserConfiguration readJsonAttributeMapBasedOnTargetAttributesDocument() {
        documentReader = new JsonAttributeMapBasedOnTargetAttributesDocumentReader();
        return this;
    }

    /**
     * build reconfigures only the CSV and JSON reader types it knows; any other reader is passed
     * to the parser as given.
     */
    public DocumentParserConfiguration readDocumentWith(DocumentReader documentReader) {
        this.documentReader = documentReader;
        return this;
    }

    public DocumentParserConfiguration readDocumentFromColumns(int[] indices) {
        this.indices = indices;
        return this;
    }

    public DocumentParserConfiguration readDocumentFromColumns(int[] indices, String delimiter) {
        this.indices = indices;
        this.delimiter = delimiter;
        return this;
    }

    /**
     * Sets the annotator but not goldAnnotatorType, so it takes effect only while the type is
     * still TAG_BASED.
     */
    public DocumentParserConfiguration annotateIeGolds() {
        this.goldAnnotator = new GoldAnnotator() {
            @Override
            public AnalysisEngineDescription getGoldAnnotator(Set<String> goldTags) throws ResourceInitializationException {
                return BaseXmlGoldAnnotator.builder(TagAnnotationToChunkGoldAnnotator.class)
                        .useDefaultIeChunks()
                        .setSupportedTags(goldTags)
                        .create();
            }
        };
        return this;
    }

    public DocumentParserConfiguration annotateLegacyIeGolds() {
        this.goldAnnotator = new GoldAnnotator() {
            @Override
            public AnalysisEngineDescription getGoldAnnotator(Set<String> goldTags) throws ResourceInitializationException {
                return BaseXmlGoldAnnotator.builder(TagAnnotationToChunkGoldAnnotator.class)
                        .useLegacyParsing()
                        .setSupportedTags(goldTags)
                        .create();
            }
        };
        return this;
    }

    public DocumentParserConfiguration annotateClassificationGolds() {
        this.goldAnnotatorType = GoldAnnotatorType.CSV_INDEX_BASED;
        return this;
    }

    /**
     * A custom annotator is replaced in build unless the type is TAG_BASED, for example after
     * annotateClassificationGolds it is discarded.
     */
    public DocumentParserConfiguration annotateGoldsWith(GoldAnnotator goldAnnotator) {
        this.goldAnnotator = goldAnnotator;
        return this;
    }

    /**
     * The int overload selects CSV column golds, the String overload below selects JSON map golds;
     * whichever is called last sets the type.
     */
    public DocumentParserConfiguration annotateGoldsFromColumn(int goldColumnIndex) {
        this.goldAnnotatorType = GoldAnnotatorType.CSV_INDEX_BASED;
        this.goldColumnIndex = goldColumnIndex;
        return this;
    }

    public DocumentParserConfiguration readAttributes(Set<String> attributeColumns) {
        // Keeps the caller's set object itself instead of copying it.
        this.attributeColumns = attributeColumns;
        return this;
    }

    public DocumentParserConfiguration annotateGoldsFromColumn(String goldColumn) {
        this.goldAnnotatorType = GoldAnnotatorType.JSON_MAP_BASED;
        this.goldColumn = goldColumn;
        return this;
    }

    public DocumentParserConfiguration useLowerCase() {
        this.lowerCase = true;
        return this;
    }

    public DocumentParserConfiguration setPreprocessors(List<PreProcessorDescription> preprocessors) {
        this.preprocessors = preprocessors;
        return this;
    }

    public DocumentParserConfiguration addPreprocessor(Class<? extends IParameterizedPreprocessor> preprocessorClass,
                                                       Map<String, String> parameters) {
        // Appends to the current list, which after setPreprocessors is the caller's list.
        this.preprocessors.add(new PreProcessorDescription((Class) preprocessorClass, parameters));
        return this;
    }

    public DocumentParserConfiguration addPreprocessor(Class<? extends IPreprocessor> preprocessorClass) {
        this.preprocessors.add(new PreProcessorDescription((Class) preprocessorClass));
        return this;
    }

    public DocumentParserConfiguration skipTagAnnotation() {
        this.skipTagAnnotation = true;
        return this;
    }

    public DocumentParserConfiguration resetXmlFilters() {
        // Removes the default filters as well, so the parser runs only the filters added after
        // this call.
        this.filterClasses.clear();
        return this;
    }

    public DocumentParserConfiguration addCsvDocumentAttribute(String attributeName ,int columnIndex) {
        csvAttributes.put(attributeName, columnIndex);
        return this;
    }

    public DocumentParserConfiguration addXmlFilter(Class<? extends XMLDocumentFilter> filterClass) {
        filterClasses.add(filterClass);
        return this;
    }

    public DocumentParser build() {
        // Turns the gold type into an annotator; for TAG_BASED no case matches and the existing
        // goldAnnotator is kept.
        switch (goldAnnotatorType) {
            case CSV_INDEX_BASED:
                this.goldAnnotator = new GoldAnnotator() {
                    @Override
                    public AnalysisEngineDescription getGoldAnnotator(Set<String> tags) throws ResourceInitializationException {
                        // The class value is null for a null or empty tag set, otherwise the first
                        // element from the set's iterator; for tags {"spam"} it is "spam".
                        String classValue = CollectionUtils.isEmpty(tags) ? null : tags.iterator().next();
                        return ClassificationGoldAnnotator.getDescription(goldColumnIndex, lowerCase, classValue);
                    }
                };
                break;
            case JSON_MAP_BASED:
                this.goldAnnotator = new GoldAnnotator() {
                    @Override
                    public AnalysisEngineDescription getGoldAnnotator(Set<String> tags) throws ResourceInitializationException {
                        return JsonAttributeMapGoldAnnotator.getDescription(goldColumn, lowerCase);
                    }
                };
                break;
            case JSON_MATCHING_BASED:
                this.goldAnnotator = new GoldAnnotator() {
                    @Override
                    public AnalysisEngineDescription getGoldAnnotator(Set<String> tags) throws ResourceInitializationException {
                        return JsonMatchingAttributeGoldAnnotator.getDescription(lowerCase);
                    }
                };
                break;
        }

        // CSV readers receive the text column indices, the delimiter and the attribute columns;
        // with the defaults the text comes from column 0 joined by " . ".
        if (documentReader instanceof CsvDocumentReader) {

            CsvDocumentReader reader = (CsvDocumentReader) documentReader;

            documentReader = reader.readTextFromColumns(indices).useDelimiter(delimiter);
            if (lowerCase) {
                documentReader = reader.useLowerCase();
            }

            ((CsvDocumentReader) documentReader).setAttributeColumns(csvAttributes);

        }

        // Tested before the general JSON branch; because of the else-if, a left-right reader never
        // reaches the attribute-column check.
        if (documentReader instanceof JsonLeftRightAttributeMapDocumentReader) {

            BaseJsonAttributeMapDocumentReader reader = (BaseJsonAttributeMapDocumentReader) documentReader;

            documentReader = reader.useDelimiter(delimiter);
            if (lowerCase) {
                documentReader = reader.useLowerCase();
            }

        } else if (documentReader instanceof BaseJsonAttributeMapDocumentReader) {

            BaseJsonAttributeMapDocumentReader reader = (BaseJsonAttributeMapDocumentReader) documentReader;

            // Both null and empty sets are rejected, so a general JSON map reader cannot be built
            // without gold attribute columns.
            if (CollectionUtils.isEmpty(attributeColumns)) {
                throw new IllegalArgumentException("Gold attribute columns are required");
            }

            reader.setAttributeColumns(attributeColumns)
                    .setGoldColumn(goldColumn)
                    .useDelimiter(delimiter);

            if (lowerCase) {
                reader.useLowerCase();
            }

            documentReader = reader;
        }

        // The parser receives the final reader and annotator; tag parsing stays on unless
        // skipTagAnnotation was called.
        DocumentParserImpl parser = new DocumentParserImpl();
        parser.setDocumentReader(documentReader);
        parser.setGoldAnnotator(goldAnnotator);
        parser.setPreprocessorNames(preprocessors);
        parser.setXmlFilters(filterClasses);
        if (skipTagAnnotation) {
            parser.skipTagAnnotationParsing();
        }

        return parser;
    }


    /**
     * Stores the path only; build does not read it.
     */
    public DocumentParserConfiguration setConfigurationPath(String configurationPath) {
        this.configurationPath = configurationPath;
        return this;
    }

    public DocumentParserConfiguration useDelimiter(String delimiter) {
        this.delimiter = delimiter;
        return this;
    }
}
