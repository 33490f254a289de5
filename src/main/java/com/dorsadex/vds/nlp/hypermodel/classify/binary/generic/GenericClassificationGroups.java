/*
 * Builds feature-extractor groups for a binary document classifier. Each public static method
 * creates a new FEGroup, adds configured extractors to it and returns it. The methods do not call
 * each other and share no state apart from the GOLD_VALUE constant, so no call order is required.
 * The groups cover annotation positions, token and annotation counts, table and column statistics,
 * token n-grams, DocumentAttribute text, token shapes, and keyword presence, frequency and
 * similarity. Many extractors are wrapped in ContextFE, which pairs an annotation type with a
 * per-token extractor and a Context array; the n-gram entries are further wrapped in
 * BoundsDecorator with a bounding annotation type.
 */
package com.dorsadex.vds.nlp.hypermodel.classify.binary.generic;

import com.dorsadex.nlp.uima.fe.BoundsDecorator;
import com.dorsadex.nlp.uima.fe.cell.tableFEs.CellTotalColumnsInTableFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.KeywordsFrequencyInAnnotationFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.KeywordsInAnnotationYesNoFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.NumericTokenRatioFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.SimilarityToKeywordsFE;
import com.dorsadex.nlp.uima.fe.document.DocumentPositionInCoveringFE;
import com.dorsadex.nlp.uima.fe.document.InsideTableTokenCountFE;
import com.dorsadex.nlp.uima.fe.document.MaxTableColumnsInDocumentFE;
import com.dorsadex.nlp.uima.fe.document.TotalNumberOfCoveredAnnotationsFE;
import com.dorsadex.nlp.uima.fe.group.FEGroup;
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
import com.dorsadex.nlp.uima.types.BlockAnnotation;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.DocumentAttribute;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.cleartk.ne.type.NamedEntityMention;
import org.cleartk.token.type.Sentence;
import org.cleartk.token.type.Token;

import utils.SimilarityUtilities;

/**
 * Marked deprecated, so the compiler warns at each use. The class holds only static factory
 * methods and a constant, and has no instance state.
 */
@Deprecated
public class GenericClassificationGroups {

  /**
   * Passed, together with "textParts", in the field list given to each of the five
   * DocumentAttributes* extractors in documentAttributeGroup; changing it changes that list for
   * all five at once.
   */
  private static final String GOLD_VALUE = "goldValue";

  /**
   * Position of tokens, sentences and pages inside their covering annotations.
   */
  public static FEGroup positionGroup() {
    // The group holds twelve extractors. Token is placed against the document and eight narrower
    // covering types, Sentence against the document and the page, and Page against the document.
    // Each entry gets its own new LowerCaseFE instance.
    FEGroup positionGroup = new FEGroup("DocumentPositionInCoveringFE", 3, 1);

    positionGroup.add(new DocumentPositionInCoveringFE(Token.class, DocumentAnnotation.class, new LowerCaseFE()));
    positionGroup.add(new DocumentPositionInCoveringFE(Sentence.class, DocumentAnnotation.class, new LowerCaseFE()));
    positionGroup.add(new DocumentPositionInCoveringFE(PageAnnotation.class, DocumentAnnotation.class,
        new LowerCaseFE()));
    // From here the covering type narrows, so the group asks for a Token's position inside each of
    // eight containers: sentence, line, cell, row, table, page, block and named-entity mention.
    positionGroup.add(new DocumentPositionInCoveringFE(Token.class, Sentence.class, new LowerCaseFE()));
    positionGroup.add(new DocumentPositionInCoveringFE(Token.class, LineAnnotation.class, new LowerCaseFE()));
    positionGroup.add(new DocumentPositionInCoveringFE(Token.class, CellAnnotation.class, new LowerCaseFE()));
    positionGroup.add(new DocumentPositionInCoveringFE(Token.class, RowAnnotation.class, new LowerCaseFE()));
    positionGroup.add(new DocumentPositionInCoveringFE(Token.class, TableAnnotation.class, new LowerCaseFE()));
    positionGroup.add(new DocumentPositionInCoveringFE(Token.class, PageAnnotation.class, new LowerCaseFE()));
    positionGroup.add(new DocumentPositionInCoveringFE(Token.class, BlockAnnotation.class, new LowerCaseFE()));
    positionGroup.add(new DocumentPositionInCoveringFE(Token.class, NamedEntityMention.class, new LowerCaseFE()));
    // Sentence against Page pairs with the Sentence-in-document entry above; no entry places a
    // Sentence inside lines, cells or tables.
    positionGroup.add(new DocumentPositionInCoveringFE(Sentence.class, PageAnnotation.class, new LowerCaseFE()));

    return positionGroup;
  }

