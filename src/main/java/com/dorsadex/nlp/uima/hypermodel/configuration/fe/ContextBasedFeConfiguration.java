/*
 * Builds named lists of feature extractors and two keyword dictionary providers, each registered
 * under the string given to its @Named annotation. init creates two DataLookup fields from the
 * registry, using the same names that the two provider methods near the end are registered under.
 * The keyword groups read those fields, so init has to run before any of them, or they hit a null
 * field. Most groups take a base extractor and pass it to one of three private helpers. The
 * helpers wrap it in ContextFeatureExtractor instances whose Context operations point it at nearby
 * tokens, the covering line and its neighbours, or the covering cell and its neighbours.
 */
package com.dorsadex.nlp.uima.hypermodel.configuration.fe;

import com.dorsadex.nlp.uima.fe.CoveredTextLengthFE;
import com.dorsadex.nlp.uima.fe.cell.blockFEs.PreviousBlockSameLineCoveredTokensFE;
import com.dorsadex.nlp.uima.fe.cell.cellFEs.NumberOfTokensInCellNotInNerFE;
import com.dorsadex.nlp.uima.fe.cell.cellFEs.PercentageOfTokensInCellNotInNerFE;
import com.dorsadex.nlp.uima.fe.cell.cellFEs.PreviousCellSameLineCoveredTokensFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellColumnKeywordFE;
import com.dorsadex.nlp.uima.fe.cell.tableFEs.MaxCellSizeInTableFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.CellSizeFE;
import com.dorsadex.nlp.uima.fe.context.Context;
import com.dorsadex.nlp.uima.fe.context.ContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.NgramWindowContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.operation.Operations;
import com.dorsadex.nlp.uima.fe.context.operation.cell.CellOperations;
import com.dorsadex.nlp.uima.fe.ner.PreviousBlockSameLineCoveredNersFE;
import com.dorsadex.nlp.uima.fe.ner.PreviousCellSameLineCoveredNersFE;
import com.dorsadex.nlp.uima.fe.token.DateTokensCountFE;
import com.dorsadex.nlp.uima.fe.token.ElementPropertyFE;
import com.dorsadex.nlp.uima.fe.token.ElementTextRegexFE;
import com.dorsadex.nlp.uima.fe.token.IsFirstCharacterUpperCaseFE;
import com.dorsadex.nlp.uima.fe.token.SpecialCharFE;
import com.dorsadex.vds.nlp.hypermodel.ie.generic.config.CaseInsensitiveFeatureExtractorsDictionaryProvider;
import com.dorsadex.vds.nlp.hypermodel.ie.generic.config.CaseSensitiveFeatureExtractorsDictionaryProvider;
import com.dorsadex.vds.nlp.model.configuration.DataLookup;
import com.dorsadex.vds.nlp.model.configuration.DataProvider;
import com.dorsadex.vds.sdk.api.hypermodel.ComponentRegistry;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Page;
import com.dorsadex.vds.sdk.api.nlp.model.Row;
import com.dorsadex.vds.sdk.api.nlp.model.Table;
import com.dorsadex.vds.sdk.api.nlp.model.Tag;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.fe.FocusElementKeywordsFE;
import com.dorsadex.vds.sdk.nlp.component.fe.LowerCaseWordshapeFE;
import com.dorsadex.vds.sdk.nlp.component.fe.PreviousElementSameLineKeywordsMatchFE;
import com.dorsadex.vds.sdk.nlp.component.fe.SimilarityToKeywordsFE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;

import utils.SimilarityUtilities.SimilarityType;

