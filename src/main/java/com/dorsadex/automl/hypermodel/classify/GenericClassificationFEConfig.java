/*
 * Builds the feature extractors for generic document classification and the hyperparameter search
 * space that chooses among them. configureHPO always requires the fixed-set extractor, makes the
 * binary-choice list optional, and turns every registry component whose @Group matches an active
 * group into an optional dimension. The keyword group becomes active only when the keyword
 * dictionary, read through feKeywordsDictionaryLookup, is non-empty. init must run first, because
 * configureHPO and all four keyword methods read that lookup. The lookup is named after
 * FE_KEYWORDS_DICTIONARY_PROVIDER, the same name that feKeywordsDictionaryProvider is published
 * under.
 */
package com.dorsadex.automl.hypermodel.classify;

import com.dorsadex.nlp.uima.fe.AggregateResultsFE;
import com.dorsadex.nlp.uima.fe.BoundsDecoratorFE;
import com.dorsadex.nlp.uima.fe.CoveredTextLengthFE;
import com.dorsadex.nlp.uima.fe.cell.tableFEs.CellTotalColumnsInTableFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.NumericTokenRatioFE;
import com.dorsadex.nlp.uima.fe.context.Context;
import com.dorsadex.nlp.uima.fe.context.ContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.CountContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.NgramContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.operation.Operations;
import com.dorsadex.nlp.uima.fe.document.DocumentPositionInCoveringFE;
import com.dorsadex.nlp.uima.fe.document.InsideTableTokenCountFE;
import com.dorsadex.nlp.uima.fe.document.MaxTableColumnsInDocumentFE;
import com.dorsadex.nlp.uima.fe.document.TotalNumberOfCoveredElementsFE;
import com.dorsadex.nlp.uima.fe.sentence.DocumentTextLengthFE;
import com.dorsadex.nlp.uima.fe.token.CurrencyCharFE;
import com.dorsadex.nlp.uima.fe.token.ElementPropertyFE;
import com.dorsadex.nlp.uima.fe.token.ElementTextRegexFE;
import com.dorsadex.nlp.uima.fe.token.IsDigitGroupFloatFE;
import com.dorsadex.nlp.uima.fe.token.IsDigitGroupIntegerFE;
import com.dorsadex.nlp.uima.fe.token.IsDigitGroupNumberFE;
import com.dorsadex.nlp.uima.fe.token.IsIntegerFE;
import com.dorsadex.nlp.uima.fe.token.LowerCaseFE;
import com.dorsadex.nlp.uima.fe.token.SpecialCharFE;
import com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson.DocumentAttributesFE;
import com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson.DocumentAttributesLargestNumberFE;
import com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson.DocumentAttributesNGramFE;
import com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson.DocumentAttributesNumberCountFE;
import com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson.DocumentAttributesNumberDistanceFE;
import com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson.DocumentAttributesSmallestNumberFE;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.nlp.model.configuration.DataLookup;
import com.dorsadex.vds.nlp.model.configuration.DataProvider;
import com.dorsadex.vds.nlp.model.configuration.DefaultComponentRegistry;
import com.dorsadex.vds.nlp.model.configuration.annotation.Group;
import com.dorsadex.vds.nlp.uima.fe.token.CharPatternX1x1NFE;
import com.dorsadex.vds.nlp.uima.fe.token.CharPatternX1x2N3FE;
import com.dorsadex.vds.nlp.uima.fe.token.CharPatternX1xN3FE;
import com.dorsadex.vds.nlp.uima.fe.token.CharPatternXx2N3FE;
import com.dorsadex.vds.nlp.uima.fe.token.CharPatternXxNFE;
import com.dorsadex.vds.nlp.uima.fe.token.CharacterPatternFE;
import com.dorsadex.vds.sdk.api.hpo.Dimensions;
import com.dorsadex.vds.sdk.api.hpo.ParameterSpace;
import com.dorsadex.vds.sdk.api.hypermodel.ComponentRegistry;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Page;
import com.dorsadex.vds.sdk.api.nlp.model.Row;
import com.dorsadex.vds.sdk.api.nlp.model.Sentence;
import com.dorsadex.vds.sdk.api.nlp.model.Table;
import com.dorsadex.vds.sdk.api.nlp.model.Tag;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.fe.FocusElementKeywordsFE;
import com.dorsadex.vds.sdk.nlp.component.fe.FocusElementKeywordsFrequencyFE;
import com.dorsadex.vds.sdk.nlp.component.fe.LowerCaseWordshapeFE;
import com.dorsadex.vds.sdk.nlp.component.fe.SimilarityToKeywordsFE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;