  /**
   * Basic information
   * 
   * <ul>
   * <li>document length (valid termination)</li>
   * <li>sentence length (valid termination)</li>
   * </ul>
   */
  public static FEGroup tokenCountGroup() {

    // Every entry except DocumentTextLengthFE is a ContextFE whose context is Count over Covered.
    // Each is applied to either Token or Sentence with a different per-token extractor, and only
    // the name string tells the otherwise identical wrappers apart.
    FEGroup tokenCountGroup = new FEGroup("", 1, 2);


    // number of tokens (valid termination)
    tokenCountGroup.add(new ContextFE("tokenCountFE", Token.class, new AdvancedLowerCaseFE(),
        new Context[] {new Count(new Context[] {new Covered()})}));

    // document length (valid termination)
    tokenCountGroup.add(new DocumentTextLengthFE());

    // number of sentences (valid termination)
    tokenCountGroup.add(new ContextFE("sentenceCountFE", Sentence.class,
        new AdvancedLowerCaseFE(), new Context[] {new Count(new Context[] {new Covered()})}));

    // "specialCharCountFE"
    tokenCountGroup.add(new ContextFE("specialCharCountFE", Token.class, new SpecialCharFE(),
        new Context[] {new Count(new Context[] {new Covered()})}));

    // digit groups count in sentences
    tokenCountGroup.add(new ContextFE("digitGroupFloatCountFE", Sentence.class,
        new IsDigitGroupFloatFE(), new Context[] {new Count(new Context[] {new Covered()})}));
    // The three digit-group extractors here are built with no argument, while
    // documentAttributeGroup builds the same classes with false; editing one set does not affect
    // the other.
    tokenCountGroup.add(new ContextFE("digitGroupIntegerCountFE", Sentence.class,
        new IsDigitGroupIntegerFE(), new Context[] {new Count(new Context[] {new Covered()})}));
    tokenCountGroup.add(new ContextFE("digitGroupNumberCountFE", Sentence.class,
        new IsDigitGroupNumberFE(), new Context[] {new Count(new Context[] {new Covered()})}));
    tokenCountGroup.add(new ContextFE("integerCountFE", Sentence.class, new IsIntegerFE(),
        new Context[] {new Count(new Context[] {new Covered()})}));
    tokenCountGroup.add(new ContextFE("capicalCharAndNumberCountFE", Sentence.class,
        new IsCapitalCharAndNumberOnlyFE(), new Context[] {new Count(new Context[] {new Covered()})}));

    return tokenCountGroup;
  }


  public static FEGroup annotationCountInDocGroup() {
    // The group name comes from getSimpleName, so it reads "TotalNumberOfCoveredAnnotationsFE" and
    // follows any rename of that class. Six instances follow, one per annotation type, from
    // TableAnnotation down to Token.
    FEGroup countAnnotationGroup = new FEGroup(TotalNumberOfCoveredAnnotationsFE.class.getSimpleName(), 0, 1);

    countAnnotationGroup.add(new TotalNumberOfCoveredAnnotationsFE(TableAnnotation.class));
    countAnnotationGroup.add(new TotalNumberOfCoveredAnnotationsFE(BlockAnnotation.class));
    countAnnotationGroup.add(new TotalNumberOfCoveredAnnotationsFE(RowAnnotation.class));
    countAnnotationGroup.add(new TotalNumberOfCoveredAnnotationsFE(CellAnnotation.class));
    countAnnotationGroup.add(new TotalNumberOfCoveredAnnotationsFE(LineAnnotation.class));
    countAnnotationGroup.add(new TotalNumberOfCoveredAnnotationsFE(Token.class));

    return countAnnotationGroup;
  }