@ModelConfiguration
public class ContextBasedFeConfiguration {
	public static final String POSITIVE_CASE_SENSITIVE_KEYWORDS_FE = "positiveCaseSensitiveKeywordsFE";
	public static final String CELL_NER_FE = "cellNerFE";
	public static final String LINE_NER_FE = "lineNerFE";
	public static final String TOKEN_NER_FE = "tokenNerFE";
	public static final String TOKEN_CONTEXT_FE = "tokenContextFE";
	public static final String LINE_CONTEXT_FE = "lineContextFE";
	public static final String PREVIOUS_BLOCK_SAME_LINE_FE = "previousBlockSameLineFE";
	public static final String DATE_TOKEN_COUNT_FE = "dateTokenCountFE";
	public static final String CELL_CONTEXT_FE = "cellContextFE";
	public static final String TEXT_LENGTH_FE = "textLengthFE";
	public static final String CUSTOM_KEYWORD_LIST_FE = "customKeywordListFE";
	public static final String SPECIAL_CHAR_FE = "specialCharFE";
	public static final String FE_CASE_INSENSITIVE_DICTIONARY_PROVIDER = "feCaseInsensitiveDictionaryProvider";
	public static final String FE_CASE_SENSITIVE_DICTIONARY_PROVIDER = "feCaseSensitiveDictionaryProvider";
	public static final String PREVIOUS_BLOCK_CELL_SAME_LINE_KEYWORD_FE = "previousBlockCellSameLineKeywordFE";
	public static final String UPPER_CASE_CONTEXT_FE = "upperCaseContextFE";
	/**
	 * The property name handed to ElementPropertyFE in the cell, line and token NER groups.
	 */
	private static final String ELEMENT_PROPERTY_NAME = "mentionType";

	/**
	 * Both lookups stay null until init runs; every group that calls get() on them depends on
	 * that.
	 */
	private DataLookup<Collection<String>> caseInsensitiveDictionaryLookup;
	private DataLookup<Collection<String>> caseSensitiveDictionaryLookup;



	@PostConstruct
	public void init(ComponentRegistry registry) {
		// These keys match the @Named providers further down, which tie each lookup to the
		// dictionary provider in this class.
		caseInsensitiveDictionaryLookup = new DataLookup<>(FE_CASE_INSENSITIVE_DICTIONARY_PROVIDER, registry);
		caseSensitiveDictionaryLookup = new DataLookup<>(FE_CASE_SENSITIVE_DICTIONARY_PROVIDER, registry);
	}

	/**
	 * Gives 7 extractors: 5 cell-context wrappers around the mention-type extractor, then the two
	 * counters for cell tokens outside named entities.
	 */
	@Named(CELL_NER_FE)
	public List<FeatureExtractor> cellNerFEGroup() {

		List<FeatureExtractor> fes = new ArrayList<>();

		// The extractor has two Contexts, one reaching named entities that cover the focus element
		// and one reaching those it covers, so both directions reach the same property.
		ContextFeatureExtractor mentionTypeFE = new ContextFeatureExtractor.Builder()
				.contextClass(NamedEntity.class)
				.featureExtractor(new ElementPropertyFE(ELEMENT_PROPERTY_NAME))
				.addContext(new Context.Builder()
						.operation(Operations.covering(NamedEntity.class))
						.build()
				)
				.addContext(new Context.Builder()
						.operation(Operations.covered(NamedEntity.class))
						.build()
				)
				.build();

		// Cells are only reached through the helper, so the bare mention-type extractor is never
		// added to this list on its own.
		fes.addAll(getCandidateFeatureExtractorsThroughCellAnnotationContext(mentionTypeFE));

		fes.add(new NumberOfTokensInCellNotInNerFE());
		fes.add(new PercentageOfTokensInCellNotInNerFE());


		return fes;
	}

	/**
	 * Same mention-type extractor as the cell group, with both covering and covered contexts, but
	 * sent through the line helper, which returns 5 wrappers.
	 */
	@Named(LINE_NER_FE)
	public List<FeatureExtractor> lineNerFEGroup() {

		ContextFeatureExtractor mentionTypeFE = new ContextFeatureExtractor.Builder()
				.contextClass(NamedEntity.class)
				.featureExtractor(new ElementPropertyFE(ELEMENT_PROPERTY_NAME))
				.addContext(new Context.Builder()
						.operation(Operations.covering(NamedEntity.class))
						.build()
				)
				.addContext(new Context.Builder()
						.operation(Operations.covered(NamedEntity.class))
						.build()
				)
				.build();

		return getCandidateFeatureExtractorsThroughLineAnnotationContext(mentionTypeFE);
	}