import utils.SimilarityUtilities;

@ModelConfiguration
public final class GenericClassificationFEConfig {

    /**
     * Group tag on the feature methods that need no outside data; configureHPO always adds it to
     * the active groups.
     */
    public static final String GROUP_GENERIC_CLASSIFICATION_SAMPLE = "GENERIC_CLASSIFICATION_SAMPLE";
    /**
     * Group tag on the four keyword-driven methods; configureHPO activates it only when the
     * keyword dictionary has at least one entry.
     */
    public static final String GROUP_GENERIC_CLASSIFICATION_BASED_ON_KEYWORD = "GENERIC_CLASSIFICATION_BASED_ON_KEYWORD";

    public static final String CONFIG_PARAMETER_KEYWORDS = "keywords";
    public static final String FE_KEYWORDS_DICTIONARY_PROVIDER = "feKeywordDictionaryProvider";
    /**
     * Attribute name read by the document-attribute number extractors, next to "textParts".
     */
    private static final String GOLD_VALUE = "goldValue";

    /**
     * Component name that configureHPO adds as a required dimension, so this extractor takes part
     * in every configuration.
     */
    public static final String GENERIC_CLASSIFICATION_FIXED_SET_FE = "genericClassificationFixedSetFE";
    /**
     * Component name that configureHPO expands with componentToArray and adds as an optional
     * dimension.
     */
    public static final String GENERIC_CLASSIFICATION_BINARY_CHOICE_FE = "genericClassificationBinaryChoiceFE";

    public static final String DOCUMENT_POSITION_IN_COVERING_FE = "documentPositionInCoveringFE";
    public static final String TOKEN_COUNT_FE = "tokenCountFE";
    public static final String TOTAL_NUMBER_OF_COVERED_ANNOTATIONS_FE = "totalNumberOfCoveredAnnotationsFE";
    public static final String INSIDE_TABLE_TOKEN_COUNT_FE = "insideTableTokenCountFE";

    public static final String COLUMN_FE = "columnFE";
    public static final String N_GRAM_FE = "nGramFE";
    public static final String DOCUMENT_ATTRIBUTE_FE = "documentAttributeFE";
    public static final String TOKEN_SHAPE_FE = "tokenShapeFE";

    /**
     * Set only in init and read by configureHPO and by each keyword group method, so none of them
     * may be called before init.
     */
    private DataLookup<Collection<String>> feKeywordsDictionaryLookup;

    /**
     * Runs after construction. It wraps the registry in a DataLookup keyed by
     * FE_KEYWORDS_DICTIONARY_PROVIDER, so later get() calls resolve through the component
     * registered under that name.
     */
    @PostConstruct
    public void init(final ComponentRegistry registry) {
        feKeywordsDictionaryLookup = new DataLookup<>(FE_KEYWORDS_DICTIONARY_PROVIDER, registry);
    }