  public static FEGroup tokenRatioInTableGroup() {
    // Four extractors cover every pairing of TokenType (Numeric, All) with RatioType
    // (AbsoluteValue, Ratio). Adding a TokenType needs entries for both RatioTypes to keep the
    // same two-by-two pattern.
    FEGroup inTableTokenCountGroup = new FEGroup("InsideTableTokenCount", 0, 1);

    // numeric tokens in tables: absolute count and ratio to all tokens in tables
    inTableTokenCountGroup.add(new InsideTableTokenCountFE(InsideTableTokenCountFE.TokenType.Numeric,
        InsideTableTokenCountFE.RatioType.AbsoluteValue));
    inTableTokenCountGroup.add(new InsideTableTokenCountFE(InsideTableTokenCountFE.TokenType.Numeric,
        InsideTableTokenCountFE.RatioType.Ratio));

    // The same two ratio types are used for TokenType.All as for Numeric above.
    inTableTokenCountGroup.add(new InsideTableTokenCountFE(InsideTableTokenCountFE.TokenType.All,
        InsideTableTokenCountFE.RatioType.AbsoluteValue));
    inTableTokenCountGroup.add(new InsideTableTokenCountFE(InsideTableTokenCountFE.TokenType.All,
        InsideTableTokenCountFE.RatioType.Ratio));

    return inTableTokenCountGroup;
  }

  /**
   * Column based information
   * 
   * <ul>
   * <li>number of columns (valid termination)</li>
   * <li>maximum columns over all tables (valid termination)</li>
   * </ul>
   */
  public static FEGroup columnGroup() {

    // Two extractors: a ContextFE on TableAnnotation with CellTotalColumnsInTableFE and Count over
    // Covered, and a standalone MaxTableColumnsInDocumentFE that takes no arguments.
    FEGroup columnGroup = new FEGroup("Column Group", 0, 1);

    // The number of columns in the given document
    columnGroup.add(new ContextFE("totalColumnsInDocumentFE", TableAnnotation.class, new CellTotalColumnsInTableFE(),
        new Context[] {new Count(new Context[] {new Covered()})}));

    // maximum columns over all tables (valid termination)
    columnGroup.add(new MaxTableColumnsInDocumentFE());

    return columnGroup;
  }

  /**
   * Ngram based information
   * 
   * <ul>
   * <li>focus token</li>
   * <li>2-gram two words (current token, +n following)</li>
   * <li>2-gram two words (current token, preceding n-words)</li>
   * </ul>
   */
  public static FEGroup nGramGroup() {
    // Every entry is a BoundsDecorator with Sentence as the bounding type and Token as the target,
    // holding one ContextFE on Token. The first holds Focus alone. Then come four
    // Focus-plus-Following(n) n-grams and four Preceding(n)-plus-Focus n-grams for n from 1 to 4,
    // and finally one combined extractor.
    FEGroup nGramGroup = new FEGroup("NGram", 2, 2);

    // 2gram (context word, focus) context features
    nGramGroup.add(new BoundsDecorator(Sentence.class, Token.class,
        new ContextFE[] {new ContextFE(Token.class, new AdvancedLowerCaseFE(),
            new Context[] {new Focus()})}));

    // The Following distance rises by one in each of the next four entries, from 1 to 4, and each
    // entry builds its own AdvancedLowerCaseFE.
    nGramGroup.add(new BoundsDecorator(Sentence.class, Token.class,
        new ContextFE[] {new ContextFE(Token.class, new AdvancedLowerCaseFE(),
            new Context[] {Ngram.of(new Context[] {new Focus(), new Following(1)})})}));

    nGramGroup.add(new BoundsDecorator(Sentence.class, Token.class,
        new ContextFE[] {new ContextFE(Token.class, new AdvancedLowerCaseFE(),
            new Context[] {Ngram.of(new Context[] {new Focus(), new Following(2)})})}));

    nGramGroup.add(new BoundsDecorator(Sentence.class, Token.class,
        new ContextFE[] {new ContextFE(Token.class, new AdvancedLowerCaseFE(),
            new Context[] {Ngram.of(new Context[] {new Focus(), new Following(3)})})}));

    nGramGroup.add(new BoundsDecorator(Sentence.class, Token.class,
        new ContextFE[] {new ContextFE(Token.class, new AdvancedLowerCaseFE(),
            new Context[] {Ngram.of(new Context[] {new Focus(), new Following(4)})})}));

    // Here Preceding(n) is listed before Focus in the Ngram array, the reverse of the Focus-first
    // order used with Following above; n again runs from 1 to 4.
    nGramGroup.add(new BoundsDecorator(Sentence.class, Token.class,
        new ContextFE[] {new ContextFE(Token.class, new AdvancedLowerCaseFE(),
            new Context[] {Ngram.of(new Context[] {new Preceding(1), new Focus()})})}));

    nGramGroup.add(new BoundsDecorator(Sentence.class, Token.class,
        new ContextFE[] {new ContextFE(Token.class, new AdvancedLowerCaseFE(),
            new Context[] {Ngram.of(new Context[] {new Preceding(2), new Focus()})})}));

    nGramGroup.add(new BoundsDecorator(Sentence.class, Token.class,
        new ContextFE[] {new ContextFE(Token.class, new AdvancedLowerCaseFE(),
            new Context[] {Ngram.of(new Context[] {new Preceding(3), new Focus()})})}));

    nGramGroup.add(new BoundsDecorator(Sentence.class, Token.class,
        new ContextFE[] {new ContextFE(Token.class, new AdvancedLowerCaseFE(),
            new Context[] {Ngram.of(new Context[] {new Preceding(4), new Focus()})})}));


    // Number in Sequence feature

    nGramGroup.add(new BoundsDecorator(
        Sentence.class,
        Token.class,
        new ContextFE[] {new ContextFE(Token.class, new LowerCaseFE(), new Context[] {
            new Focus(), Ngram.of(new Context[] {new Focus(), new Following(1)}),
            Ngram.of(new Context[] {new Focus(), new Following(2)}),
            Ngram.of(new Context[] {new Focus(), new Following(3)}),
            Ngram.of(new Context[] {new Focus(), new Following(4)})})}));

    // The returned group holds ten BoundsDecorator entries. The last one differs from the rest in
    // two ways: it uses LowerCaseFE instead of AdvancedLowerCaseFE, and it lists Focus plus the
    // four Focus-Following n-grams as five contexts of a single ContextFE.
    return nGramGroup;
  }