	/**
	 * Unlike the cell and line versions, this one only looks at covering named entities; the token
	 * helper returns it bare plus 4 token-window wrappers.
	 */
	@Named(TOKEN_NER_FE)
	public List<FeatureExtractor> tokenNerFEGroup() {

		ContextFeatureExtractor mentionTypeFE = new ContextFeatureExtractor.Builder()
				.contextClass(NamedEntity.class)
				.featureExtractor(new ElementPropertyFE(ELEMENT_PROPERTY_NAME))
				.addContext(new Context.Builder()
						.operation(Operations.covering(NamedEntity.class))
						.build()
				)
				.build();

		return getCandidateFeatureExtractorsThroughTokenContext(mentionTypeFE);
	}

	/**
	 * Counting the additions gives 26 extractors: 1 column keyword, 2 bare focus-element keyword
	 * checks, 5 line wrappers, 5 cell wrappers, 5 cell similarity wrappers, 2 token similarity
	 * windows, 4 previous block/cell extractors and 2 previous keyword matches.
	 */
	@Named(CUSTOM_KEYWORD_LIST_FE)
	public List<FeatureExtractor> getAllFesWithCustomKeywordList() {
		// The similarity extractor's name says case sensitive, but it is built from the
		// case-insensitive dictionary below.
		FeatureExtractor keywordsInLine, keywordsInCell, similarityToPositiveCaseSensitiveKeywordsFE;
		List<FeatureExtractor> fes = new ArrayList<>();

		// Column keyword FE over the case insensitive dictionary
		fes.add(new CellColumnKeywordFE(new ArrayList<>(caseInsensitiveDictionaryLookup.get())));

		// FEs that check whether any of the values of the custom fe dictionary
		// are found within the line or the cell
		keywordsInLine = new FocusElementKeywordsFE(caseInsensitiveDictionaryLookup.get(), Line.class, false);
		// Line and cell use the same dictionary and the same false flag; only the element class
		// differs.
		keywordsInCell = new FocusElementKeywordsFE(caseInsensitiveDictionaryLookup.get(), Cell.class, false);

		fes.add(keywordsInLine);
		fes.add(keywordsInCell);

		// Place that FE inside a context to provide context as well.
		fes.addAll(getCandidateFeatureExtractorsThroughLineAnnotationContext(keywordsInLine));
		// keywordsInLine goes through the line helper and keywordsInCell through the cell helper,
		// each matching the element class it was built with.
		fes.addAll(getCandidateFeatureExtractorsThroughCellAnnotationContext(keywordsInCell));

		// This passes false as the last argument where positiveCaseSensitiveKeywordsFEGroup passes
		// true, and it reads the case-insensitive lookup rather than the case-sensitive one.
		similarityToPositiveCaseSensitiveKeywordsFE = new SimilarityToKeywordsFE(
				new ArrayList<>(caseInsensitiveDictionaryLookup.get()),
				SimilarityType.NormalizedLevenshtein,
				false);


		// The similarity extractor only goes through the cell helper here; its token coverage
		// comes from the two windows below.
		fes.addAll(getCandidateFeatureExtractorsThroughCellAnnotationContext(similarityToPositiveCaseSensitiveKeywordsFE));

		// Keyword similarity within 3 tokens before and after the token
		fes.add(
				new ContextFeatureExtractor.Builder()
						.contextClass(Token.class)
						.featureExtractor(similarityToPositiveCaseSensitiveKeywordsFE)
						.addContext(new Context.Builder()
								.operation(Operations.previous(Token.class, 3))
								.build()
						)
						.build()
		);

		fes.add(
				new ContextFeatureExtractor.Builder()
						.contextClass(Token.class)
						.featureExtractor(similarityToPositiveCaseSensitiveKeywordsFE)
						.addContext(new Context.Builder()
								.operation(Operations.next(Token.class, 3))
								.build()
						)
						.build()
		);


		// Calling the other group methods directly puts their extractors into this group as new
		// instances, separate from the ones returned when those groups are requested by name.
		fes.addAll(previousBlockSameLineFEGroup());

		fes.addAll(previousBlockCellSameLineKeywordFEGroups());

		return fes;
	}


