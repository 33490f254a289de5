/*
 * Builds the feature extractors and the hyperparameter search space for a generic classification
 * model, as a set of factory methods that a component registry looks up by the strings in their
 * Named annotations. init binds a keyword lookup to the provider method at the end of the class.
 * configureHPO reads that lookup, always searches the sample group and adds the keyword group only
 * when keywords are present. It then adds one required dimension, one optional dimension and one
 * optionalOne dimension per matching Group-tagged component. The keyword group methods and
 * configureHPO call get on the lookup field, so init must run before any of them.
 */
package com.dorsadex.vds.nlp.hypermodel.classify;

import com.dorsadex.nlp.uima.fe.BoundsDecorator;
import com.dorsadex.nlp.uima.fe.CoveredTextLengthFE;
import com.dorsadex.nlp.uima.fe.adapter.FeatureExtractorAdapter;
import com.dorsadex.nlp.uima.fe.cell.tableFEs.CellTotalColumnsInTableFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.KeywordsFrequencyInAnnotationFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.KeywordsInAnnotationYesNoFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.NumericTokenRatioFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.SimilarityToKeywordsFE;
import com.dorsadex.nlp.uima.fe.document.DocumentPositionInCoveringFE;
import com.dorsadex.nlp.uima.fe.document.InsideTableTokenCountFE;
import com.dorsadex.nlp.uima.fe.document.MaxTableColumnsInDocumentFE;
import com.dorsadex.nlp.uima.fe.document.TotalNumberOfCoveredAnnotationsFE;
import com.dorsadex.nlp.uima.fe.sentence.DocumentTextLengthFE;
import com.dorsadex.nlp.uima.fe.token.AdvancedLowerCaseFE;
import com.dorsadex.nlp.uima.fe.token.CharPatternX1x1NFE;
import com.dorsadex.nlp.uima.fe.token.CharPatternX1x2N3FE;
import com.dorsadex.nlp.uima.fe.token.CharPatternX1xN3FE;
import com.dorsadex.nlp.uima.fe.token.CharPatternXx2N3FE;
import com.dorsadex.nlp.uima.fe.token.CharPatternXxNFE;
import com.dorsadex.nlp.uima.fe.token.CharacterPatternFE;
import com.dorsadex.nlp.uima.fe.token.CurrencyCharFE;
import com.dorsadex.nlp.uima.fe.token.IsAllTextCapitalizedFE;
import com.dorsadex.nlp.uima.fe.token.IsCapitalCharAndNumberOnlyFE;
import com.dorsadex.nlp.uima.fe.token.IsCapitalCharOrNumberOrHyphenOrStarOnlyFE;
import com.dorsadex.nlp.uima.fe.token.IsDigitGroupFloatFE;
import com.dorsadex.nlp.uima.fe.token.IsDigitGroupIntegerFE;
import com.dorsadex.nlp.uima.fe.token.IsDigitGroupNumberFE;
import com.dorsadex.nlp.uima.fe.token.IsIntegerFE;
import com.dorsadex.nlp.uima.fe.token.LowerCaseFE;
import com.dorsadex.nlp.uima.fe.token.SpecialCharFE;
import com.dorsadex.nlp.uima.fe.token.TypePathFE;
import com.dorsadex.nlp.uima.types.BlockAnnotation;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.DocumentAttribute;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson.DocumentAttributesFE;
import com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson.DocumentAttributesLargestNumberFE;
import com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson.DocumentAttributesNGramFE;
import com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson.DocumentAttributesNumberCountFE;
import com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson.DocumentAttributesNumberDistanceFE;
import com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson.DocumentAttributesSmallestNumberFE;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.context.Bag;
import com.dorsadex.vds.nlp.fe.context.Context;
import com.dorsadex.vds.nlp.fe.context.ContextFE;
import com.dorsadex.vds.nlp.fe.context.Count;
import com.dorsadex.vds.nlp.fe.context.Covered;
import com.dorsadex.vds.nlp.fe.context.Focus;
import com.dorsadex.vds.nlp.fe.context.Following;
import com.dorsadex.vds.nlp.fe.context.Ngram;
import com.dorsadex.vds.nlp.fe.context.Preceding;
import com.dorsadex.vds.nlp.hypermodel.classify.generic.config.GenericClassificationFeatureExtractorsDictionaryProvider;
import com.dorsadex.vds.nlp.model.configuration.DataLookup;
import com.dorsadex.vds.nlp.model.configuration.DataProvider;
import com.dorsadex.vds.nlp.model.configuration.DefaultComponentRegistry;
import com.dorsadex.vds.nlp.model.configuration.annotation.Group;
import com.dorsadex.vds.sdk.api.hpo.Dimensions;
import com.dorsadex.vds.sdk.api.hpo.ParameterSpace;
import com.dorsadex.vds.sdk.api.hypermodel.ComponentRegistry;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.nlp.component.fe.FocusElementKeywordsFE;
import com.dorsadex.vds.sdk.nlp.component.fe.FocusElementKeywordsFrequencyFE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.cleartk.ne.type.NamedEntityMention;
import org.cleartk.token.type.Sentence;
import org.cleartk.token.type.Token;

import utils.SimilarityUtilities;

/**
 * Component keys are the Named strings, and configureHPO refers to components by those same
 * strings, so renaming a constant or a Named value changes which component a search dimension
 * points at.
 */
@ModelConfiguration
public final class GenericClassificationFEConfig {