  /**
   * Document attributes group.
   * 
   * <ul>
   * <li>Number of tokens token group</li>
   * <li>Document attributes ngram cells (document attributes label -> next attribute label)</li>
   * <li>Document attributes number distance</li>
   * <li>Document attributes number count</li>
   * <li>Document attributes smallest number</li>
   * <li>Ratio of numeric tokens to non numeric tokens</li>
   * <li>Count of special characters token</li>
   * <li>Count of digit groups of integers</li>
   * <li>Bag of words document attributes tokens</li>
   * <li>Count of digit groups of numbers token</li>
   * <li>Document Attributes in Position of Covering token</li>
   * <li>Count of digit groups of float token</li>
   * <li>Currency token</li>
   * <li>Document attributes largest number</li>
   * </ul>
   */
  public static FEGroup documentAttributeGroup() {
    // The fourteen entries all concern DocumentAttribute annotations. Apart from one
    // DocumentPositionInCoveringFE, each follows one of three shapes. The first is a ContextFE on
    // DocumentAttribute around a per-token extractor, with Covered or Count over Covered. The
    // second is a ContextFE on DocumentAttribute around a nested ContextFE on Token. The third is
    // a DocumentAttributes* extractor given its own Arrays.asList("textParts", GOLD_VALUE) list,
    // which is fixed-size.
    FEGroup docAttrGroup = new FEGroup("DocumentAttributeGroup", 1, 3);

    // number of tokens in the document attributes (valid termination)
    docAttrGroup
        .add(new ContextFE(
            "tokenCountFE",
            DocumentAttribute.class,
            new ContextFE(Token.class, new AdvancedLowerCaseFE(), new Context[] {new Count(
                new Context[] {new Covered()})}), new Context[] {new Covered()}));

    // NGram features generated from the DocumentAttribute text value
    docAttrGroup.add(new DocumentAttributesNGramFE(Arrays.asList("textParts", GOLD_VALUE), 3));

    // Numeric Encodings for the DocumentAttribute number feature.
    // Finds the document attributes with digit terms and over number distances.
    docAttrGroup.add(new DocumentAttributesNumberDistanceFE(Arrays.asList("textParts", GOLD_VALUE)));
    // Finds the document attributes with digit terms and over number counts
    docAttrGroup.add(new DocumentAttributesNumberCountFE(Arrays.asList("textParts", GOLD_VALUE)));
    // Finds the document attributes with digit terms and over numbers
    docAttrGroup.add(new DocumentAttributesSmallestNumberFE(Arrays.asList("textParts", GOLD_VALUE)));

    // ratio of numeric tokens in document attributes (valid termination)
    docAttrGroup.add(new ContextFE("numRatioFE", DocumentAttribute.class,
        new NumericTokenRatioFE(), new Context[] {new Covered()}));

    // count of special characters within the document attributes (valid termination)
    docAttrGroup.add(new ContextFE("specialCharCountFE", DocumentAttribute.class,
        new SpecialCharFE(), new Context[] {new Count(new Context[] {new Covered()})}));

    // digit group features (valid termination)
    docAttrGroup.add(new ContextFE("digitGroupIntegerCountFE", DocumentAttribute.class,
        new IsDigitGroupIntegerFE(false), new Context[] {new Count(new Context[] {new Covered()})}));
    // Bag over Covered sits in the inner Token ContextFE with LowerCaseFE, while the outer
    // DocumentAttribute ContextFE uses plain Covered. This is the same nesting as the tokenCountFE
    // entry at the top, with Bag in place of Count and LowerCaseFE in place of
    // AdvancedLowerCaseFE.
    docAttrGroup.add(new ContextFE("bagOfWordsFE", DocumentAttribute.class, new ContextFE(Token.class, new LowerCaseFE(),
        new Context[] {new Bag(new Context[] {new Covered()})}), new Context[] {new Covered()}));
    docAttrGroup.add(new ContextFE("digitGroupNumberCountFE", DocumentAttribute.class,
        new IsDigitGroupNumberFE(false), new Context[] {new Count(new Context[] {new Covered()})}));
    // This uses the same extractor class as positionGroup, with DocumentAttribute as the covering
    // type and Token as the covered one.
    docAttrGroup.add(new DocumentPositionInCoveringFE(Token.class, DocumentAttribute.class, new LowerCaseFE()));
    docAttrGroup.add(new ContextFE("digitGroupFloatCountFE", DocumentAttribute.class,
        new IsDigitGroupFloatFE(false), new Context[] {new Count(new Context[] {new Covered()})}));
    // CurrencyCharFE is wrapped with Covered alone, without Count, in the same way as numRatioFE
    // above.
    docAttrGroup.add(new ContextFE("currencyCharFE", DocumentAttribute.class,
        new CurrencyCharFE(), new Context[] {new Covered()}));


    // Largest number over all document attributes (valid termination)
    docAttrGroup.add(new DocumentAttributesLargestNumberFE(Arrays.asList("textParts", GOLD_VALUE)));

    return docAttrGroup;
  }