	@Named(PREVIOUS_BLOCK_CELL_SAME_LINE_KEYWORD_FE)
	public List<FeatureExtractor> previousBlockCellSameLineKeywordFEGroups() {
		List<FeatureExtractor> fes = new ArrayList<>();

		// The same case-insensitive dictionary is checked against the previous cell and the
		// previous layout block on the same line.
		fes.add(new PreviousElementSameLineKeywordsMatchFE(Cell.class, caseInsensitiveDictionaryLookup.get()));
		fes.add(new PreviousElementSameLineKeywordsMatchFE(LayoutBlock.class, caseInsensitiveDictionaryLookup.get()));
		return fes;
	}

	/**
	 * Each call to this and the next two groups creates a fresh LowerCaseWordshapeFE, which is
	 * then shared by all wrappers of that call.
	 */
	@Named(TOKEN_CONTEXT_FE)
	public List<FeatureExtractor> tokenContextFEGroup() {
		// Returns 5 extractors: the bare word shape and 4 token-window wrappers.
		return getCandidateFeatureExtractorsThroughTokenContext(new LowerCaseWordshapeFE());
	}

	@Named(LINE_CONTEXT_FE)
	public List<FeatureExtractor> lineContextFEGroup() {
		// Returns 5 line-context wrappers and no bare extractor.
		return getCandidateFeatureExtractorsThroughLineAnnotationContext(new LowerCaseWordshapeFE());
	}

	@Named(CELL_CONTEXT_FE)
	public List<FeatureExtractor> cellContextFEGroup() {
		// Returns 5 cell-context wrappers and no bare extractor.
		return getCandidateFeatureExtractorsThroughCellAnnotationContext(new LowerCaseWordshapeFE());
	}

	@Named(UPPER_CASE_CONTEXT_FE)
	public List<FeatureExtractor> upperCaseContextFEGroup(){
		List<FeatureExtractor> fes = new ArrayList<>();
		// This window covers the previous 5 tokens, wider than the 3-token windows used elsewhere
		// in this class.
		fes.add(new ContextFeatureExtractor.Builder()
				.contextClass(Token.class)
				.featureExtractor(ElementTextRegexFE.isAllTextCapitalizedFE())
				.addContext(new Context.Builder()
						.operation(Operations.previous(Token.class, 5))
						.build()
				)
				.build());
		// Same 5-token window as above, checking only the first character instead of the whole
		// text.
		fes.add(new ContextFeatureExtractor.Builder()
				.contextClass(Token.class)
				.featureExtractor(new IsFirstCharacterUpperCaseFE())
				.addContext(new Context.Builder()
						.operation(Operations.previous(Token.class, 5))
						.build()
				)
				.build());
		return fes;
	}

	@Named(POSITIVE_CASE_SENSITIVE_KEYWORDS_FE)
	public List<FeatureExtractor> positiveCaseSensitiveKeywordsFEGroup() {
		FeatureExtractor similarityToPositiveCaseSensitiveKeywordsFE;
		// Built from the case-sensitive lookup with true as the last argument, then sent only
		// through the cell helper, giving 5 extractors.
		similarityToPositiveCaseSensitiveKeywordsFE = new SimilarityToKeywordsFE(
				new ArrayList<>(caseSensitiveDictionaryLookup.get()),
				SimilarityType.NormalizedLevenshtein,
				true
		);
		return getCandidateFeatureExtractorsThroughCellAnnotationContext(similarityToPositiveCaseSensitiveKeywordsFE);
	}