    /**
     * Group labels compared with each component's Group values in configureHPO; eight methods here
     * carry the sample label and four carry the keyword label.
     */
    public static final String GROUP_GENERIC_CLASSIFICATION_SAMPLE = "GENERIC_CLASSIFICATION_SAMPLE";
    /**
     * Only joins the searched groups when the keyword lookup yields a non-empty collection, so the
     * four methods tagged with it drop out of the search space otherwise.
     */
    public static final String GROUP_GENERIC_CLASSIFICATION_BASED_ON_KEYWORD = "GENERIC_CLASSIFICATION_BASED_ON_KEYWORD";

    //Parameter names
    public static final String CONFIG_PARAMETER_KEYWORDS = "keywords";

    /**
     * Shared by the DataLookup built in init and the Named provider method at the end of the
     * class; both must use this same string or the lookup will not reach that provider.
     */
    public static final String FE_KEYWORDS_DICTIONARY_PROVIDER = "feKeywordDictionaryProvider";
    /**
     * Passed together with textParts to the DocumentAttributes extractors in
     * documentAttributeGroup; the binary-choice list passes textParts alone.
     */
    private static final String GOLD_VALUE = "goldValue";

    /**
     * Keys of the first two are referenced directly by configureHPO; the remaining keys name
     * Group-tagged methods that configureHPO finds through the registry instead.
     */
    public static final String GENERIC_CLASSIFICATION_FIXED_SET_FE = "genericClassificationFixedSetFE";
    public static final String GENERIC_CLASSIFICATION_BINARY_CHOICE_FE = "genericClassificationBinaryChoiceFE";
    public static final String DOCUMENT_POSITION_IN_COVERING_FE = "documentPositionInCoveringFE";
    /**
     * Also used as the ContextFE name of the first extractor in tokenCountGroup and of the first
     * extractor in documentAttributeGroup, so both features carry the same name string.
     */
    public static final String TOKEN_COUNT_FE = "tokenCountFE";
    public static final String TOTAL_NUMBER_OF_COVERED_ANNOTATIONS_FE = "totalNumberOfCoveredAnnotationsFE";
    public static final String INSIDE_TABLE_TOKEN_COUNT_FE = "insideTableTokenCountFE";
    public static final String COLUMN_FE = "columnFE";
    public static final String N_GRAM_FE = "nGramFE";
    public static final String DOCUMENT_ATTRIBUTE_FE = "documentAttributeFE";
    public static final String TOKEN_SHAPE_FE = "tokenShapeFE";

    /**
     * Stays null until init runs, so configureHPO and each keyword group method need init to have
     * been called before they call get on it.
     */
    private DataLookup<Collection<String>> feKeywordsDictionaryLookup;

    /**
     * Lifecycle hook that receives the registry; it only constructs the lookup bound to the
     * provider key and does not read it, so the keyword collection is fetched later by each get
     * call.
     */
    @PostConstruct
    public void init(ComponentRegistry registry) {
        feKeywordsDictionaryLookup = new DataLookup<>(FE_KEYWORDS_DICTIONARY_PROVIDER, registry);
    }

    /**
     * Returns the search space for classification features: one required dimension for the
     * fixed-set extractor, one optional array dimension for the binary-choice list, then one
     * optionalOne dimension per registered FeatureExtractor component whose Group values overlap
     * the active groups. With no keywords, only sample-tagged components qualify; with keywords,
     * components tagged with either label qualify.
     */
    @Named("classificationFEParameterSpace")
    public ParameterSpace configureHPO(DefaultComponentRegistry registry,
                                       ConfigurationContext configurationContext) {
        // The sample group is always searched; the list is rebuilt on each call, so a change in
        // the keyword lookup between calls changes the result.
        List<String> groupNames = new ArrayList<>();
        groupNames.add(GROUP_GENERIC_CLASSIFICATION_SAMPLE);
        // CollectionUtils.isNotEmpty returns false for both null and an empty collection, so a
        // provider that yields nothing leaves the keyword-based groups out entirely.
        if (CollectionUtils.isNotEmpty(feKeywordsDictionaryLookup.get())) {
            groupNames.add(GROUP_GENERIC_CLASSIFICATION_BASED_ON_KEYWORD);
        }

        // The two fixed dimensions are added before the group-driven ones; componentToArray turns
        // the binary-choice list into the array form the optional dimension takes.
        ParameterSpace.Builder builder = new ParameterSpace.Builder();
        // configuring HPO
        builder
                // required single choice among dimensions
                .add(Dimensions.required(GENERIC_CLASSIFICATION_FIXED_SET_FE))
                // optional array of inner elements for binary classification
                .add(Dimensions.optional(registry.componentToArray(GENERIC_CLASSIFICATION_BINARY_CHOICE_FE)));

        // The registry returns a map from component name to its Group annotation; disjoint is true
        // when the two lists share nothing, so the negated test keeps any component whose Group
        // values share at least one label with groupNames. For example, a component tagged with
        // both labels passes even when only the sample group is active.
        Collection<String> components = registry.findAllComponentsWithAnnotationAndType(Group.class, FeatureExtractor.class)
                .entrySet()
                .stream()
                // check whether group values have intersection with groups from configuration
                .filter(e -> !Collections.disjoint(Arrays.asList(e.getValue().value()), groupNames))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        // Each kept component becomes its own optionalOne dimension over its array of extractors,
        // so every Group-tagged method adds exactly one dimension, added in the stream's encounter
        // order over the map's entries.
        components.forEach(component -> builder.add(Dimensions.optionalOne(registry.componentToArray(component))));
        return builder.build();
    }