  public static FEGroup tokenShapeGroup() {
    // Eight ContextFEs on Token, each pairing a character-pattern or capitalisation extractor with
    // Count.of over Covered. The names countsExtractor1FE to countsExtractor8FE are numbered by
    // hand in the order added, so a reordering must also edit the names.
    FEGroup tokenShapeGroup = new FEGroup("TokenShape", 2, 2);

    // character patterns
    tokenShapeGroup.add(new ContextFE("countsExtractor1FE", Token.class, new CharacterPatternFE(),
        new Context[] {Count.of(new Context[] {new Covered()})}));
    tokenShapeGroup.add(new ContextFE("countsExtractor2FE", Token.class, new CharPatternX1x1NFE(),
        new Context[] {Count.of(new Context[] {new Covered()})}));
    tokenShapeGroup.add(new ContextFE("countsExtractor3FE", Token.class, new CharPatternX1x2N3FE(),
        new Context[] {Count.of(new Context[] {new Covered()})}));
    tokenShapeGroup.add(new ContextFE("countsExtractor4FE", Token.class, new CharPatternX1xN3FE(),
        new Context[] {Count.of(new Context[] {new Covered()})}));
    tokenShapeGroup.add(new ContextFE("countsExtractor5FE", Token.class, new CharPatternXx2N3FE(),
        new Context[] {Count.of(new Context[] {new Covered()})}));
    tokenShapeGroup.add(new ContextFE("countsExtractor6FE", Token.class, new CharPatternXxNFE(),
        new Context[] {Count.of(new Context[] {new Covered()})}));
    // The last two entries test capitalisation of the whole token instead of a character pattern,
    // under the same Count.of wrapper.
    tokenShapeGroup.add(new ContextFE("countsExtractor7FE", Token.class,
        new IsAllTextCapitalizedFE(), new Context[] {Count.of(new Context[] {new Covered()})}));
    tokenShapeGroup.add(new ContextFE("countsExtractor8FE", Token.class,
        new IsCapitalCharOrNumberOrHyphenOrStarOnlyFE(), new Context[] {Count.of(new Context[] {
            new Covered()})}));


    return tokenShapeGroup;
  }