	@Named(SPECIAL_CHAR_FE)
	public List<FeatureExtractor> specialCharFEGroup() {
		// Gives the bare special-character extractor plus 4 token-window wrappers.
		return getCandidateFeatureExtractorsThroughTokenContext(new SpecialCharFE());
	}

	@Named(FE_CASE_INSENSITIVE_DICTIONARY_PROVIDER)
	public DataProvider<Collection<String>> caseInsensitiveDictionaryProvider(IeConfigurationContext context) {
		return new CaseInsensitiveFeatureExtractorsDictionaryProvider(context);
	}

	@Named(FE_CASE_SENSITIVE_DICTIONARY_PROVIDER)
	public DataProvider<Collection<String>> caseSensitiveDictionaryProvider() {
		return new CaseSensitiveFeatureExtractorsDictionaryProvider();
	}

	@Named(PREVIOUS_BLOCK_SAME_LINE_FE)
	public List<FeatureExtractor> previousBlockSameLineFEGroup() {
		// Four fixed extractors that count the tokens and the named entities in the previous block
		// and the previous cell on the same line.
		List<FeatureExtractor> fes = new ArrayList<>();
		fes.add(new PreviousBlockSameLineCoveredTokensFE());
		fes.add(new PreviousBlockSameLineCoveredNersFE());
		fes.add(new PreviousCellSameLineCoveredTokensFE());
		fes.add(new PreviousCellSameLineCoveredNersFE());
		return fes;
	}

	@Named(TEXT_LENGTH_FE)
	public List<FeatureExtractor> textLengthFEGroup(){
		// Gives 6 length-style extractors: bare covered-text length, cell size, the length of the
		// covering named entity, covering line and covering page, and the largest cell in the
		// table.
		List<FeatureExtractor> fes = new ArrayList<>();
		fes.add(new CoveredTextLengthFE());
		fes.add(new CellSizeFE());
		// Each covering wrapper gets its own CoveredTextLengthFE instance instead of sharing one.
		fes.add(new ContextFeatureExtractor.Builder().contextClass(NamedEntity.class)
				.featureExtractor(new CoveredTextLengthFE())
				.addContext(new Context.Builder()
						.operation(Operations.covering(NamedEntity.class)).build())
				.build());
		fes.add(new ContextFeatureExtractor.Builder().contextClass(Line.class)
				.featureExtractor(new CoveredTextLengthFE())
				.addContext(new Context.Builder()
						.operation(Operations.covering(Line.class)).build())
				.build());
		fes.add(new MaxCellSizeInTableFE());
		fes.add(new ContextFeatureExtractor.Builder().contextClass(Page.class)
				.featureExtractor(new CoveredTextLengthFE())
				.addContext(new Context.Builder()
						.operation(Operations.covering(Page.class)).build())
				.build());
		return fes;
	}

	@Named(DATE_TOKEN_COUNT_FE)
	public List<FeatureExtractor> dateTokenCountFEGroup(){
		List<FeatureExtractor> fes = new ArrayList<>();
		// Gives 8 date-count extractors, all built with the "date" argument: covering page,
		// covering table, the bare extractor, then covering line, cell, row, tag and content.
		fes.add(new ContextFeatureExtractor.Builder().contextClass(Page.class)
				.featureExtractor(new DateTokensCountFE("date"))
				.addContext(new Context.Builder()
						.operation(Operations.covering(Page.class)).build())
				.build());
		fes.add(new ContextFeatureExtractor.Builder().contextClass(Table.class)
				.featureExtractor(new DateTokensCountFE("date"))
				.addContext(new Context.Builder()
				.operation(Operations.covering(Table.class)).build())
				.build());
		// This one is added without a context wrapper, so it runs on the focus element itself.
		fes.add(new DateTokensCountFE("date"));
		fes.add(new ContextFeatureExtractor.Builder().contextClass(Line.class)
				.featureExtractor(new DateTokensCountFE("date"))
				.addContext(new Context.Builder()
				.operation(Operations.covering(Line.class)).build())
		        .build());
		fes.add(new ContextFeatureExtractor.Builder().contextClass(Cell.class)
				.featureExtractor(new DateTokensCountFE("date"))
				.addContext(new Context.Builder()
						.operation(Operations.covering(Cell.class)).build())
				.build());
		fes.add(new ContextFeatureExtractor.Builder().contextClass(Row.class)
				.featureExtractor(new DateTokensCountFE("date"))
				.addContext(new Context.Builder()
						.operation(Operations.covering(Row.class)).build())
				.build());
		fes.add(new ContextFeatureExtractor.Builder().contextClass(Tag.class)
				.featureExtractor(new DateTokensCountFE("date"))
				.addContext(new Context.Builder()
						.operation(Operations.covering(Tag.class)).build())
				.build());
		fes.add(new ContextFeatureExtractor.Builder().contextClass(Content.class)
				.featureExtractor(new DateTokensCountFE("date"))
				.addContext(new Context.Builder()
						.operation(Operations.covering(Content.class)).build())
				.build());
		return fes;
	}