    /**
     * Builds the search space. The fixed-set extractor is required and the binary-choice list is
     * optional. Each registry component tagged with an active group becomes its own optionalOne
     * dimension.
     */
    @Named("classificationFEParameterSpace")
    public ParameterSpace configureHPO(final DefaultComponentRegistry registry,
                                       final ConfigurationContext configurationContext) {
        // Active group names. A component qualifies if any of its @Group values is in this list.
        final List<String> groupNames = new ArrayList<>();
        groupNames.add(GROUP_GENERIC_CLASSIFICATION_SAMPLE);
        // CollectionUtils.isNotEmpty treats null and an empty collection alike. For example, with
        // an empty dictionary the list stays [GENERIC_CLASSIFICATION_SAMPLE], and the four keyword
        // components never enter the space.
        if (CollectionUtils.isNotEmpty(feKeywordsDictionaryLookup.get())) {
            groupNames.add(GROUP_GENERIC_CLASSIFICATION_BASED_ON_KEYWORD);
        }

        final ParameterSpace.Builder builder = new ParameterSpace.Builder();

        //Add dimensions required by the code:

        builder.add(Dimensions.required(GENERIC_CLASSIFICATION_FIXED_SET_FE));
        // componentToArray expands the named list component before it is wrapped as an optional
        // dimension.
        builder.add(Dimensions.optional(registry.componentToArray(GENERIC_CLASSIFICATION_BINARY_CHOICE_FE)));

        // Keeps each annotated component whose @Group values share at least one name with
        // groupNames (disjoint is false). The map key, which is the component name, then becomes a
        // separate optionalOne dimension. Dimension order follows the iteration order of the map
        // the registry returns.
        registry.findAllComponentsWithAnnotation(Group.class)
                .entrySet()
                .stream()
                .filter(e -> !Collections.disjoint(Arrays.asList(e.getValue().value()), groupNames))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList())
                .forEach(component -> builder.add(Dimensions.optionalOne(registry.componentToArray(component))));
        // The keyword group methods are not consulted here unless their group was activated above.
        return builder.build();
    }

    /**
     * Built with CountContextFeatureExtractor over NamedEntity elements covered by the focus
     * element. Its feature comes from each entity's "mentionType" property.
     */
    @Named(GENERIC_CLASSIFICATION_FIXED_SET_FE)
    public FeatureExtractor genericClassificationFixedSetFE() {
        return new CountContextFeatureExtractor.Builder().contextClass(NamedEntity.class)
                .featureExtractor(new ElementPropertyFE("mentionType"))
                .addContext(new Context.Builder().operation(Operations.covered(NamedEntity.class)).build())
                .build();
    }

    /**
     * Candidate extractors that configureHPO offers through one optional dimension.
     */
    @Named(GENERIC_CLASSIFICATION_BINARY_CHOICE_FE)
    public List<FeatureExtractor> genericClassificationBinaryChoiceFE() {
        final List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new DocumentAttributesFE(Arrays.asList("textParts")));
        fes.add(new NumericTokenRatioFE());
        fes.add(new CoveredTextLengthFE());
        // Uses the same NamedEntity and "mentionType" setup as the fixed-set extractor, but builds
        // it with ContextFeatureExtractor instead of the counting variant.
        fes.add(new ContextFeatureExtractor.Builder().contextClass(NamedEntity.class)
                .featureExtractor(new ElementPropertyFE("mentionType"))
                .addContext(new Context.Builder().operation(Operations.covered(NamedEntity.class)).build())
                .build());
        return fes;
    }

    /* Position */
    @Named(DOCUMENT_POSITION_IN_COVERING_FE)
    @Group(GROUP_GENERIC_CLASSIFICATION_SAMPLE)
    public List<FeatureExtractor> positionGroup() {
        final List<FeatureExtractor> fes = new ArrayList<>();
        // The first three place tokens, sentences and pages within the whole Content. The pairs
        // after that relate tokens to each smaller container.
        fes.add(new DocumentPositionInCoveringFE(Token.class, Content.class, new LowerCaseFE()));
        fes.add(new DocumentPositionInCoveringFE(Sentence.class, Content.class, new LowerCaseFE()));
        fes.add(new DocumentPositionInCoveringFE(Page.class, Content.class, new LowerCaseFE()));
        fes.add(new DocumentPositionInCoveringFE(Token.class, Sentence.class, new LowerCaseFE()));
        fes.add(new DocumentPositionInCoveringFE(Token.class, Line.class, new LowerCaseFE()));
        fes.add(new DocumentPositionInCoveringFE(Token.class, Cell.class, new LowerCaseFE()));
        fes.add(new DocumentPositionInCoveringFE(Token.class, Row.class, new LowerCaseFE()));
        fes.add(new DocumentPositionInCoveringFE(Token.class, Table.class, new LowerCaseFE()));
        fes.add(new DocumentPositionInCoveringFE(Token.class, Page.class, new LowerCaseFE()));
        fes.add(new DocumentPositionInCoveringFE(Token.class, Tag.class, new LowerCaseFE()));
        fes.add(new DocumentPositionInCoveringFE(Token.class, NamedEntity.class, new LowerCaseFE()));
        // The one pair that uses Page as the cover for sentences instead of tokens.
        fes.add(new DocumentPositionInCoveringFE(Sentence.class, Page.class, new LowerCaseFE()));
        return fes;
    }

    /* Token Count */
    @Named(TOKEN_COUNT_FE)
    @Group(GROUP_GENERIC_CLASSIFICATION_SAMPLE)
    public List<FeatureExtractor> tokenCountGroup() {
        final List<FeatureExtractor> fes = new ArrayList<>();
        // Word-shape counts are taken at token level here and again at sentence level below, so
        // both granularities reach the model.
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(Token.class)
                .featureExtractor(new LowerCaseWordshapeFE())
                .addContext(new Context.Builder().operation(Operations.covered(Token.class)).build())
                .build());
        fes.add(new DocumentTextLengthFE());
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(Sentence.class)
                .featureExtractor(new LowerCaseWordshapeFE())
                .addContext(new Context.Builder().operation(Operations.covered(Sentence.class)).build())
                .build());
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(Token.class)
                .featureExtractor(new SpecialCharFE())
                .addContext(new Context.Builder().operation(Operations.covered(Token.class)).build())
                .build());
        // The four digit-group extractors and the regex extractor below all use the same
        // covered-Sentence context. Only the inner feature changes.
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(Sentence.class)
                .featureExtractor(new IsDigitGroupFloatFE())
                .addContext(new Context.Builder().operation(Operations.covered(Sentence.class)).build())
                .build());
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(Sentence.class)
                .featureExtractor(new IsDigitGroupIntegerFE())
                .addContext(new Context.Builder().operation(Operations.covered(Sentence.class)).build())
                .build());
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(Sentence.class)
                .featureExtractor(new IsDigitGroupNumberFE())
                .addContext(new Context.Builder().operation(Operations.covered(Sentence.class)).build())
                .build());
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(Sentence.class)
                .featureExtractor(new IsIntegerFE())
                .addContext(new Context.Builder().operation(Operations.covered(Sentence.class)).build())
                .build());
        // Factory method from ElementTextRegexFE. It is counted per sentence here, while the
        // token-shape group applies its sibling regex factories per token.
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(Sentence.class)
                .featureExtractor(ElementTextRegexFE.isCapitalCharAndNumberOnlyFE())
                .addContext(new Context.Builder().operation(Operations.covered(Sentence.class)).build())
                .build());
        return fes;
    }

    /* AnnotationCount */
    @Named(TOTAL_NUMBER_OF_COVERED_ANNOTATIONS_FE)
    @Group(GROUP_GENERIC_CLASSIFICATION_SAMPLE)
    public List<FeatureExtractor> annotationCountInDocGroup() {
        final List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new TotalNumberOfCoveredElementsFE(Table.class));
        fes.add(new TotalNumberOfCoveredElementsFE(Tag.class));
        fes.add(new TotalNumberOfCoveredElementsFE(Row.class));
        fes.add(new TotalNumberOfCoveredElementsFE(Cell.class));
        fes.add(new TotalNumberOfCoveredElementsFE(Line.class));
        fes.add(new TotalNumberOfCoveredElementsFE(Token.class));
        return fes;
    }

    /* Token count in Table */
    @Named(INSIDE_TABLE_TOKEN_COUNT_FE)
    @Group(GROUP_GENERIC_CLASSIFICATION_SAMPLE)
    public static List<FeatureExtractor> tokenRatioInTableGroup() {
        final List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new InsideTableTokenCountFE(InsideTableTokenCountFE.TokenType.NUMERIC,
                InsideTableTokenCountFE.RatioType.ABSOLUTE_VALUE));
        fes.add(new InsideTableTokenCountFE(InsideTableTokenCountFE.TokenType.NUMERIC,
                InsideTableTokenCountFE.RatioType.RATIO));
        fes.add(new InsideTableTokenCountFE(InsideTableTokenCountFE.TokenType.ALL,
                InsideTableTokenCountFE.RatioType.ABSOLUTE_VALUE));
        fes.add(new InsideTableTokenCountFE(InsideTableTokenCountFE.TokenType.ALL,
                InsideTableTokenCountFE.RatioType.RATIO));
        return fes;
    }

    /* Columns */
    @Named(COLUMN_FE)
    @Group(GROUP_GENERIC_CLASSIFICATION_SAMPLE)
    public List<FeatureExtractor> columnGroup() {
        final List<FeatureExtractor> fes = new ArrayList<>();
        // Runs CellTotalColumnsInTableFE on each Table covered by the focus element, inside a
        // counting context.
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(Table.class)
                .featureExtractor(new CellTotalColumnsInTableFE())
                .addContext(new Context.Builder().operation(Operations.covered(Table.class)).build())
                .build());
        // Added directly, with no context wrapper around it.
        fes.add(new MaxTableColumnsInDocumentFE());
        return fes;
    }

    /* N-Grams */
    @Named(N_GRAM_FE)
    @Group(GROUP_GENERIC_CLASSIFICATION_SAMPLE)
    public List<FeatureExtractor> nGramGroup() {
        final List<FeatureExtractor> fes = new ArrayList<>();
        // Unigram baseline. Its context is built with no operation, so only the token itself is
        // described.
        fes.add(
                new BoundsDecoratorFE(Sentence.class, Token.class, new ContextFeatureExtractor.Builder()
                        .contextClass(Token.class)
                        .featureExtractor(new LowerCaseWordshapeFE())
                        .addContext(new Context.Builder().build())
                        .build())
        );
        // For offsets 1 to 4, this adds two extractors per pass, one using next(Token, i) and one
        // using previous(Token, i), each paired with a context that has no operation. Four passes
        // therefore add eight extractors. Raising the bound adds two extractors per extra offset.
        for (int i = 1; i <= 4; i++) {
            fes.add(
                    new BoundsDecoratorFE(Sentence.class, Token.class, new NgramContextFeatureExtractor.Builder()
                            .contextClass(Token.class)
                            .featureExtractor(new LowerCaseWordshapeFE())
                            .addContext(new Context.Builder().operation(Operations.next(Token.class, i)).build())
                            .addContext(new Context.Builder().build())
                            .build())
            );
            fes.add(
                    new BoundsDecoratorFE(Sentence.class, Token.class, new NgramContextFeatureExtractor.Builder()
                            .contextClass(Token.class)
                            .featureExtractor(new LowerCaseWordshapeFE())
                            .addContext(new Context.Builder().operation(Operations.previous(Token.class, i)).build())
                            .addContext(new Context.Builder().build())
                            .build())
            );
        }

        // LinkedHashSet keeps insertion order for the aggregate. Entries that are equal under
        // BoundsDecoratorFE.equals would be stored only once.
        final Set<BoundsDecoratorFE> boundsDecoratorFEs = new LinkedHashSet<>();
        boundsDecoratorFEs.add(new BoundsDecoratorFE(Sentence.class, Token.class, new ContextFeatureExtractor.Builder()
                .contextClass(Token.class)
                .featureExtractor(new LowerCaseFE())
                .addContext(new Context.Builder().build())
                .build()));
        // The lower-case variant uses forward offsets 1 to 4 only, with no previous(...)
        // counterpart. Together with the unigram that gives five members.
        for (int i = 1; i <= 4; i++) {
            boundsDecoratorFEs.add(new BoundsDecoratorFE(Sentence.class, Token.class,
                    new NgramContextFeatureExtractor.Builder()
                            .contextClass(Token.class)
                            .featureExtractor(new LowerCaseFE())
                            .addContext(new Context.Builder().operation(Operations.next(Token.class, i)).build())
                            .addContext(new Context.Builder().build())
                            .build()
            ));
        }

        // The five lower-case extractors reach the model as one list entry through
        // AggregateResultsFE, rather than as separate entries like the word-shape ones.
        fes.add(new AggregateResultsFE(boundsDecoratorFEs));
        return fes;
    }

    /* Document Attribute */
    @Named(DOCUMENT_ATTRIBUTE_FE)
    @Group(GROUP_GENERIC_CLASSIFICATION_SAMPLE)
    public List<FeatureExtractor> documentAttributeGroup() {
        final List<FeatureExtractor> fes = new ArrayList<>();
        // Two nested layers, both scoped to DocumentAttribute. The outer ContextFeatureExtractor
        // visits the covered attributes, and for each one the inner CountContextFeatureExtractor
        // counts word shapes over attributes covered by it.
        fes.add(
                new ContextFeatureExtractor.Builder()
                        .contextClass(DocumentAttribute.class)
                        .featureExtractor(
                                new CountContextFeatureExtractor.Builder()
                                        .contextClass(DocumentAttribute.class)
                                        .featureExtractor(new LowerCaseWordshapeFE())
                                        .addContext(
                                                new Context.Builder()
                                                        .operation(Operations.covered(DocumentAttribute.class))
                                                        .build())
                                        .build())
                        .addContext(new Context.Builder().operation(Operations.covered(DocumentAttribute.class)).build())
                        .build()
        );
        // The trailing 3 is passed straight to DocumentAttributesNGramFE. This is the only number
        // extractor here that takes a second argument.
        fes.add(new DocumentAttributesNGramFE(Arrays.asList("textParts", GOLD_VALUE), 3));
        fes.add(new DocumentAttributesNumberDistanceFE(Arrays.asList("textParts", GOLD_VALUE)));
        fes.add(new DocumentAttributesNumberCountFE(Arrays.asList("textParts", GOLD_VALUE)));
        fes.add(new DocumentAttributesSmallestNumberFE(Arrays.asList("textParts", GOLD_VALUE)));
        fes.add(new ContextFeatureExtractor.Builder()
                .contextClass(DocumentAttribute.class)
                .featureExtractor(new NumericTokenRatioFE())
                .addContext(new Context.Builder().operation(Operations.covered(DocumentAttribute.class)).build())
                .build());
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(DocumentAttribute.class)
                .featureExtractor(new SpecialCharFE())
                .addContext(new Context.Builder().operation(Operations.covered(DocumentAttribute.class)).build())
                .build());
        fes.add(new CountContextFeatureExtractor.Builder()
                .contextClass(DocumentAttribute.class)
                .featureExtractor(new IsDigitGroupIntegerFE())
                .addContext(new Context.Builder().operation(Operations.covered(DocumentAttribute.class)).build())
                .build());
        // Built with the boolean constructor and false. The token-count group uses the no-argument
        // constructor of the same class.
        fes.add(
                new CountContextFeatureExtractor.Builder()
                        .contextClass(DocumentAttribute.class)
                        .featureExtractor(new IsDigitGroupNumberFE(false))
                        .addContext(new Context.Builder()
                                .operation(Operations.covered(DocumentAttribute.class)).build())
                        .build()
        );

        // Uses DocumentAttribute as the covering type, so the position is measured inside each
        // attribute rather than in Content.
        fes.add(new DocumentPositionInCoveringFE(Token.class, DocumentAttribute.class, new LowerCaseFE()));
        // Also passed false, like IsDigitGroupNumberFE above, and wrapped in the same
        // covered-attribute counting context.
        fes.add(
                new CountContextFeatureExtractor.Builder().contextClass(DocumentAttribute.class)
                        .featureExtractor(new IsDigitGroupFloatFE(false))
                        .addContext(new Context.Builder().operation(Operations.covered(DocumentAttribute.class)).build())
                        .build()
        );
        fes.add(
                new ContextFeatureExtractor.Builder()
                        .contextClass(DocumentAttribute.class)
                        .featureExtractor(
                                new CurrencyCharFE())
                        .addContext(
                                new Context.Builder()
                                        .operation(Operations.covered(DocumentAttribute.class))
                                        .build())
                        .build()
        );
        // Added last, after the smallest-number extractor further up. Both read the same two
        // attribute names.
        fes.add(new DocumentAttributesLargestNumberFE(Arrays.asList("textParts", GOLD_VALUE)));
        return fes;
    }

    /* Token Shape */
    @Named(TOKEN_SHAPE_FE)
    @Group(GROUP_GENERIC_CLASSIFICATION_SAMPLE)
    public List<FeatureExtractor> tokenShapeGroup() {
        final List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(Token.class)
                .featureExtractor(new CharacterPatternFE())
                .addContext(new Context.Builder().operation(Operations.covered(Token.class)).build())
                .build());
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(Token.class)
                .featureExtractor(new CharPatternX1x1NFE())
                .addContext(new Context.Builder().operation(Operations.covered(Token.class)).build())
                .build());
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(Token.class)
                .featureExtractor(new CharPatternX1x2N3FE())
                .addContext(new Context.Builder().operation(Operations.covered(Token.class)).build())
                .build());
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(Token.class)
                .featureExtractor(new CharPatternX1xN3FE())
                .addContext(new Context.Builder().operation(Operations.covered(Token.class)).build())
                .build());
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(Token.class)
                .featureExtractor(new CharPatternXx2N3FE())
                .addContext(new Context.Builder().operation(Operations.covered(Token.class)).build())
                .build());
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(Token.class)
                .featureExtractor(new CharPatternXxNFE())
                .addContext(new Context.Builder().operation(Operations.covered(Token.class)).build())
                .build());
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(Token.class)
                .featureExtractor(ElementTextRegexFE.isAllTextCapitalizedFE())
                .addContext(new Context.Builder().operation(Operations.covered(Token.class)).build())
                .build());
        fes.add(new CountContextFeatureExtractor.Builder().contextClass(Token.class)
                .featureExtractor(ElementTextRegexFE.isCapitalCharOrNumberOrHyphenOrStarOnlyFE())
                .addContext(new Context.Builder().operation(Operations.covered(Token.class)).build())
                .build());
        return fes;
    }

    /* FE Keywords Yes-No */
    @Named("keyYesNoFE")
    @Group(GROUP_GENERIC_CLASSIFICATION_BASED_ON_KEYWORD)
    public List<FeatureExtractor> keywordYesNoGroup() {
        // Read fresh on every call. The method does not check for emptiness; configureHPO
        // activates this group only when the dictionary has entries.
        final Collection<String> keywords = feKeywordsDictionaryLookup.get();
        final List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(
                new FocusElementKeywordsFE(keywords, Content.class, false)
        );

        // Every context class is used twice, as the scope given to FocusElementKeywordsFE and as
        // the covered context around it, so both must stay the same type when one is changed.
        Stream.of(Sentence.class, Cell.class, Row.class, Table.class, Tag.class, Page.class)
                .map(contextClass -> (new ContextFeatureExtractor.Builder()
                        .contextClass(contextClass)
                        .featureExtractor(new FocusElementKeywordsFE(keywords, contextClass, false))
                        .addContext(new Context.Builder().operation(Operations.covered(contextClass)).build())
                        .build()))
                .forEach(fes::add);

        return fes;
    }

    /* FE Keywords Frequency */
    @Named("keyFreqFE")
    @Group(GROUP_GENERIC_CLASSIFICATION_BASED_ON_KEYWORD)
    public List<FeatureExtractor> keywordFreqGroup() {
        // Same lookup as the other keyword groups. The frequency extractor for every level below
        // is given this one collection.
        final Collection<String> keywords = feKeywordsDictionaryLookup.get();

        final List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(
                new FocusElementKeywordsFrequencyFE(keywords, Content.class, false)
        );

        // The builder calls come in a different order here, with contextClass set last. The values
        // are the same kind as in the other groups.
        fes.add(
                new ContextFeatureExtractor.Builder()
                        .featureExtractor(new FocusElementKeywordsFrequencyFE(keywords, Sentence.class, false))
                        .addContext(new Context.Builder().operation(Operations.covered(Sentence.class)).build())
                        .contextClass(Sentence.class)
                        .build()
        );

        fes.add(
                new ContextFeatureExtractor.Builder()
                        .featureExtractor(new FocusElementKeywordsFrequencyFE(keywords, Line.class, false))
                        .addContext(new Context.Builder().operation(Operations.covered(Line.class)).build())
                        .contextClass(Line.class)
                        .build()
        );

        fes.add(
                new ContextFeatureExtractor.Builder()
                        .featureExtractor(new FocusElementKeywordsFrequencyFE(keywords, Cell.class, false))
                        .addContext(new Context.Builder().operation(Operations.covered(Cell.class)).build())
                        .contextClass(Cell.class)
                        .build()
        );

        fes.add(
                new ContextFeatureExtractor.Builder()
                        .featureExtractor(new FocusElementKeywordsFrequencyFE(keywords, Row.class, false))
                        .addContext(new Context.Builder().operation(Operations.covered(Row.class)).build())
                        .contextClass(Row.class)
                        .build()
        );

        // Table level. As in every block here, the class passed to the frequency extractor matches
        // the covered context and contextClass.
        fes.add(
                new ContextFeatureExtractor.Builder()
                        .featureExtractor(new FocusElementKeywordsFrequencyFE(keywords, Table.class, false))
                        .addContext(new Context.Builder().operation(Operations.covered(Table.class)).build())
                        .contextClass(Table.class)
                        .build()
        );


        // The Page block is the last entry, giving seven extractors in total.
        fes.add(
                new ContextFeatureExtractor.Builder()
                        .featureExtractor(new FocusElementKeywordsFrequencyFE(keywords, Page.class, false))
                        .addContext(new Context.Builder().operation(Operations.covered(Page.class)).build())
                        .contextClass(Page.class)
                        .build()
        );

        return fes;
    }

    /* FE Keywords Similarity FE */
    @Named("similarityToAllKeywordsFE")
    @Group(GROUP_GENERIC_CLASSIFICATION_BASED_ON_KEYWORD)
    public List<FeatureExtractor> keywordSimilarityToAllGroup() {
        final Collection<String> keywords = feKeywordsDictionaryLookup.get();

        // new ArrayList copies the keywords and throws a NullPointerException if the lookup
        // returns null. The similarity measure is fixed to NormalizedLevenshtein.
        final FeatureExtractor similarityToKeywordsFE = new SimilarityToKeywordsFE(new ArrayList<>(keywords),
                SimilarityUtilities.SimilarityType.NormalizedLevenshtein, false);
        final List<FeatureExtractor> fes = new ArrayList<>();

        fes.add(new ContextFeatureExtractor.Builder()
                .contextClass(Token.class)
                .featureExtractor(similarityToKeywordsFE)
                .addContext(new Context.Builder().operation(Operations.covered(Token.class)).build())
                .build());

        // Same extractor, shifted by one token. The n-gram builder is itself wrapped in a
        // covered-Token ContextFeatureExtractor.
        fes.add(new ContextFeatureExtractor.Builder()
                .contextClass(Token.class)
                .featureExtractor(new NgramContextFeatureExtractor.Builder()
                        .contextClass(Token.class)
                        .featureExtractor(similarityToKeywordsFE)
                        .addContext(new Context.Builder().operation(Operations.next(Token.class, 1)).build())
                        .addContext(new Context.Builder().build())
                        .build())
                .addContext(new Context.Builder().operation(Operations.covered(Token.class)).build())
                .build());

        // Same pattern with a shift of two tokens. Adding wider windows means repeating this block
        // with a new offset.
        fes.add(new ContextFeatureExtractor.Builder()
                .contextClass(Token.class)
                .featureExtractor(new NgramContextFeatureExtractor.Builder()
                        .contextClass(Token.class)
                        .featureExtractor(similarityToKeywordsFE)
                        .addContext(new Context.Builder().operation(Operations.next(Token.class, 2)).build())
                        .addContext(new Context.Builder().build())
                        .build())
                .addContext(new Context.Builder().operation(Operations.covered(Token.class)).build())
                .build());

        return fes;
    }

    /* FE Keywords Similarity FE */
    @Named("keywordSimilarityFE")
    @Group(GROUP_GENERIC_CLASSIFICATION_BASED_ON_KEYWORD)
    public List<FeatureExtractor> keywordSimilarityGroup() {
        // Each group method does its own lookup read, so the four keyword groups can be built
        // separately.
        final Collection<String> keywords = feKeywordsDictionaryLookup.get();

        final FeatureExtractor similarityToKeywordsFE = new SimilarityToKeywordsFE(new ArrayList<>(keywords),
                SimilarityUtilities.SimilarityType.NormalizedLevenshtein, false);
        final List<FeatureExtractor> fes = new ArrayList<>();

        fes.add(new ContextFeatureExtractor.Builder()
                .contextClass(Token.class)
                .featureExtractor(similarityToKeywordsFE)
                .addContext(new Context.Builder().operation(Operations.covered(Token.class)).build())
                .build());

        // Bounding by Content rather than Sentence lets these n-grams cross sentence borders,
        // unlike those in the n-gram group.
        fes.add(new BoundsDecoratorFE(Content.class, Token.class,
                new NgramContextFeatureExtractor.Builder()
                        .contextClass(Token.class)
                        .featureExtractor(similarityToKeywordsFE)
                        .addContext(new Context.Builder().operation(Operations.next(Token.class, 1)).build())
                        .addContext(new Context.Builder().build())
                        .build()));

        fes.add(new BoundsDecoratorFE(Content.class, Token.class,
                new NgramContextFeatureExtractor.Builder()
                        .contextClass(Token.class)
                        .featureExtractor(similarityToKeywordsFE)
                        .addContext(new Context.Builder().operation(Operations.next(Token.class, 2)).build())
                        .addContext(new Context.Builder().build())
                        .build()));

        return fes;
    }

    /**
     * Publishes the dictionary provider under the name that init passes to DataLookup, which links
     * the lookup to this provider.
     */
    @Named(FE_KEYWORDS_DICTIONARY_PROVIDER)
    public DataProvider<Collection<String>> feKeywordsDictionaryProvider(final IeConfigurationContext context) {
        return new GenericClassificationFeatureExtractorsDictionaryProvider(context);
    }

}