  public static FEGroup keywordYesNoGroup(Set<String> keywords) {
    // The keyword set's toString is appended to the group name. A set holding a and b gives
    // "KeyYesNoGrp_[a, b]", with elements in the set's iteration order, and an empty set gives
    // "KeyYesNoGrp_[]".
    FEGroup keywordYesNoGroup = new FEGroup("KeyYesNoGrp_" + keywords, 1, 1);

    // The document-level extractor is added without a ContextFE. Each of the six narrower types
    // below is wrapped in a ContextFE on the same annotation type it hands to
    // KeywordsInAnnotationYesNoFE, with Covered as context. The final false argument is the same
    // in all seven entries.
    keywordYesNoGroup.add(new KeywordsInAnnotationYesNoFE(keywords, DocumentAnnotation.class, false));
    // The context names sentenceContextFE through pageContextFE are reused verbatim in
    // keywordFreqGroup; between the two groups only the group name prefix and the inner extractor
    // class differ.
    keywordYesNoGroup.add(new ContextFE("sentenceContextFE", Sentence.class, new KeywordsInAnnotationYesNoFE(
        keywords, Sentence.class, false), new Context[] {new Covered()}));
    keywordYesNoGroup.add(new ContextFE("cellContextFE", CellAnnotation.class, new KeywordsInAnnotationYesNoFE(
        keywords, CellAnnotation.class, false), new Context[] {new Covered()}));
    keywordYesNoGroup.add(new ContextFE("rowContextFE", RowAnnotation.class, new KeywordsInAnnotationYesNoFE(
        keywords, RowAnnotation.class, false), new Context[] {new Covered()}));
    keywordYesNoGroup.add(new ContextFE("tableContextFE", TableAnnotation.class, new KeywordsInAnnotationYesNoFE(
        keywords, TableAnnotation.class, false), new Context[] {new Covered()}));
    keywordYesNoGroup.add(new ContextFE("blockContextFE", BlockAnnotation.class, new KeywordsInAnnotationYesNoFE(
        keywords, BlockAnnotation.class, false), new Context[] {new Covered()}));
    keywordYesNoGroup.add(new ContextFE("pageContextFE", PageAnnotation.class, new KeywordsInAnnotationYesNoFE(
        keywords, PageAnnotation.class, false), new Context[] {new Covered()}));

    return keywordYesNoGroup;
  }


  /**
   * The number of keywords occurring (counts over the document, sentence, cell, row, table, block
   * and page, separately) ex. in the document there will be a list of keywords and the group will
   * determine the number of occurances of each of those keywords.
   */
  public static FEGroup keywordFreqGroup(Set<String> keywords) {

    // This has the same seven annotation levels, name scheme and wrapping as keywordYesNoGroup,
    // with KeywordsFrequencyInAnnotationFE in place of the yes/no extractor. For example, an empty
    // set gives the name "KeyFreqGrp_[]".
    FEGroup keywordFreqGroup = new FEGroup("KeyFreqGrp_" + keywords, 1, 1);

    keywordFreqGroup
        .add(new KeywordsFrequencyInAnnotationFE(keywords, DocumentAnnotation.class, false));
    keywordFreqGroup.add(new ContextFE("sentenceContextFE", Sentence.class,
        new KeywordsFrequencyInAnnotationFE(keywords, Sentence.class, false), new Context[] {
            new Covered()}));
    keywordFreqGroup.add(new ContextFE("cellContextFE", CellAnnotation.class,
        new KeywordsFrequencyInAnnotationFE(keywords, CellAnnotation.class, false), new Context[] {
            new Covered()}));
    keywordFreqGroup.add(new ContextFE("rowContextFE", RowAnnotation.class,
        new KeywordsFrequencyInAnnotationFE(keywords, RowAnnotation.class, false), new Context[] {
            new Covered()}));
    keywordFreqGroup.add(new ContextFE("tableContextFE", TableAnnotation.class,
        new KeywordsFrequencyInAnnotationFE(keywords, TableAnnotation.class, false),
        new Context[] {new Covered()}));
    keywordFreqGroup.add(new ContextFE("blockContextFE", BlockAnnotation.class,
        new KeywordsFrequencyInAnnotationFE(keywords, BlockAnnotation.class, false),
        new Context[] {new Covered()}));
    keywordFreqGroup.add(new ContextFE("pageContextFE", PageAnnotation.class,
        new KeywordsFrequencyInAnnotationFE(keywords, PageAnnotation.class, false),
        new Context[] {new Covered()}));

    return keywordFreqGroup;
  }

