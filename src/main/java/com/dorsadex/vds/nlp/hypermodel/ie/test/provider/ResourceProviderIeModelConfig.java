/*
 * Sets up the information-extraction model: a field tree with four single-valued children, plus
 * factory methods published under @Named keys. The per-field methods turn
 * context.getField().getCode() into a CodeType and choose components for that field. The client
 * and vendor name fields get both a dictionary annotator and the begin/middle/end entity features,
 * while invoice number and amount get only keyword and position features. The post-processor,
 * classifier, other parameters and pipeline flags don't depend on the field.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.test.provider;

import com.google.common.collect.Lists;
import com.dorsadex.nlp.automl.chunking.AutoMLExpandableBiesoChunking;
import com.dorsadex.nlp.uima.fe.token.IsBeginOfNamedEntityFE;
import com.dorsadex.nlp.uima.fe.token.IsEndOfNamedEntityFE;
import com.dorsadex.nlp.uima.fe.token.IsMiddleOfNamedEntityFE;
import com.dorsadex.vds.nlp.hypermodel.ie.presentation.fe.EmptyFeatureExtractor;
import com.dorsadex.vds.nlp.hypermodel.ie.test.provider.fe.PrecedingContainsKeywordsFE;
import com.dorsadex.vds.nlp.hypermodel.ie.test.provider.processing.AmountPostProcessor;
import com.dorsadex.vds.nlp.model.configuration.DefaultConfigurationContext;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoParameters;
import com.dorsadex.vds.nlp.uima.annotator.OcrTextBlockAnnotator;
import com.dorsadex.vds.nlp.uima.fe.cell.row.CellIsLastRowFE;
import com.dorsadex.vds.nlp.uima.fe.sentence.position.CellSameLineKeywordsFE;
import com.dorsadex.vds.nlp.uima.fe.sentence.position.PositionInCoveringFE;
import com.dorsadex.vds.sdk.api.hpo.Dimensions;
import com.dorsadex.vds.sdk.api.hpo.ParameterSpace;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.Page;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearClassifier;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.AhoCorasickDictionaryNerAnnotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.SplitterTokenAnnotator;
import com.dorsadex.vds.sdk.nlp.component.dictionary.CsvDictionaryKeywordProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@ModelConfiguration
public class ResourceProviderIeModelConfig {

    /**
     * Maps each child field code to its string. DEFAULT, with an empty value, is the fallback for
     * any code that isn't known.
     */
    public enum CodeType {
        CODE_CLIENT_NAME("client_name"),
        CODE_VENDOR_NAME("vendor_name"),
        CODE_INVOICE_NUMBER("invoice_number"),
        CODE_INVOICE_AMOUNT("invoice_amount"),
        DEFAULT("");
        private String value;

        private CodeType(String value) {
            this.value = value;
        }

        /**
         * Scans values() in declaration order and returns the first match. Any other string, and
         * also null, returns DEFAULT because value.equals(null) is false.
         */
        public static CodeType getCodeType(String value) {
            for (CodeType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return DEFAULT;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The child codes come from CodeType values, so getCodeType in the factory methods recognises
     * exactly these four children. multiValue(false) limits each child field to a single value.
     */
    public static List<FieldInfo> getFields() {
        return Arrays.asList(
                new FieldInfo.Builder("ie")
                        .type(FieldType.INFO_EXTRACTION)
                        .child(
                                new FieldInfo.Builder(CodeType.CODE_CLIENT_NAME.getValue())
                                        .type(FieldType.PERSON_NAME)
                                        .multiValue(false)
                                        .build())
                        .child(
                                new FieldInfo.Builder(CodeType.CODE_VENDOR_NAME.getValue())
                                        .type(FieldType.TEXT)
                                        .multiValue(false)
                                        .build())
                        .child(
                                new FieldInfo.Builder(CodeType.CODE_INVOICE_NUMBER.getValue())
                                        .type(FieldType.IDENTIFIER)
                                        .multiValue(false)
                                        .build())
                        .child(
                                new FieldInfo.Builder(CodeType.CODE_INVOICE_AMOUNT.getValue())
                                        .type(FieldType.NUMBER)
                                        .multiValue(false)
                                        .build())
                        .build()
        );
    }

    @Named("parameterSpace")
    public ParameterSpace configureHPO() {
        // annotators is required. featureExtractors and postProcessors are optional, and their
        // factory methods below build them.
        return new ParameterSpace.Builder()
                .add(Dimensions.required("annotators"))
                .add(Dimensions.optional("featureExtractors"))
                .add(Dimensions.optional("postProcessors"))
                .build();
    }

    @Named("annotators")
    public List<Annotator> annotators(IeConfigurationContext context) {
        // The tokenizer is added first and OcrTextBlockAnnotator second. Any dictionary annotator
        // comes after both of them.
        List<Annotator> annotators = new ArrayList<>();
        // tokenizing annotator
        annotators.add(new SplitterTokenAnnotator("([\\s#_\\-;'\ufffd\\[\\]\\*\ufffd\ufffd])", "[\\p{Sc}%]"));
        // initializing OCR page objects as text blocks
        annotators.add(new OcrTextBlockAnnotator());
        // Only client_name and vendor_name add a dictionary NER annotator, labelled with the enum
        // constant's name such as "CODE_CLIENT_NAME". The two other fields and DEFAULT get only
        // the two base annotators.
        CodeType codeType = CodeType.getCodeType(context.getField().getCode());
        if (CodeType.CODE_CLIENT_NAME == codeType) {
            annotators.add(new AhoCorasickDictionaryNerAnnotator(CodeType.CODE_CLIENT_NAME.name(), new CsvDictionaryKeywordProvider(context.getResource("/dictionaries/ClientNames.csv")).setCsvColumnsToCollect(0)));
        }
        if (CodeType.CODE_VENDOR_NAME == codeType) {
            // Vendor names come from a whole directory of CSV files through
            // CustomCsvMultiFilesDictionaryProvider. Client names are read from a single CSV file.
            annotators.add(new AhoCorasickDictionaryNerAnnotator(CodeType.CODE_VENDOR_NAME.name(), new CustomCsvMultiFilesDictionaryProvider(context.getResource("/dictionaries/vendor-name-dictionaries")).setCsvColumnsToCollect(0)));
        }
        return annotators;
    }

    @Named("featureExtractors")
    public List<FeatureExtractor<Element>> featureExtractors(IeConfigurationContext context) {
        List<FeatureExtractor<Element>> featuresExtractors = new ArrayList<>();
        CodeType codeType = CodeType.getCodeType(context.getField().getCode());
        // DEFAULT adds EmptyFeatureExtractor, so the returned list always has at least one
        // extractor. For example, an unknown code "date" maps to DEFAULT and yields only that
        // extractor.
        switch (codeType) {
            case CODE_INVOICE_NUMBER:
                // The invoice number gets one feature, built from column 0 of the invoice keyword
                // CSV.
                featuresExtractors.add(new PrecedingContainsKeywordsFE(new CsvDictionaryKeywordProvider(context.getResource("/ref-data/InvoiceKeywords.csv")).setCsvColumnsToCollect(0)));
                break;
            case CODE_INVOICE_AMOUNT:
                // The invoice amount combines three features: whether the cell is in the last row,
                // the keyword "total" on the same line, and position inside the covering Line.
                featuresExtractors.add(new CellIsLastRowFE());
                featuresExtractors.add(new CellSameLineKeywordsFE(Arrays.asList("total")));
                featuresExtractors.add(new PositionInCoveringFE(Line.class));
                break;
            case CODE_CLIENT_NAME:
            // Client and vendor names fall through to the same three entity-position features.
            // These are the two fields that annotators() gives a dictionary annotator.
            case CODE_VENDOR_NAME:
                featuresExtractors.add(new IsBeginOfNamedEntityFE());
                featuresExtractors.add(new IsMiddleOfNamedEntityFE());
                featuresExtractors.add(new IsEndOfNamedEntityFE());
                break;
            default:
                featuresExtractors.add(new EmptyFeatureExtractor());
                break;
        }
        return featuresExtractors;
    }

    @Named("postProcessors")
    public List<Processor> getPostProcessors(IeConfigurationContext context) {
        // Every field gets the same AmountPostProcessor, whatever its code. It is built from
        // column 0 of the currency CSV.
        return Lists.newArrayList(
                new AmountPostProcessor(
                        new CsvDictionaryKeywordProvider(context.getResource("/ref-data/Currency.csv"))
                                .setCsvColumnsToCollect(0))
        );
    }

    @Named("otherParameters")
    public HpoParameters otherParameters() {
        // Page and Token are passed as Class objects, not instances. Pages without gold
        // annotations are kept in, since skipPagesWithoutGolds is false.
        return new HpoParameters.Builder()
                .parameter("searchTClass", Page.class)
                .parameter("focusTClass", Token.class)
                .parameter("skipPagesWithoutGolds", Boolean.FALSE)
                .parameter("chunkingClass", AutoMLExpandableBiesoChunking.class)
                .build();
    }

    @Named("mlConfig")
    public Classifier mlConfig(DefaultConfigurationContext configurationContext) {
        // One liblinear classifier with the L2-regularised L2-loss SVC solver is shared by every
        // field, and quietMode is set.
        return new LiblinearClassifier.Builder()
                .solver(LiblinearClassifier.Solver.L2R_L2LOSS_SVC)
                .quietMode()
                .build();
    }

    @Named("pipelineConfiguration")
    public PipelineConfiguration pipelineConfiguration() {
        // These flags are the same for every field: evaluation is not value-based, matching
        // ignores case, prefix and suffix punctuation characters are included, and scores are
        // normalised.
        return new PipelineConfiguration.Builder()
                .parameter("valueBasedEvaluation", false)
                .parameter("caseSensitive", false)
                .parameter("puncCharPrefixSuffixIncluded", true)
                .parameter("normalizeScore", true)
                .build();
    }
}