	/**
	 * Generates a bunch of combinations of context and operations, and builds a ContextFeatureExtractor where the sub-FE is the input parameter
	 */
	private List<FeatureExtractor> getCandidateFeatureExtractorsThroughTokenContext(FeatureExtractor fe) {
		// The result always has 5 entries in this order: the bare extractor, the previous-3 and
		// next-3 windows, then the previous-3 n-gram windows of size 2 and 3. Because the bare fe
		// is included here, callers do not add it themselves.
		List<FeatureExtractor> fes = new ArrayList<>();

		// The FE with no context
		fes.add(fe);

		// Two more that examine the result working within 3 tokens before and after the token
		//   in question.
		fes.add(
				new ContextFeatureExtractor.Builder()
						.contextClass(Token.class)
						.featureExtractor(fe)
						.addContext(new Context.Builder()
								.operation(Operations.previous(Token.class, 3))
								.build()
						)
						.build()
		);

		// Both windows use a span of 3 tokens.
		fes.add(
				new ContextFeatureExtractor.Builder()
						.contextClass(Token.class)
						.featureExtractor(fe)
						.addContext(new Context.Builder()
								.operation(Operations.next(Token.class, 3))
								.build()
						)
						.build()
		);

		// Bigrams and trigrams over the previous 3 tokens.
		fes.add(
				new NgramWindowContextFeatureExtractor.Builder()
						.contextClass(Token.class)
						.featureExtractor(fe)
						.addContext(new Context.Builder()
								.operation(Operations.previous(Token.class, 3))
								.build()
						)
						.windowSize(2)
						.build()
		);

		// Same previous-3 context as the size-2 window; only windowSize changes.
		fes.add(
				new NgramWindowContextFeatureExtractor.Builder()
						.contextClass(Token.class)
						.featureExtractor(fe)
						.addContext(new Context.Builder()
								.operation(Operations.previous(Token.class, 3))
								.build()
						)
						.windowSize(3)
						.build()
		);

		// All 4 wrappers share the fe instance passed in rather than copies of it.
		return fes;
	}