  /**
   * Similarity between tokens (and token ngrams) and all keywords.
   */
  public static FEGroup keywordSimilarityToAllGroup(Set<String> keywords) {
    // Unlike the two groups above, the group name is fixed and does not include the keywords. The
    // keyword set must not be null, because new ArrayList<>(keywords) throws NullPointerException
    // on null. Each of the three extractors gets its own list copy of the keywords in the set's
    // iteration order, all with NormalizedLevenshtein and false.
    FEGroup similarityToAllKeywordsGroup = new FEGroup("similarityToAllKeywordsGroup", 0, 1);

    similarityToAllKeywordsGroup.add(new ContextFE("tokenSimilarityToAllKeywordsFE", Token.class, new SimilarityToKeywordsFE(
        new ArrayList<>(keywords), SimilarityUtilities.SimilarityType.NormalizedLevenshtein, false),
        new Context[] {new Covered()}));

    // Here the Ngram and Covered contexts sit on an inner ContextFE, and the outer ContextFE on
    // Token is given an empty Context array, unlike the single-level entry above. The Following
    // distance is 1 here and 2 in the next entry.
    similarityToAllKeywordsGroup.add(new ContextFE("token2SimilarityToAllKeywordsFE", Token.class, new ContextFE(
        Token.class, new SimilarityToKeywordsFE(new ArrayList<>(keywords),
            SimilarityUtilities.SimilarityType.NormalizedLevenshtein, false), new Context[] {
            Ngram.of(new Context[] {new Focus(), new Following(1)}), new Covered()}),
        new Context[0]));

    similarityToAllKeywordsGroup.add(new ContextFE("token2SimilarityToAllKeywordsFE", Token.class, new ContextFE(
        Token.class, new SimilarityToKeywordsFE(new ArrayList<>(keywords),
            SimilarityUtilities.SimilarityType.NormalizedLevenshtein, false), new Context[] {
            Ngram.of(new Context[] {new Focus(), new Following(2)}), new Covered()}),
        new Context[0]));

    return similarityToAllKeywordsGroup;
  }


  /**
   * Attempts to find a keyword similarity
   */
  public static FEGroup keywordSimilarityGroup(Set<String> keywords) {
    // Unlike keywordSimilarityToAllGroup, this method creates one SimilarityToKeywordsFE and
    // passes the same object to all three entries, so anything held in that object is shared
    // between them.
    FEGroup keywordSimilarityGroup = new FEGroup("keywordSimilarityGroup", 0, 1);

    // A null keyword set fails here with NullPointerException from the ArrayList constructor,
    // before the group gets any entries.
    BaseFeatureExtractor similarityKeywordsFE = new SimilarityToKeywordsFE(
        new ArrayList<>(keywords), SimilarityUtilities.SimilarityType.NormalizedLevenshtein, false);

    // The single-token entry uses Covered on Token, with no BoundsDecorator around it.
    keywordSimilarityGroup.add(new ContextFE("tokenSimilarity", Token.class, similarityKeywordsFE,
        new Context[] {new Covered()}));


    // The n-gram entries are bounded by DocumentAnnotation rather than by Sentence as in
    // nGramGroup, and they carry only the Ngram context, without Covered.
    keywordSimilarityGroup.add(new BoundsDecorator(
        DocumentAnnotation.class,
        Token.class,
        new ContextFE[] {new ContextFE(Token.class, similarityKeywordsFE, new Context[] {
            Ngram.of(new Context[] {new Focus(), new Following(1)})})}));

    // This is identical to the entry above except that Following(2) replaces Following(1).
    keywordSimilarityGroup.add(new BoundsDecorator(
        DocumentAnnotation.class,
        Token.class,
        new ContextFE[] {new ContextFE(Token.class, similarityKeywordsFE, new Context[] {
            Ngram.of(new Context[] {new Focus(), new Following(2)})})}));

    return keywordSimilarityGroup;
  }
}
