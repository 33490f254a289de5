/*
 * Finds date expressions in plain text and reports each one with its offsets and the kind of date
 * it is. findNERs builds a fresh chunker pipeline for every call and runs it over the text. It
 * then keeps the chunks of the five date types and turns each into an NER. The pipeline splits the
 * text into tokens first, and then a series of graph-pattern chunkers match sequences of those
 * tokens. Day, month and year tokens are accepted by a digit-count regex combined with a numeric
 * range check.
 */
package com.dorsadex.nlp.uima.ner;

import com.myml.gexp.chunker.Chunker;
import com.myml.gexp.chunker.Chunkers;
import com.myml.gexp.chunker.TextWithChunks;
import com.myml.gexp.chunker.common.GraphExpChunker;
import com.myml.gexp.chunker.common.typedef.GraphUtils;
import com.myml.gexp.graph.matcher.GraphRegExp;
import com.myml.gexp.graph.matcher.GraphRegExpMatchers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * A date entity recognition annotator based on {@link GraphExpChunker}
 */
public class GraphRegexDateNerAnnotator extends BaseNerAnnotator {

	/**
	 * getMentionType returns this value, but findNERs sets each entity's mention type to its chunk
	 * type instead, such as "date_euro".
	 */
	public static final String MENTION_TYPE = "date";

	/**
	 * @return the AEDescription for this annotator.
	 * @throws ResourceInitializationException if the caller should try to handle the exception
	 */
	public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
		// The descriptor declares the NamedEntityMention type, so the engine's type system
		// includes the annotations it produces.
		TypeSystemDescription typeSystemDescription =
				TypeSystemDescriptionFactory.createTypeSystemDescription(NamedEntityMention.class.getName());