	/**
	 * Returns 5 wrappers and never the bare fe. Each Context starts with covering(Line), and the
	 * second operation is added after it in the same builder: previous 2 lines, left neighbour by
	 * position, next 2 lines, right neighbour by position.
	 */
	private List<FeatureExtractor> getCandidateFeatureExtractorsThroughLineAnnotationContext(FeatureExtractor fe) {
		List<FeatureExtractor> fes = new ArrayList<>();

		// Here we are going line by line, so only have the Context FE approach

		// We process the result on the covering line, then on the lines before and after it,
		//    and on its left and right neighbors by position

		// First, the covering line
		fes.add(
				new ContextFeatureExtractor.Builder()
						.contextClass(Line.class)
						.featureExtractor(fe)
						.addContext(new Context.Builder()
								.operation(Operations.covering(Line.class))
								.build()
						)
						.build()
		);

		// Here we try those two lines above the current line as well.
		fes.add(
				new ContextFeatureExtractor.Builder()
						.contextClass(Line.class)
						.featureExtractor(fe)
						.addContext(new Context.Builder()
								.operation(Operations.covering(Line.class))
								.operation(Operations.previous(Line.class, 2))
								.build()
						)
						.build()
		);

		// The neighbour here is taken by position with a count of 2, as with the previous and next
		// lines.
		fes.add(
				new ContextFeatureExtractor.Builder()
						.contextClass(Line.class)
						.featureExtractor(fe)
						.addContext(new Context.Builder()
								.operation(Operations.covering(Line.class))
								.operation(Operations.leftLineNeighborByPosition(2))
								.build()
						)
						.build()
		);

		// Here we try those two lines below the current line as well.
		fes.add(
				new ContextFeatureExtractor.Builder()
						.contextClass(Line.class)
						.featureExtractor(fe)
						.addContext(new Context.Builder()
								.operation(Operations.covering(Line.class))
								.operation(Operations.next(Line.class, 2))
								.build()
						)
						.build()
		);

		// The right-side counterpart of the left-neighbour wrapper above, with the same count of
		// 2.
		fes.add(
				new ContextFeatureExtractor.Builder()
						.contextClass(Line.class)
						.featureExtractor(fe)
						.addContext(new Context.Builder()
								.operation(Operations.covering(Line.class))
								.operation(Operations.rightLineNeighborByPosition(2))
								.build()
						)
						.build()
		);

		// The order is fixed: covering, previous, left, next, right.
		return fes;
	}

	/**
	 * Returns 5 wrappers and never the bare fe. Every Context first moves to the covering Cell,
	 * and all four neighbour operations use a count of 2.
	 */
	private List<FeatureExtractor> getCandidateFeatureExtractorsThroughCellAnnotationContext(FeatureExtractor fe) {
		List<FeatureExtractor> fes = new ArrayList<>();

		// The FE within the current Cell
		fes.add(
				new ContextFeatureExtractor.Builder()
						.contextClass(Cell.class)
						.featureExtractor(fe)
						.addContext(new Context.Builder()
								.operation(Operations.covering(Cell.class))
								.build()
						)
						.build()
		);

		// Two more that examine the left and upper 2 non-empty neighboring Cells of the covering Cell
		fes.add(
				new ContextFeatureExtractor.Builder()
						.contextClass(Cell.class)
						.featureExtractor(fe)
						.addContext(new Context.Builder()
								.operation(Operations.covering(Cell.class))
								.operation(CellOperations.neighborLeftNonEmpty(2))
								.build()
						)
						.build()
		);

		// The upward counterpart of the left non-empty neighbour wrapper above.
		fes.add(
				new ContextFeatureExtractor.Builder()
						.contextClass(Cell.class)
						.featureExtractor(fe)
						.addContext(new Context.Builder()
								.operation(Operations.covering(Cell.class))
								.operation(CellOperations.neighborUpNonEmpty(2))
								.build()
						)
						.build()
		);

		// The first non-empty neighboring cells in the same row as the covering Cell
		fes.add(
				new ContextFeatureExtractor.Builder()
						.contextClass(Cell.class)
						.featureExtractor(fe)
						.addContext(new Context.Builder()
								.operation(Operations.covering(Cell.class))
								.operation(CellOperations.neighborFirstNonEmptyInRow(2))
								.build()
						)
						.build()
		);

		// The first non-empty neighboring cells in the same column as the covering Cell
		fes.add(
				new ContextFeatureExtractor.Builder()
						.contextClass(Cell.class)
						.featureExtractor(fe)
						.addContext(new Context.Builder()
								.operation(Operations.covering(Cell.class))
								.operation(CellOperations.neighborFirstNonEmptyInColumn(2))
								.build()
						)
						.build()
		);

		// The order is fixed: covering cell, left, up, first in row, first in column; all share
		// the same fe instance.
		return fes;
	}

}