    /*****************************************************************************
     **************************      Options list      ***************************
     ****************************************************************************/
    @Named(GENERIC_CLASSIFICATION_FIXED_SET_FE)
    public FeatureExtractor genericClassificationFixedSetFE() {
        // Wraps one ContextFE named NerCountFE that iterates NamedEntityMention annotations, turns
        // each into the value at its mentionType path, and applies a count over covered elements;
        // configureHPO makes this the required dimension.
        return new FeatureExtractorAdapter(
                new ContextFE("NerCountFE",
                        // type to iterate
                        NamedEntityMention.class,
                        // transform to NLP string
                        new TypePathFE(NamedEntityMention.class, "mentionType"),
                        // count covered elements
                        new Count(new Covered())
                ));
    }

    /**
     * Returns four extractors as one list; configureHPO refers to it by this key and passes it
     * through componentToArray into the optional dimension.
     */
    @Named(GENERIC_CLASSIFICATION_BINARY_CHOICE_FE)
    public List<FeatureExtractor> genericClassificationBinaryChoiceFE() {
        // Order here is the order of the array built from this list.
        List<FeatureExtractor> fes = new ArrayList<>();
        // Reads only the textParts attribute, whereas the document-attribute extractors in
        // documentAttributeGroup also read goldValue.
        fes.add(new FeatureExtractorAdapter(
                new DocumentAttributesFE(Arrays.asList("textParts"))
        ));
        // Takes no constructor arguments, unlike its use inside a DocumentAttribute ContextFE
        // later in this class.
        fes.add(new FeatureExtractorAdapter(
                new NumericTokenRatioFE()
        ));
        fes.add(new FeatureExtractorAdapter(
                new CoveredTextLengthFE()
        ));
        // Same iteration and mentionType mapping as the fixed-set extractor, but applies Covered
        // without Count, so it yields the covered mention type strings rather than a count.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("NerTypeFE",
                        // type to iterate
                        NamedEntityMention.class,
                        // transform to NLP string
                        new TypePathFE(NamedEntityMention.class, "mentionType"),
                        new Covered()
                )));
        return fes;
    }

    /**
     * Returns twelve position extractors, each pairing an inner annotation type with a covering
     * one and lowercasing through LowerCaseFE. Token, Sentence and Page are placed within the
     * whole document; Token is placed within sentence, line, cell, row, table, page, block and
     * named entity mention; Sentence is placed within page.
     */
    @Named(DOCUMENT_POSITION_IN_COVERING_FE)
    @Group(GROUP_GENERIC_CLASSIFICATION_SAMPLE)
    public List<FeatureExtractor> positionGroup() {
        // Each entry is wrapped in FeatureExtractorAdapter so the list holds the FeatureExtractor
        // type the registry expects.
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new FeatureExtractorAdapter(
                new DocumentPositionInCoveringFE(
                        Token.class,
                        DocumentAnnotation.class,
                        new LowerCaseFE()
                ))
        );
        // Sentence is written fully qualified here even though it is also imported; both forms
        // name org.cleartk.token.type.Sentence.
        fes.add(new FeatureExtractorAdapter(
                new DocumentPositionInCoveringFE(
                        org.cleartk.token.type.Sentence.class,
                        DocumentAnnotation.class,
                        new LowerCaseFE()
                ))
        );
        fes.add(new FeatureExtractorAdapter(
                new DocumentPositionInCoveringFE(
                        PageAnnotation.class,
                        DocumentAnnotation.class,
                        new LowerCaseFE()
                ))
        );
        // From here on the covering type is narrower than the whole document, starting with the
        // sentence.
        fes.add(new FeatureExtractorAdapter(
                new DocumentPositionInCoveringFE(
                        Token.class,
                        org.cleartk.token.type.Sentence.class,
                        new LowerCaseFE()
                ))
        );
        fes.add(new FeatureExtractorAdapter(
                new DocumentPositionInCoveringFE(
                        Token.class,
                        LineAnnotation.class,
                        new LowerCaseFE()
                ))
        );
        fes.add(new FeatureExtractorAdapter(
                new DocumentPositionInCoveringFE(
                        Token.class,
                        CellAnnotation.class,
                        new LowerCaseFE()
                ))
        );
        fes.add(new FeatureExtractorAdapter(
                new DocumentPositionInCoveringFE(
                        Token.class,
                        RowAnnotation.class,
                        new LowerCaseFE()
                ))
        );
        fes.add(new FeatureExtractorAdapter(
                new DocumentPositionInCoveringFE(
                        Token.class,
                        TableAnnotation.class,
                        new LowerCaseFE()
                ))
        );
        fes.add(new FeatureExtractorAdapter(
                new DocumentPositionInCoveringFE(
                        Token.class,
                        PageAnnotation.class,
                        new LowerCaseFE()
                ))
        );
        fes.add(new FeatureExtractorAdapter(
                new DocumentPositionInCoveringFE(
                        Token.class,
                        BlockAnnotation.class,
                        new LowerCaseFE()
                ))
        );
        // Covering type is a named entity mention, so tokens are placed within entity spans rather
        // than layout units.
        fes.add(new FeatureExtractorAdapter(
                new DocumentPositionInCoveringFE(
                        Token.class,
                        NamedEntityMention.class,
                        new LowerCaseFE()
                ))
        );
        // The only pair that places a sentence, rather than a token, within a page.
        fes.add(new FeatureExtractorAdapter(
                new DocumentPositionInCoveringFE(
                        org.cleartk.token.type.Sentence.class,
                        PageAnnotation.class,
                        new LowerCaseFE()
                ))
        );
        return fes;
    }

    /**
     * Returns nine count-style extractors. The token and special-character counts iterate Token;
     * the sentence count and the last five, built on digit-group, integer and capital-character
     * mappers, iterate Sentence. DocumentTextLengthFE stands alone without a ContextFE.
     */
    @Named(TOKEN_COUNT_FE)
    @Group(GROUP_GENERIC_CLASSIFICATION_SAMPLE)
    public List<FeatureExtractor> tokenCountGroup() {
        List<FeatureExtractor> fes = new ArrayList<>();
        // Named with the TOKEN_COUNT_FE constant; each Token is lowercased through
        // AdvancedLowerCaseFE before the count over covered elements.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE(TOKEN_COUNT_FE,
                        // type to iterate
                        Token.class,
                        // transform to NLP string
                        new AdvancedLowerCaseFE(),
                        // count covered elements
                        new Count(new Covered())
                )));
        // A single document-level length value, with no iteration type or counting context around
        // it.
        fes.add(new FeatureExtractorAdapter(
                new DocumentTextLengthFE()
        ));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("sentenceCountFE",
                        // type to iterate
                        org.cleartk.token.type.Sentence.class,
                        // transform to NLP string
                        new AdvancedLowerCaseFE(),
                        // count covered elements
                        new Count(new Covered())
                )));
        // Maps each Token through SpecialCharFE before counting, so the count is grouped by that
        // mapper's output.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("specialCharCountFE",
                        // type to iterate
                        Token.class,
                        // transform to NLP string
                        new SpecialCharFE(),
                        // count covered elements
                        new Count(new Covered())
                )));
        // The digit-group mappers here use their no-argument constructors; documentAttributeGroup
        // builds the same classes with false.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("digitGroupFloatCountFE",
                        // type to iterate
                        org.cleartk.token.type.Sentence.class,
                        // transform to NLP string
                        new IsDigitGroupFloatFE(),
                        // count covered elements
                        new Count(new Covered())
                )));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("digitGroupIntegerCountFE",
                        // type to iterate
                        org.cleartk.token.type.Sentence.class,
                        // transform to NLP string
                        new IsDigitGroupIntegerFE(),
                        // count covered elements
                        new Count(new Covered())
                )));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("digitGroupNumberCountFE",
                        // type to iterate
                        org.cleartk.token.type.Sentence.class,
                        // transform to NLP string
                        new IsDigitGroupNumberFE(),
                        // count covered elements
                        new Count(new Covered())
                )));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("integerCountFE",
                        // type to iterate
                        org.cleartk.token.type.Sentence.class,
                        // transform to NLP string
                        new IsIntegerFE(),
                        // count covered elements
                        new Count(new Covered())
                )));
        // Name string kept exactly as written, since it is the feature name this extractor emits.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("capicalCharAndNumberCountFE",
                        // type to iterate
                        org.cleartk.token.type.Sentence.class,
                        // transform to NLP string
                        new IsCapitalCharAndNumberOnlyFE(),
                        // count covered elements
                        new Count(new Covered())
                )));
        return fes;
    }

    /**
     * Returns six extractors, one per annotation type: table, block, row, cell, line and token, in
     * that order; sentences and pages are not counted here.
     */
    @Named(TOTAL_NUMBER_OF_COVERED_ANNOTATIONS_FE)
    @Group(GROUP_GENERIC_CLASSIFICATION_SAMPLE)
    public List<FeatureExtractor> annotationCountInDocGroup() {
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new FeatureExtractorAdapter(new TotalNumberOfCoveredAnnotationsFE(TableAnnotation.class)));
        fes.add(new FeatureExtractorAdapter(new TotalNumberOfCoveredAnnotationsFE(BlockAnnotation.class)));
        fes.add(new FeatureExtractorAdapter(new TotalNumberOfCoveredAnnotationsFE(RowAnnotation.class)));
        fes.add(new FeatureExtractorAdapter(new TotalNumberOfCoveredAnnotationsFE(CellAnnotation.class)));
        fes.add(new FeatureExtractorAdapter(new TotalNumberOfCoveredAnnotationsFE(LineAnnotation.class)));
        fes.add(new FeatureExtractorAdapter(new TotalNumberOfCoveredAnnotationsFE(Token.class)));
        return fes;
    }

    /**
     * Declared static, unlike the other factory methods, and reads no instance state; it returns
     * the four combinations of token type Numeric or All with result type AbsoluteValue or Ratio,
     * that is two times two entries.
     */
    @Named(INSIDE_TABLE_TOKEN_COUNT_FE)
    @Group(GROUP_GENERIC_CLASSIFICATION_SAMPLE)
    public static List<FeatureExtractor> tokenRatioInTableGroup() {
        List<FeatureExtractor> fes = new ArrayList<>();
        // Numeric tokens as an absolute value, followed by the same token type as a ratio.
        fes.add(new FeatureExtractorAdapter(
                new InsideTableTokenCountFE(InsideTableTokenCountFE.TokenType.Numeric, InsideTableTokenCountFE.RatioType.AbsoluteValue)
        ));
        fes.add(new FeatureExtractorAdapter(
                new InsideTableTokenCountFE(InsideTableTokenCountFE.TokenType.Numeric, InsideTableTokenCountFE.RatioType.Ratio)
        ));
        // Same pair of result types for all tokens.
        fes.add(new FeatureExtractorAdapter(
                new InsideTableTokenCountFE(InsideTableTokenCountFE.TokenType.All, InsideTableTokenCountFE.RatioType.AbsoluteValue)
        ));
        fes.add(new FeatureExtractorAdapter(
                new InsideTableTokenCountFE(InsideTableTokenCountFE.TokenType.All, InsideTableTokenCountFE.RatioType.Ratio)
        ));
        return fes;
    }

    /**
     * Returns two column extractors: a per-table count built on CellTotalColumnsInTableFE and a
     * single document-level maximum.
     */
    @Named(COLUMN_FE)
    @Group(GROUP_GENERIC_CLASSIFICATION_SAMPLE)
    public List<FeatureExtractor> columnGroup() {
        List<FeatureExtractor> fes = new ArrayList<>();
        // Iterates TableAnnotation, maps each table through CellTotalColumnsInTableFE, then counts
        // over covered elements.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("totalColumnsInDocumentFE",
                        // type to iterate
                        TableAnnotation.class,
                        // transform to NLP string
                        new CellTotalColumnsInTableFE(),
                        // count covered elements
                        new Count(new Covered())
                )));
        fes.add(new FeatureExtractorAdapter(
                new MaxTableColumnsInDocumentFE()
        ));
        return fes;
    }

    /**
     * Returns ten token n-gram extractors, each a ContextFE over Token wrapped in a
     * BoundsDecorator given Sentence and Token. They are the focus alone, focus with Following(1)
     * to Following(4), Preceding(1) to Preceding(4) with focus, and one combined extractor. The
     * first nine lowercase through AdvancedLowerCaseFE.
     */
    @Named(N_GRAM_FE)
    @Group(GROUP_GENERIC_CLASSIFICATION_SAMPLE)
    public List<FeatureExtractor> nGramGroup() {
        List<FeatureExtractor> fes = new ArrayList<>();
        // Focus alone gives the single-token feature for each Token.
        fes.add(new FeatureExtractorAdapter(
                new BoundsDecorator(
                        org.cleartk.token.type.Sentence.class,
                        Token.class,
                        new ContextFE(Token.class,
                                new AdvancedLowerCaseFE(),
                                new Focus())
                )));
        // Ngram.of combines the focus with Following(1); the next three blocks raise the argument
        // to 2, 3 and 4 with the same mapper and bounds.
        fes.add(
                new FeatureExtractorAdapter(
                        new BoundsDecorator(
                                org.cleartk.token.type.Sentence.class,
                                Token.class,
                                new ContextFE(Token.class,
                                        new AdvancedLowerCaseFE(),
                                        Ngram.of(new Focus(), new Following(1))
                                )
                        )));
        fes.add(
                new FeatureExtractorAdapter(
                        new BoundsDecorator(
                                org.cleartk.token.type.Sentence.class,
                                Token.class,
                                new ContextFE(Token.class,
                                        new AdvancedLowerCaseFE(),
                                        Ngram.of(new Focus(), new Following(2))
                                )
                        )));
        fes.add(
                new FeatureExtractorAdapter(
                        new BoundsDecorator(
                                org.cleartk.token.type.Sentence.class,
                                Token.class,
                                new ContextFE(Token.class,
                                        new AdvancedLowerCaseFE(),
                                        Ngram.of(new Focus(), new Following(3))
                                )
                        )));
        fes.add(
                new FeatureExtractorAdapter(
                        new BoundsDecorator(
                                org.cleartk.token.type.Sentence.class,
                                Token.class,
                                new ContextFE(Token.class,
                                        new AdvancedLowerCaseFE(),
                                        Ngram.of(new Focus(), new Following(4))
                                )
                        )));
        // Mirror of the four blocks above, with Preceding placed before Focus and arguments 1 to
        // 4.
        fes.add(
                new FeatureExtractorAdapter(
                        new BoundsDecorator(
                                org.cleartk.token.type.Sentence.class,
                                Token.class,
                                new ContextFE(Token.class,
                                        new AdvancedLowerCaseFE(),
                                        Ngram.of(new Preceding(1), new Focus())
                                )
                        )));
        fes.add(
                new FeatureExtractorAdapter(
                        new BoundsDecorator(
                                org.cleartk.token.type.Sentence.class,
                                Token.class,
                                new ContextFE(Token.class,
                                        new AdvancedLowerCaseFE(),
                                        Ngram.of(new Preceding(2), new Focus())
                                )
                        )));
        fes.add(
                new FeatureExtractorAdapter(
                        new BoundsDecorator(
                                org.cleartk.token.type.Sentence.class,
                                Token.class,
                                new ContextFE(Token.class,
                                        new AdvancedLowerCaseFE(),
                                        Ngram.of(new Preceding(3), new Focus())
                                )
                        )));
        fes.add(
                new FeatureExtractorAdapter(
                        new BoundsDecorator(
                                org.cleartk.token.type.Sentence.class,
                                Token.class,
                                new ContextFE(Token.class,
                                        new AdvancedLowerCaseFE(),
                                        Ngram.of(new Preceding(4), new Focus())
                                )
                        )));
        // Differs from the nine above in two ways: it maps through LowerCaseFE instead of
        // AdvancedLowerCaseFE, and it passes five context elements to one ContextFE, the focus
        // plus the four focus-following n-grams.
        fes.add(
                new FeatureExtractorAdapter(
                        new BoundsDecorator(
                                org.cleartk.token.type.Sentence.class,
                                Token.class,
                                new ContextFE(Token.class,
                                        new LowerCaseFE(),
                                        new Focus(),
                                        Ngram.of(new Focus(), new Following(1)),
                                        Ngram.of(new Focus(), new Following(2)),
                                        Ngram.of(new Focus(), new Following(3)),
                                        Ngram.of(new Focus(), new Following(4))
                                )
                        )));
        // The list order is the order of the array configureHPO builds from this component.
        return fes;
    }

    /**
     * Returns fourteen extractors that mostly iterate DocumentAttribute annotations. They mix
     * nested token counts, a bag of words, number statistics over the textParts and goldValue
     * attributes, character-class counts, a currency mapper and token positions within an
     * attribute.
     */
    @Named(DOCUMENT_ATTRIBUTE_FE)
    @Group(GROUP_GENERIC_CLASSIFICATION_SAMPLE)
    public List<FeatureExtractor> documentAttributeGroup() {
        List<FeatureExtractor> fes = new ArrayList<>();
        // Nested ContextFE: the outer one iterates DocumentAttribute and applies Covered, while
        // the inner one counts the covered lowercased tokens of each attribute. The outer name is
        // the same TOKEN_COUNT_FE string as the first tokenCountGroup extractor.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE(TOKEN_COUNT_FE,
                        // type to iterate
                        DocumentAttribute.class,
                        // transform to NLP string
                        new ContextFE(
                                // type to iterate
                                Token.class,
                                // transform to NLP string
                                new AdvancedLowerCaseFE(),
                                // count covered elements
                                new Count(new Covered())),
                        new Covered()
                )));
        // Same two attribute names as the number extractors below, plus a numeric argument of 3.
        fes.add(new FeatureExtractorAdapter(
                new DocumentAttributesNGramFE(Arrays.asList("textParts", GOLD_VALUE), 3)
        ));
        // This and the next two, together with the largest-number extractor at the end of the
        // method, all take the same textParts and goldValue list.
        fes.add(new FeatureExtractorAdapter(
                new DocumentAttributesNumberDistanceFE(Arrays.asList("textParts", GOLD_VALUE))
        ));
        fes.add(new FeatureExtractorAdapter(
                new DocumentAttributesNumberCountFE(Arrays.asList("textParts", GOLD_VALUE))
        ));
        fes.add(new FeatureExtractorAdapter(
                new DocumentAttributesSmallestNumberFE(Arrays.asList("textParts", GOLD_VALUE))
        ));
        // Applies Covered without Count, so the NumericTokenRatioFE value of each attribute is
        // used rather than a count of values.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("numRatioFE",
                        // type to iterate
                        DocumentAttribute.class,
                        // transform to NLP string
                        new NumericTokenRatioFE(),
                        new Covered()
                )));
        // Same name string as the special-character count in tokenCountGroup, but iterates
        // DocumentAttribute instead of Token.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("specialCharCountFE",
                        // type to iterate
                        DocumentAttribute.class,
                        // transform to NLP string
                        new SpecialCharFE(),
                        // count covered elements
                        new Count(new Covered())
                )));
        // Passes false to IsDigitGroupIntegerFE, whereas tokenCountGroup uses the no-argument
        // constructor of the same class; the number and float variants below follow the same
        // pattern.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("digitGroupIntegerCountFE",
                        // type to iterate
                        DocumentAttribute.class,
                        // transform to NLP string
                        new IsDigitGroupIntegerFE(false),
                        // count covered elements
                        new Count(new Covered())
                )));
        // Inner ContextFE lowercases the tokens covered by each attribute and collects them with
        // Bag instead of Count, so this yields the attribute's words rather than a number.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("bagOfWordsFE",
                        // type to iterate
                        DocumentAttribute.class,
                        // transform to NLP string
                        new ContextFE(
                                // type to iterate
                                Token.class,
                                // transform to NLP string
                                new LowerCaseFE(),
                                // bag of covered elements
                                new Bag(new Covered())),
                        new Covered()
                )));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("digitGroupNumberCountFE",
                        // type to iterate
                        DocumentAttribute.class,
                        // transform to NLP string
                        new IsDigitGroupNumberFE(false),
                        // count covered elements
                        new Count(new Covered())
                )));
        // Same position pattern as positionGroup, with DocumentAttribute as the covering type.
        fes.add(new FeatureExtractorAdapter(
                new DocumentPositionInCoveringFE(
                        Token.class,
                        DocumentAttribute.class,
                        new LowerCaseFE())));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("digitGroupFloatCountFE",
                        // type to iterate
                        DocumentAttribute.class,
                        // transform to NLP string
                        new IsDigitGroupFloatFE(false),
                        // count covered elements
                        new Count(new Covered())
                )));
        // Applies Covered without Count, so each attribute contributes its CurrencyCharFE value.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("currencyCharFE",
                        // type to iterate
                        DocumentAttribute.class,
                        // transform to NLP string
                        new CurrencyCharFE(),
                        new Covered()
                )));
        fes.add(new FeatureExtractorAdapter(
                new DocumentAttributesLargestNumberFE(Arrays.asList("textParts", GOLD_VALUE))
        ));
        return fes;
    }

    /**
     * Returns eight extractors that each iterate Token, map it through a character-pattern or
     * capitalization mapper, and count the covered results. They use the Count.of factory rather
     * than new Count, and their names run from countsExtractor1FE to countsExtractor8FE in list
     * order.
     */
    @Named(TOKEN_SHAPE_FE)
    @Group(GROUP_GENERIC_CLASSIFICATION_SAMPLE)
    public List<FeatureExtractor> tokenShapeGroup() {
        List<FeatureExtractor> fes = new ArrayList<>();
        // CharacterPatternFE comes first; the next five entries use the specific CharPattern
        // mapper classes in the imported order.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("countsExtractor1FE",
                        // type to iterate
                        Token.class,
                        // transform to NLP string
                        new CharacterPatternFE(),
                        // count covered elements
                        Count.of(new Covered()))));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("countsExtractor2FE",
                        // type to iterate
                        Token.class,
                        // transform to NLP string
                        new CharPatternX1x1NFE(),
                        // count covered elements
                        Count.of(new Covered()))));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("countsExtractor3FE",
                        // type to iterate
                        Token.class,
                        // transform to NLP string
                        new CharPatternX1x2N3FE(),
                        // count covered elements
                        Count.of(new Covered()))));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("countsExtractor4FE",
                        // type to iterate
                        Token.class,
                        // transform to NLP string
                        new CharPatternX1xN3FE(),
                        // count covered elements
                        Count.of(new Covered()))));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("countsExtractor5FE",
                        // type to iterate
                        Token.class,
                        // transform to NLP string
                        new CharPatternXx2N3FE(),
                        // count covered elements
                        Count.of(new Covered()))));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("countsExtractor6FE",
                        // type to iterate
                        Token.class,
                        // transform to NLP string
                        new CharPatternXxNFE(),
                        // count covered elements
                        Count.of(new Covered()))));
        // From here the mappers test whole-token capitalization and allowed character sets instead
        // of character patterns.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("countsExtractor7FE",
                        // type to iterate
                        Token.class,
                        // transform to NLP string
                        new IsAllTextCapitalizedFE(),
                        // count covered elements
                        Count.of(new Covered()))));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("countsExtractor8FE",
                        // type to iterate
                        Token.class,
                        // transform to NLP string
                        new IsCapitalCharOrNumberOrHyphenOrStarOnlyFE(),
                        // count covered elements
                        Count.of(new Covered()))));
        return fes;
    }

    /**
     * Returns seven extractors that test for keyword presence: one on the focus element and six on
     * the covering sentence, cell, row, table, block and page. The keyword collection is read from
     * the lookup on each call.
     */
    @Named("keyYesNoFE")
    @Group(GROUP_GENERIC_CLASSIFICATION_BASED_ON_KEYWORD)
    public List<FeatureExtractor> keywordYesNoGroup() {
        // The same collection reference is passed to all seven extractors below.
        Collection<String> keywords = feKeywordsDictionaryLookup.get();
        List<FeatureExtractor> fes = new ArrayList<>();
        // Added without FeatureExtractorAdapter, since FocusElementKeywordsFE already fits the
        // FeatureExtractor list type; it targets Content with false as its last argument.
        fes.add(new FocusElementKeywordsFE(keywords, Content.class, false));
        // Each context extractor iterates one annotation type and passes that same type to
        // KeywordsInAnnotationYesNoFE, then applies Covered without Count.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE(
                        "sentenceContextFE",
                        // type to iterate
                        Sentence.class,
                        // transform to NLP string
                        new KeywordsInAnnotationYesNoFE(keywords, Sentence.class, false),
                        new Covered()
                )));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE(
                        "cellContextFE",
                        // type to iterate
                        CellAnnotation.class,
                        // transform to NLP string
                        new KeywordsInAnnotationYesNoFE(keywords, CellAnnotation.class, false),
                        new Covered()
                )));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE(
                        "rowContextFE",
                        // type to iterate
                        RowAnnotation.class,
                        // transform to NLP string
                        new KeywordsInAnnotationYesNoFE(keywords, RowAnnotation.class, false),
                        new Covered()
                )));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE(
                        "tableContextFE",
                        // type to iterate
                        TableAnnotation.class,
                        // transform to NLP string
                        new KeywordsInAnnotationYesNoFE(keywords, TableAnnotation.class, false),
                        new Covered()
                )));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE(
                        "blockContextFE",
                        // type to iterate
                        BlockAnnotation.class,
                        // transform to NLP string
                        new KeywordsInAnnotationYesNoFE(keywords, BlockAnnotation.class, false),
                        new Covered()
                )));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE(
                        "pageContextFE",
                        // type to iterate
                        PageAnnotation.class,
                        // transform to NLP string
                        new KeywordsInAnnotationYesNoFE(keywords, PageAnnotation.class, false),
                        new Covered()
                )));
        return fes;
    }

    /**
     * Mirrors keywordYesNoGroup with the frequency variants, using the same six context names and
     * the same false flag, so the two groups emit identically named context features.
     */
    @Named("keyFreqFE")
    @Group(GROUP_GENERIC_CLASSIFICATION_BASED_ON_KEYWORD)
    public List<FeatureExtractor> keywordFreqGroup() {
        // Fetched again rather than shared with keywordYesNoGroup, so each factory call sees the
        // lookup's current result.
        Collection<String> keywords = feKeywordsDictionaryLookup.get();
        List<FeatureExtractor> fes = new ArrayList<>();
        // Frequency counterpart of the focus-element keyword extractor, again added without an
        // adapter.
        fes.add(new FocusElementKeywordsFrequencyFE(keywords, Content.class, false));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE(
                        "sentenceContextFE",
                        // type to iterate
                        Sentence.class,
                        // transform to NLP string
                        new KeywordsFrequencyInAnnotationFE(keywords, Sentence.class, false),
                        new Covered()
                )));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE(
                        "cellContextFE",
                        // type to iterate
                        CellAnnotation.class,
                        // transform to NLP string
                        new KeywordsFrequencyInAnnotationFE(keywords, CellAnnotation.class, false),
                        new Covered()
                )));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE(
                        "rowContextFE",
                        // type to iterate
                        RowAnnotation.class,
                        // transform to NLP string
                        new KeywordsFrequencyInAnnotationFE(keywords, RowAnnotation.class, false),
                        new Covered()
                )));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE(
                        "tableContextFE",
                        // type to iterate
                        TableAnnotation.class,
                        // transform to NLP string
                        new KeywordsFrequencyInAnnotationFE(keywords, TableAnnotation.class, false),
                        new Covered()
                )));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE(
                        "blockContextFE",
                        // type to iterate
                        BlockAnnotation.class,
                        // transform to NLP string
                        new KeywordsFrequencyInAnnotationFE(keywords, BlockAnnotation.class, false),
                        new Covered()
                )));
        fes.add(new FeatureExtractorAdapter(
                new ContextFE(
                        "pageContextFE",
                        // type to iterate
                        PageAnnotation.class,
                        // transform to NLP string
                        new KeywordsFrequencyInAnnotationFE(keywords, PageAnnotation.class, false),
                        new Covered()
                )));
        return fes;
    }

    /**
     * Returns three Token extractors that score NormalizedLevenshtein similarity to the keywords:
     * the focus token, then nested n-grams of focus with Following(1) and Following(2). Each
     * builds its own SimilarityToKeywordsFE over a fresh ArrayList copy of the keywords.
     */
    @Named("similarityToAllKeywordsFE")
    @Group(GROUP_GENERIC_CLASSIFICATION_BASED_ON_KEYWORD)
    public List<FeatureExtractor> keywordSimilarityToAllGroup() {
        // new ArrayList<>(keywords) below throws NullPointerException if this returns null, so the
        // method needs a non-null collection.
        Collection<String> keywords = feKeywordsDictionaryLookup.get();
        List<FeatureExtractor> fes = new ArrayList<>();
        // Applies Covered to the similarity value of each Token without counting.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE(
                        "tokenSimilarityToAllKeywordsFE",
                        // type to iterate
                        Token.class,
                        // transform to NLP string
                        new SimilarityToKeywordsFE(new ArrayList<>(keywords), SimilarityUtilities.SimilarityType.NormalizedLevenshtein, false),
                        new Covered()
                )));
        // Nests a ContextFE: the outer iterates Token and the inner applies the similarity mapper
        // to the focus-plus-Following(1) n-gram before Covered. Both this and the next extractor
        // carry the name token2SimilarityToAllKeywordsFE.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE(
                        "token2SimilarityToAllKeywordsFE",
                        // type to iterate
                        Token.class,
                        // transform to NLP string
                        new ContextFE(Token.class, new SimilarityToKeywordsFE(new ArrayList<>(keywords),
                                SimilarityUtilities.SimilarityType.NormalizedLevenshtein, false), Ngram.of(
                                new Focus(), new Following(1)),
                                new Covered())
                )));
        // Same nesting as the one above, with Following(2), under the same name string.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE(
                        "token2SimilarityToAllKeywordsFE",
                        // type to iterate
                        Token.class,
                        // transform to NLP string
                        new ContextFE(Token.class, new SimilarityToKeywordsFE(new ArrayList<>(keywords),
                                SimilarityUtilities.SimilarityType.NormalizedLevenshtein, false), Ngram.of(
                                new Focus(), new Following(2)),
                                new Covered())
                )));
        return fes;
    }

    /**
     * Returns three similarity extractors that share one SimilarityToKeywordsFE instance: one over
     * each covered Token, and two focus n-grams with Following(1) and Following(2). The two n-gram
     * extractors are wrapped in BoundsDecorator with DocumentAnnotation, where nGramGroup passes
     * Sentence.
     */
    @Named("keywordSimilarityFE")
    @Group(GROUP_GENERIC_CLASSIFICATION_BASED_ON_KEYWORD)
    public List<FeatureExtractor> keywordSimilarityGroup() {
        Collection<String> keywords = feKeywordsDictionaryLookup.get();
        List<FeatureExtractor> fes = new ArrayList<>();
        // Built once and reused by all three extractors below, so any state it holds is shared
        // among them; the ArrayList copy means later changes to the looked-up collection do not
        // reach it.
        BaseFeatureExtractor similarityKeywordsFE = new SimilarityToKeywordsFE(
                new ArrayList<>(keywords),
                SimilarityUtilities.SimilarityType.NormalizedLevenshtein, false);
        // Named tokenSimilarity and applies Covered to each Token's similarity value.
        fes.add(new FeatureExtractorAdapter(
                new ContextFE("tokenSimilarity", Token.class, similarityKeywordsFE, new Covered())
        ));
        // The inner ContextFE has no name argument, unlike the one above; the decorator receives
        // DocumentAnnotation and Token.
        fes.add(new FeatureExtractorAdapter(new BoundsDecorator(
                DocumentAnnotation.class,
                Token.class,
                new ContextFE(Token.class,
                        similarityKeywordsFE,
                        Ngram.of(new Focus(), new Following(1)))))
        );
        // Same as the one above with Following(2).
        fes.add(new FeatureExtractorAdapter(new BoundsDecorator(
                DocumentAnnotation.class,
                Token.class,
                new ContextFE(Token.class,
                        similarityKeywordsFE,
                        Ngram.of(new Focus(), new Following(2))))
        ));
        return fes;
    }

    /**
     * Registered under the key that init's DataLookup uses, so the keyword collection read in
     * configureHPO and the keyword groups comes from the provider this method returns. Each call
     * builds a new provider from the given IE configuration context.
     */
    @Named(FE_KEYWORDS_DICTIONARY_PROVIDER)
    public DataProvider<Collection<String>> feKeywordsDictionaryProvider(IeConfigurationContext context) {
        return new GenericClassificationFeatureExtractorsDictionaryProvider(context);
    }
}