		return AnalysisEngineFactory.createEngineDescription(GraphRegexDateNerAnnotator.class,
				typeSystemDescription);
	}

	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);
	}

	@Override
	protected String getMentionType() {
		return MENTION_TYPE;
	}

	@Override
	public List<NER> findNERs(final String text) {
		final List<NER> ners = new ArrayList<>();

		// Null, empty or whitespace-only text returns an empty list without building or running
		// the chunker.
		if (StringUtils.isNotBlank(text)) {
			// Only the five date chunk types are retrieved, so the intermediate "token" chunks
			// never become entities. For example, in "March 5, 2015" the tokens March, 5, "," and
			// 2015 fit the month-name, day, optional comma, year sequence, giving one "date" chunk
			// spanning chunk.start to chunk.end.
			ners.addAll(
					createDateChunker(text)
							.retrieve("date", "date_euro", "date_no_day", "date_no_year", "date_period")
							.stream()
							.map(chunk -> new NER(chunk.getContent(), chunk.start, chunk.end).setMentionType(chunk.type))
							.collect(Collectors.toList()));
		}

		return ners;
	}

	/**
	 * Instantiates and runs the date text chunker on the text parameter
	 *
	 * @param text - the sequence of tokens to parse
	 *
	 * @return the resulting date chunks
	 */
	public TextWithChunks createDateChunker(final String text) {
		// The chunker pipeline adds its chunks to this object, and the caller reads them back
		// through retrieve.
		final TextWithChunks result = new TextWithChunks(text);
		Chunkers.execute(createDateChunker(), result);
		return result;
	}

	/**
	 * Builds the full pipeline. Every pattern matches "token" chunks, so the tokenizer must stay
	 * the first stage.
	 */
	public Chunker createDateChunker() {
		GraphRegExp.Matcher token = GraphExpChunker.match("token");
		// Accepts English and Portuguese full month names case-insensitively, plus English
		// abbreviations such as "Sept". The tokenizer emits "." as a separate token, so a dot
		// after "Jan" is consumed by the opt(dot) steps in the patterns.
		GraphExpChunker.MarkMatcher month_s = GraphExpChunker.mark("month_s", GraphUtils.regexp("(?i:^(January|February|March|April|May|June|July|August|September|October|November|December|Janeiro|Fevereiro|Mar\u00e7o|Marco|Abril|Maio|Junho|Julho|Agosto|Setembro|Outubro|Novembro|Dezembro|(?:Jan|Feb|Mar|Apr|Jun|Jul|Aug|Sep|Sept|Oct|Nov|Dec)[.]?)$)", token));
		// Accepts one- or two-digit tokens from 1 to 31, so "07" is accepted, while "00" and "32"
		// are rejected.
		GraphExpChunker.MarkMatcher day = GraphExpChunker.mark("day", numberRangeMatcher(1, 31, 2));
		GraphExpChunker.MarkMatcher month = GraphExpChunker.mark("month", numberRangeMatcher(1, 12, 2));
		// Accepts a four-digit year from 1910 to 2050, or a two-digit value from 10 to 99. For
		// example, "2051" and "05" both fail.
		GraphExpChunker.MarkMatcher year = GraphExpChunker.mark("year", GraphRegExpMatchers.or(numberRangeMatcher(1910, 2050, 4), numberRangeMatcher(10, 99, 2)));
		// Only the four-digit range applies here, for bare years such as "2015" and for "from
		// 2015".
		GraphExpChunker.MarkMatcher year4 = GraphExpChunker.mark("year4", numberRangeMatcher(1910, 2050, 4));
		GraphExpChunker.MarkMatcher comma = GraphExpChunker.mark("comma", GraphUtils.regexp("^,$", token));
		GraphExpChunker.MarkMatcher dot = GraphExpChunker.mark("dot", GraphUtils.regexp("^[.]$", token));
		// Unlike day, this accepts ordinal suffixes, because the tokenizer keeps letters and
		// digits together, so "21st" arrives as one token.
		GraphRegExp.Matcher dayWith_S_matcher = dayMatcher();
		GraphExpChunker.MarkMatcher day_s = GraphExpChunker.mark("day_s", dayWith_S_matcher);

		// Stages run in order: the tokenizer turns each punctuation character or each run of
		// letters and digits into a "token" chunk, then the date, date_euro, date_no_day,
		// date_no_year and date_period chunkers follow. "12/03/2015" fits both the mm/dd/yyyy
		// branch of "date" and the dd/mm/yyyy pattern of "date_euro", because 12 and 03 are each
		// valid as day and as month.
		return Chunkers.pipeline(
				// regexp for tokens and punctuation
				Chunkers.regexp("token", "(\\p{Punct}|[\\p{IsAlphabetic}\\p{IsDigit}]+|')", 1),
				// complex date Regex
				new GraphExpChunker("date",
						// date pattern  dd-mm-[yy]yy
						GraphRegExpMatchers.or(
								GraphRegExpMatchers.seq(
										day,
										GraphUtils.regexp("^-$", GraphExpChunker.match("token")),
										month_s,
										GraphUtils.regexp("^-$", GraphExpChunker.match("token")),
										year
										// Date pattern yyyy-mm-dd 
								), GraphRegExpMatchers.seq(
										year,
										GraphUtils.regexp("^-$", GraphExpChunker.match("token")),
										month,
										GraphUtils.regexp("^-$", GraphExpChunker.match("token")),
										day
										// Date pattern mm/dd/yyyy 
								), GraphRegExpMatchers.seq(
										month,
										GraphUtils.regexp("^/$", GraphExpChunker.match("token")),
										day,
										GraphUtils.regexp("^/$", GraphExpChunker.match("token")),
										year
										// Date pattern dd.mm.yyyy 
								), GraphRegExpMatchers.seq(
										day,
										GraphUtils.regexp("^[.]$", GraphExpChunker.match("token")),
										month,
										GraphUtils.regexp("^[.]$", GraphExpChunker.match("token")),
										year
										// Date pattern dd mmmm 'yy
								), GraphRegExpMatchers.seq(
										day,
										month_s,
										GraphRegExpMatchers.opt(dot), // optional
										GraphUtils.regexp("^[']$", GraphExpChunker.match("token")),
										year
										// Date pattern mmmm dd yyyy 
								), GraphRegExpMatchers.seq(
										month_s,
										GraphRegExpMatchers.opt(dot), // optional
										day_s,
										GraphRegExpMatchers.opt(comma), // optional
										year
										// dd mmmm yyyy 
								), GraphRegExpMatchers.seq(
										day_s,
										month_s,
										GraphRegExpMatchers.opt(dot), // optional
										GraphRegExpMatchers.opt(comma), // optional
										year
										// Date pattern 19 de marzo de 2015 
								), GraphRegExpMatchers.seq(
										day,
										GraphUtils.regexp("^(?s:de)$", GraphExpChunker.match("token")),
										month_s,
										GraphUtils.regexp("^(?s:de)$", GraphExpChunker.match("token")),
										year
								))
				).setDebugString(false),
				new GraphExpChunker("date_euro",
						// date pattern dd/mm/yyyy 
						GraphRegExpMatchers.or(
								GraphRegExpMatchers.seq(
										day,
										GraphUtils.regexp("^/$", GraphExpChunker.match("token")),
										month,
										GraphUtils.regexp("^/$", GraphExpChunker.match("token")),
										year
								))
				).setDebugString(false),
				new GraphExpChunker("date_no_day",
						// date pattern mmmm yyyy
						GraphRegExpMatchers.or(
								GraphRegExpMatchers.seq(
										month_s,
										GraphRegExpMatchers.opt(dot), // optional
										year
								), GraphRegExpMatchers.seq(
										month_s,
										GraphRegExpMatchers.opt(dot), // optional
										GraphUtils.regexp("^[']$", GraphExpChunker.match("token")),
										year
								), GraphRegExpMatchers.seq(
										month_s,
										GraphUtils.regexp("^(?i:of)$", GraphExpChunker.match("token")),
										year
								), GraphRegExpMatchers.seq(
										year4
										// Date pattern yyyy, 
								))
				).setDebugString(false),
				new GraphExpChunker("date_no_year",
						// date patterns dd mmmm, mmmm dd, mmmm
						GraphRegExpMatchers.or(
								GraphRegExpMatchers.seq(
										day_s,
										month_s
								), GraphRegExpMatchers.seq(
										month_s,
										GraphRegExpMatchers.opt(dot), // optional
										day_s
								), GraphRegExpMatchers.seq(
										month_s
								))
				                                       ).setDebugString(false),
				new GraphExpChunker("date_period",
						// relative periods such as "last 12 months" or "from 2015"
						GraphRegExpMatchers.or(
								GraphRegExpMatchers.seq(
								GraphRegExpMatchers.opt(GraphUtils.regexp("^(?s:(since|from|for|over|through))$", GraphExpChunker.match("token"))),
								GraphRegExpMatchers.opt(GraphUtils.regexp("^(?s:(that|this|the))$", GraphExpChunker.match("token"))),
								GraphRegExpMatchers.opt(GraphRegExpMatchers.seq(
										GraphUtils.regexp("^(?s:(beginning))$", GraphExpChunker.match("token")),
										GraphUtils.regexp("^(?s:(of))$", GraphExpChunker.match("token"))
								)),
								GraphUtils.regexp("^(?s:(last|past|previous|whole|this|from))$", GraphExpChunker.match("token")),
								GraphRegExpMatchers.opt(GraphUtils.regexp("^(?s:([0-9]+|calendar|six|twelve|few|two|three|four|five|financial))$", GraphExpChunker.match("token"))),
								GraphUtils.regexp("^(?s:(months?|weeks?|years?|days?|quarters?|january|february|march|april|may|june|july|august|september|october|november|december))$", GraphExpChunker.match("token"))
								),
								GraphRegExpMatchers.seq(
								    GraphRegExpMatchers.opt(GraphUtils.regexp("^(?s:(from))$", GraphExpChunker.match("token"))),
				                                            year4

								))
		        ).setDebugString(false)
		);
	}

	/**
	 * Combines a shape test and a value test. The token must consist of between one and `digits`
	 * digits, and its numeric value must lie in [min, max]. With digits 2, "007" fails the shape
	 * test even though its value is 7.
	 */
	private static GraphRegExp.Matcher numberRangeMatcher(final int min, final int max, final int digits) {
		String pattern = "^\\d{1," + digits + "}$";
		return GraphExpChunker.match(GraphUtils.regexp(pattern, GraphExpChunker.match("token")),
				given -> {
					// The text was limited by the digit pattern above to at most four digits in
					// every use here, which keeps the parsed value small.
					int number = Integer.parseInt(given.getText());
					return number >= min && number <= max;
				});
	}

	private static GraphRegExp.Matcher dayMatcher() {
		// One or two digits with an optional ordinal suffix, for example "3", "03", "3rd" or
		// "21st".
		String pattern = "^\\d?\\d(?:st|nd|rd|th)?$";
		return GraphExpChunker.match(GraphUtils.regexp(pattern, GraphExpChunker.match("token")),
				given -> {
					String text = given.getText();
					// The suffix is stripped before parsing, so "21st" becomes "21". The range
					// check then rejects "0th" and "32nd".
					String numberStr = text.replaceAll("(?:st|nd|rd|th)$", "");
					int number = Integer.parseInt(numberStr);
					return number > 0 && number <= 31;
				});
	}

}
