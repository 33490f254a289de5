/*
 * Wires the components of the presentation extraction model, each exposed as a @Named bean:
 * document parser, preprocessors, search parameters, pipeline flags, a liblinear classifier,
 * tokenizing annotators, per-field feature extractors and post-processors. Only featureExtractors
 * varies by field: it maps the field's code through CodeType and switches on the result, falling
 * back to an empty extractor. The static getFields builds the field schema from the same CodeType
 * values, so each schema field stays linked to its feature switch arm through the enum.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.presentation;

import com.google.common.collect.Lists;
import com.dorsadex.nlp.automl.chunking.AutoMLExpandableBiesoChunking;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.fe.context.Context;
import com.dorsadex.nlp.uima.fe.context.ContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.operation.Operations;
import com.dorsadex.nlp.uima.preprocessor.MetaManualTagRemovingPreprocessor;
import com.dorsadex.nlp.uima.preprocessor.SpaceRemovingPreprocessor;
import com.dorsadex.nlp.uima.preprocessor.TextPartsPreprocessor;
import com.dorsadex.vds.nlp.fe.TrimmedCoveredTextFE;
import com.dorsadex.vds.nlp.hypermodel.ie.presentation.fe.EmptyFeatureExtractor;
import com.dorsadex.vds.nlp.hypermodel.ie.presentation.processing.PresentationPostProcessor;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoParameters;
import com.dorsadex.vds.nlp.uima.annotator.OcrTextBlockAnnotator;
import com.dorsadex.vds.nlp.uima.fe.CellPositionInTableFE;
import com.dorsadex.vds.nlp.uima.fe.cell.row.CellIsLastRowFE;
import com.dorsadex.vds.nlp.uima.fe.sentence.position.CellSameLineKeywordsFE;
import com.dorsadex.vds.nlp.uima.fe.sentence.position.IsNumberIncludedFE;
import com.dorsadex.vds.nlp.uima.fe.sentence.position.PositionInCoveringFE;
import com.dorsadex.vds.nlp.uima.fe.sentence.position.TopRightAbsolutePositionFE;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.Page;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearClassifier;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.SplitterTokenAnnotator;
import com.dorsadex.vds.sdk.nlp.component.fe.SimilarityToKeywordsFE;
import com.dorsadex.vds.sdk.nlp.component.processing.DataValueNormalizationProcessor;
import com.dorsadex.vds.sdk.nlp.component.processing.grouping.RowBasedGroupingProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.SimilarityUtilities;

@ModelConfiguration
public class PresentationIeHypermodelConfiguration {

    /**
     * Maps field code strings to the cases of the feature switch; each constant except DEFAULT has
     * a value that matches a child code in getFields, and DEFAULT catches every code not listed.
     */
    public enum CodeType {
        CODE_CLIENT_NAME("client_name"),
        CODE_CLIENT_ADDRESS("client_address"),
        CODE_CLIENT_EMAIL("client_email"),
        CODE_INVOICE_NUMBER("invoice_number"),
        CODE_INVOICE_DATE("invoice_date"),
        CODE_INVOICE_CURRENCY("invoice_currency"),
        CODE_INVOICE_AMOUNT("invoice_amount"),
        CODE_INVOICE_TAXES("invoice_taxes"),
        CODE_INVOICE_TAXES_AMOUNT("invoice_taxes_amount"),
        CODE_VENDOR_NAME("vendor_name"),
        CODE_VENDOR_PHONE("vendor_phone"),
        CODE_VENDOR_EMAIL("vendor_email"),
        CODE_VENDOR_ADDRESS("vendor_address"),
        CODE_ORDER_SERVICE("order_service"),
        CODE_ORDER_DESCRIPTION("order_description"),
        CODE_ORDER_TOTAL("order_total"),
        DEFAULT("");

        CodeType(String value) {
            this.value = value;
        }

        /**
         * The code string compared by getCodeType; being private, it is assigned only in the
         * constructor within this enum.
         */
        private String value;

        public String getValue() {
            return value;
        }

        /**
         * Scans all constants in turn with case-sensitive equals on the stored value. For example,
         * "invoice_date" returns CODE_INVOICE_DATE, while "Invoice_Date" or a null code matches
         * nothing (equals against null is false) and returns DEFAULT.
         */
        public static CodeType getCodeType(String value) {
            for (CodeType codeType : CodeType.values()) {
                if (codeType.value.equals(value)) {
                    return codeType;
                }
            }

            return DEFAULT;
        }
    }

    /**
     * Returns the shared IE document parser from AutoMLDocumentParsers instead of configuring a
     * separate one.
     */
    @Named("autoMLDocumentParser")
    public AutoMLDocumentParser documentParser() {
        return AutoMLDocumentParsers.getIeDocumentParser();
    }

    /**
     * Builds a new list on each call, kept in insertion order: text parts, then space removal,
     * then manual meta-tag removal.
     */
    @Named("preprocessors")
    public List<IPreprocessor> preProcessors() {
        final List<IPreprocessor> preprocessors = new ArrayList<>();
        preprocessors.add(new TextPartsPreprocessor());
        preprocessors.add(new SpaceRemovingPreprocessor());
        preprocessors.add(new MetaManualTagRemovingPreprocessor());

        return preprocessors;
    }

    /**
     * Sets Page as the search class and Token as the focus class, turns on skipPagesWithoutGolds,
     * and picks expandable BIESO chunking to group token labels.
     */
    @Named("otherParameters")
    public HpoParameters otherParameters() {
        return new HpoParameters.Builder()
                .parameter("searchTClass", Page.class)
                .parameter("focusTClass", Token.class)
                .parameter("skipPagesWithoutGolds", true)
                .parameter("chunkingClass", AutoMLExpandableBiesoChunking.class)
                .build();
    }

    /**
     * Evaluation flags: normalized scores, evaluation that is not value-based and not
     * case-sensitive, punctuation prefixes and suffixes included, tokenizers enabled, and full
     * evaluation over 5 folds.
     */
    @Named("pipelineConfiguration")
    public PipelineConfiguration pipelineConfiguration() {
        return new PipelineConfiguration.Builder()
                .parameter("normalizeScore", true)
                .parameter("valueBasedEvaluation", false)
                .parameter("caseSensitive", false)
                .parameter("puncCharPrefixSuffixIncluded", true)
                .parameter("fullEvalNumFolds", 5)
                .parameter("useTokenizers", true)
                .build();
    }

    /**
     * A liblinear linear SVM with L2 regularization and L2 loss, with solver output silenced by
     * quietMode.
     */
    @Named("mlConfig")
    public Classifier mlConfig() {
        return new LiblinearClassifier.Builder()
                .solver(LiblinearClassifier.Solver.L2R_L2LOSS_SVC)
                .quietMode()
                .build();
    }

    /**
     * Returns the same two annotators for every field; in list order, the splitting tokenizer
     * comes before the OCR text-block annotator.
     */
    @Named("annotators")
    public List<Annotator> annotators(IeConfigurationContext field) {

        List<Annotator> annotators = new ArrayList<>();

        // The first pattern lists split characters that include whitespace, '#', '_', '-', ';',
        // the apostrophe, square brackets and '*'; the second is a class that matches any Unicode
        // currency symbol or '%'.
        annotators.add(new SplitterTokenAnnotator("([\\s#_\\-;'\ufffd\\[\\]\\*\ufffd\ufffd])", "[\\p{Sc}%]"));
        annotators.add(new OcrTextBlockAnnotator());
        return annotators;
    }

    /**
     * Chooses extractors from the field code only, not the field type; every case adds at least
     * one extractor, so the returned list is never empty.
     */
    @Named("featureExtractors")
    public List<FeatureExtractor<Element>> featureExtractors(IeConfigurationContext field) {

        List<FeatureExtractor<Element>> featuresExtractors = new ArrayList<>();

        switch (CodeType.getCodeType(field.getField().getCode())) {
            case CODE_INVOICE_NUMBER:
                // Keyword feature for invoice numbers: cosine similarity to "invoice", computed
                // over a previous-token context of size 2, so a token that shortly follows a label
                // containing that word can score high.
                featuresExtractors.add(
                        new ContextFeatureExtractor.Builder()
                                .contextClass(Token.class)
                                .featureExtractor(new SimilarityToKeywordsFE(Arrays.asList("invoice")
                                        , SimilarityUtilities.SimilarityType.Cosine, false))
                                .addContext(new Context.Builder()
                                        .operation(Operations.previous(Token.class, 2))
                                        .build())
                                .build());
                break;
            // Currency has no keyword context: it combines a number-inclusion flag, whether the
            // cell is in the last row, and same-line proximity to "total".
            case CODE_INVOICE_CURRENCY:
                featuresExtractors.add(new IsNumberIncludedFE());
                featuresExtractors.add(new CellIsLastRowFE());
                featuresExtractors.add(new CellSameLineKeywordsFE(Arrays.asList("total")));
                break;
            // Same as the invoice-number arm, but with the keyword "date" and a wider context of 3
            // previous tokens.
            case CODE_INVOICE_DATE:
                featuresExtractors.add(
                        new ContextFeatureExtractor.Builder()
                                .contextClass(Token.class)
                                .featureExtractor(new SimilarityToKeywordsFE(Arrays.asList("date")
                                        , SimilarityUtilities.SimilarityType.Cosine, false))
                                .addContext(new Context.Builder()
                                        .operation(Operations.previous(Token.class, 3))
                                        .build())
                                .build());
                break;

            // Taxes combine cell position in the table with similarity to "tax" over a context of
            // 2 previous tokens.
            case CODE_INVOICE_TAXES:
                featuresExtractors.add(new CellPositionInTableFE());
                featuresExtractors.add(
                        new ContextFeatureExtractor.Builder()
                                .contextClass(Token.class)
                                .featureExtractor(new SimilarityToKeywordsFE(Arrays.asList("tax")
                                        , SimilarityUtilities.SimilarityType.Cosine, false))
                                .addContext(new Context.Builder()
                                        .operation(Operations.previous(Token.class, 2))
                                        .build())
                                .build());
                break;
            // Tax amount looks for "tax" on the same line rather than in preceding tokens, and
            // adds position within the covering Line.
            case CODE_INVOICE_TAXES_AMOUNT:
                featuresExtractors.add(new CellPositionInTableFE());
                featuresExtractors.add(new CellSameLineKeywordsFE(Arrays.asList("tax")));
                featuresExtractors.add(new PositionInCoveringFE(Line.class));
                break;
            // Follows the tax-amount pattern with the keyword "total", and uses a last-row flag
            // instead of table position.
            case CODE_INVOICE_AMOUNT:
                featuresExtractors.add(new CellIsLastRowFE());
                featuresExtractors.add(new CellSameLineKeywordsFE(Arrays.asList("total")));
                featuresExtractors.add(new PositionInCoveringFE(Line.class));
                break;
            // All three line-item codes fall through to one arm: table position plus position
            // within the covering Cell.
            case CODE_ORDER_SERVICE:
            case CODE_ORDER_DESCRIPTION:
            case CODE_ORDER_TOTAL:
                featuresExtractors.add(new CellPositionInTableFE());
                featuresExtractors.add(new PositionInCoveringFE(Cell.class));
                break;
            // Client name uses similarity to "client" over a context of 3 previous tokens.
            case CODE_CLIENT_NAME:
                featuresExtractors.add(
                        new ContextFeatureExtractor.Builder()
                                .contextClass(Token.class)
                                .featureExtractor(new SimilarityToKeywordsFE(Arrays.asList("client")
                                        , SimilarityUtilities.SimilarityType.Cosine, false))
                                .addContext(new Context.Builder()
                                        .operation(Operations.previous(Token.class, 3))
                                        .build())
                                .build());
                break;
            // Client address pairs top-right absolute position with the trimmed text of a 2-token
            // previous context, so the preceding words themselves become features instead of a
            // keyword score.
            case CODE_CLIENT_ADDRESS:
                featuresExtractors.add(new TopRightAbsolutePositionFE());
                featuresExtractors.add(new ContextFeatureExtractor.Builder()
                        .contextClass(Token.class)
                        .featureExtractor(new TrimmedCoveredTextFE())
                        .addContext(new Context.Builder().operation(Operations.previous(Token.class, 2)).build())
                        .build());
                break;
            // Client email repeats the client-address arm with a 3-token context.
            case CODE_CLIENT_EMAIL:
                featuresExtractors.add(new TopRightAbsolutePositionFE());
                featuresExtractors.add(new ContextFeatureExtractor.Builder()
                        .contextClass(Token.class)
                        .featureExtractor(new TrimmedCoveredTextFE())
                        .addContext(new Context.Builder().operation(Operations.previous(Token.class, 3)).build())
                        .build());
                break;
            // Vendor phone and address share position within the LayoutBlock plus top-right
            // position; vendor email and name, below, get top-right position only.
            case CODE_VENDOR_PHONE:
            case CODE_VENDOR_ADDRESS:
                featuresExtractors.add(new PositionInCoveringFE(LayoutBlock.class));
                featuresExtractors.add(new TopRightAbsolutePositionFE());
                break;
            case CODE_VENDOR_EMAIL:
            case CODE_VENDOR_NAME:
                featuresExtractors.add(new TopRightAbsolutePositionFE());
                break;
            // Reached through DEFAULT, meaning any code that CodeType does not list, including one
            // that differs only in case; the empty extractor keeps the list non-empty.
            default:
                featuresExtractors.add(new EmptyFeatureExtractor());
                break;
        }
        return featuresExtractors;
    }

    /**
     * Post-processors in list order: value normalization, then row-based grouping, then the
     * presentation-specific step; a new list is built on each call.
     */
    @Named("basePostProcessors")
    public List<Processor> getPostProcessors() {
        return Lists.newArrayList(
                new DataValueNormalizationProcessor(),
                new RowBasedGroupingProcessor(),
                new PresentationPostProcessor()
        );
    }


    /**
     * Builds a static field tree. Its INFO_EXTRACTION root is required and single-valued and holds
     * a required LINE_ITEM group with the three order fields, plus 13 more top-level fields. Child
     * codes come from CodeType.getValue, so each matches a featureExtractors case, and only
     * vendor_address is multi-valued. In the type switch of GoldDataAnalyzersConfiguration,
     * invoice_amount, a NUMBER, would get the number-locale, letter-to-number and mixed OCR
     * dimensions, while client_address, a FULL_ADDRESS, would get mixed OCR alone.
     */
    public static FieldInfo getFields() {
        return new FieldInfo.Builder(FieldType.INFO_EXTRACTION.name())
                .type(FieldType.INFO_EXTRACTION)
                .required(true)
                .multiValue(false)
                .child(new FieldInfo.Builder(FieldType.LINE_ITEM.name())
                        .type(FieldType.LINE_ITEM)
                        .required(true)
                        .multiValue(false)
                        .child(new FieldInfo.Builder(CodeType.CODE_ORDER_SERVICE.getValue())
                                .type(FieldType.TEXT)
                                .multiValue(false)
                                .build())
                        .child(new FieldInfo.Builder(CodeType.CODE_ORDER_DESCRIPTION.getValue())
                                .type(FieldType.TEXT)
                                .multiValue(false)
                                .build())
                        .child(new FieldInfo.Builder(CodeType.CODE_ORDER_TOTAL.getValue())
                                .type(FieldType.NUMBER)
                                .multiValue(false)
                                .build())
                        .build())
                .child(new FieldInfo.Builder(CodeType.CODE_CLIENT_NAME.getValue())
                        .type(FieldType.PERSON_NAME)
                        .multiValue(false)
                        .build())
                .child(new FieldInfo.Builder(CodeType.CODE_CLIENT_ADDRESS.getValue())
                        .type(FieldType.FULL_ADDRESS)
                        .multiValue(false)
                        .build())
                .child(new FieldInfo.Builder(CodeType.CODE_CLIENT_EMAIL.getValue())
                        .type(FieldType.EMAIL)
                        .multiValue(false)
                        .build())
                .child(new FieldInfo.Builder(CodeType.CODE_INVOICE_NUMBER.getValue())
                        .type(FieldType.IDENTIFIER)
                        .multiValue(false)
                        .build())
                .child(new FieldInfo.Builder(CodeType.CODE_INVOICE_DATE.getValue())
                        .type(FieldType.DATE)
                        .multiValue(false)
                        .build())
                .child(new FieldInfo.Builder(CodeType.CODE_INVOICE_CURRENCY.getValue())
                        .type(FieldType.CURRENCY)
                        .multiValue(false)
                        .build())
                .child(new FieldInfo.Builder(CodeType.CODE_INVOICE_TAXES.getValue())
                        .type(FieldType.NUMBER)
                        .multiValue(false)
                        .build())
                .child(new FieldInfo.Builder(CodeType.CODE_INVOICE_TAXES_AMOUNT.getValue())
                        .type(FieldType.NUMBER)
                        .multiValue(false)
                        .build())
                .child(new FieldInfo.Builder(CodeType.CODE_INVOICE_AMOUNT.getValue())
                        .type(FieldType.NUMBER)
                        .multiValue(false)
                        .build())
                .child(new FieldInfo.Builder(CodeType.CODE_VENDOR_NAME.getValue())
                        .type(FieldType.COMPANY_NAME)
                        .multiValue(false)
                        .build())
                .child(new FieldInfo.Builder(CodeType.CODE_VENDOR_PHONE.getValue())
                        .type(FieldType.TEXT)
                        .multiValue(false)
                        .build())
                .child(new FieldInfo.Builder(CodeType.CODE_VENDOR_EMAIL.getValue())
                        .type(FieldType.EMAIL)
                        .multiValue(false)
                        .build())
                .child(new FieldInfo.Builder(CodeType.CODE_VENDOR_ADDRESS.getValue())
                        .type(FieldType.FULL_ADDRESS)
                        .multiValue(true)
                        .build())
                .build();
    }
}
