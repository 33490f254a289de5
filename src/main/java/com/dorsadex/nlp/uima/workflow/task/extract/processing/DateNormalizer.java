/*
 * Turns free text holding a date into a string in a configurable pattern, MM/dd/yyyy by default.
 * normalize cleans the text and runs a token-based chunker that marks day, month and year,
 * retrying once after OCR repairs if no month or year is found. The parts are padded into "dd MM
 * uuuu", checked by a strict parser and reformatted. Unmatched text, a year of the wrong length or
 * an impossible date all give an empty string. Month names in English and Spanish are mapped
 * through a table built per instance.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.processing;

import com.google.re2j.Pattern;
import com.myml.gexp.chunker.Chunk;
import com.myml.gexp.chunker.Chunker;
import com.myml.gexp.chunker.Chunkers;
import com.myml.gexp.chunker.TextWithChunks;
import com.myml.gexp.chunker.common.GraphExpChunker;
import com.myml.gexp.chunker.common.typedef.GraphUtils;
import com.myml.gexp.graph.matcher.GraphRegExp;
import com.myml.gexp.graph.matcher.GraphRegExpMatchers;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Date Normalizer
 *
 * Simple class to parse a date in text and normalize it (I.e. normalize "2-January 18" to 01/02/2018 with  <code>MM/dd/yyyy</code>.
 */
public class DateNormalizer {
	private static final Logger logger = LoggerFactory.getLogger(DateNormalizer.class);
	private static final Pattern DIGITS = Pattern.compile("\\d+");
	/**
	 * Output pattern set by the constructor; it is used only to format the date once it has been
	 * validated.
	 */
	private final transient DateTimeFormatter formatter;
	/**
	 * STRICT resolving rejects impossible dates such as "31 02 2018" instead of adjusting them,
	 * and normalize turns that rejection into an empty result.
	 */
	private final transient java.time.format.DateTimeFormatter parseFormatter = java.time.format.DateTimeFormatter.ofPattern("dd MM uuuu")
			.withResolverStyle(ResolverStyle.STRICT);
	private static final String TOKEN = "token";
	/**
	 * Keys are lowercase month names and abbreviations, each mapped to a two-digit month.
	 * normalize lowercases the matched month text before looking it up.
	 */
	private final HashMap<String, String> monthMap = new HashMap<>();

	public DateNormalizer() {
		this("MM/dd/yyyy");
	}

	public DateNormalizer(String pattern) {
		formatter = java.time.format.DateTimeFormatter.ofPattern(pattern);
		monthMap.put("jan", "01");
		monthMap.put("january", "01");
		monthMap.put("enero", "01");
		monthMap.put("feb", "02");
		monthMap.put("february", "02");
		monthMap.put("febrero", "02");
		monthMap.put("mar", "03");
		monthMap.put("march", "03");
		monthMap.put("marzo", "03");
		monthMap.put("apr", "04");
		monthMap.put("april", "04");
		monthMap.put("abr", "04");
		monthMap.put("abril", "04");
		monthMap.put("may", "05");
		monthMap.put("mayo", "05");
		monthMap.put("jun", "06");
		monthMap.put("june", "06");
		monthMap.put("junio", "06");
		monthMap.put("jul", "07");
		monthMap.put("july", "07");
		monthMap.put("julio", "07");
		monthMap.put("juI", "07");
		monthMap.put("ju]", "07");
		monthMap.put("aug", "08");
		monthMap.put("august", "08");
		monthMap.put("agosto", "08");
		monthMap.put("sep", "09");
		monthMap.put("sept", "09");
		monthMap.put("september", "09");
		monthMap.put("set", "09");
		monthMap.put("septiembre", "09");
		monthMap.put("oct", "10");
		monthMap.put("october", "10");
		monthMap.put("octubre", "10");
		monthMap.put("nov", "11");
		monthMap.put("november", "11");
		monthMap.put("noviembre", "11");
		monthMap.put("dec", "12");
		monthMap.put("december", "12");
		monthMap.put("dic", "12");
		monthMap.put("diciembre", "12");
	}

	/**
	 * Used only on the second attempt in normalize. The replacements run in order, so month-name
	 * fixes happen before the letter-to-digit rules, whose lookbehinds protect the corrected
	 * names.
	 */
	private String fixOcrErrors(String text) {
		return text.replace("Maio", "May")
				.replace("Au0", "Aug")
				.replace("Ju1", "Jul")
				.replace("juI", "Jul")
				.replace("ju]", "Jul")
				.replace("jui", "Jul")
				.replace("jut", "Jul")
				.replace("ÃœUI", "Jul")
				.replace("D00", "Dec")
				.replace("Junlo", "Junio")
				.replace("Jullo", "Julio")
				// Fixes i OCRd when is l or 1
				.replaceAll("(?i:(?<!d|c|t|n|r|l)i)","1")
				// l instead of 1, except in julio, abril and april
				.replaceAll("(?i:(?<!ju|abri|apri))l","1")
				// a 7 OCRd instead of a slash between two-digit groups
				.replaceAll("(\\d{2})7(\\d{2})", "$1/$2")
				// accidental use of C instead of 0 except after de or o
				.replaceAll("(?i:(?<!de|o)C)", "0")
				// accidental use of o instead of 0 except after juli/juni/st/may/marz/febrer/ener
				// and before ct/ber/v/st
				.replaceAll("(?i:(?<!juli|juni|st|may|marz|febrer|ener)o(?!ct|ber|v|st))", "0")
				// accidental use of D instead of 0 except for before ec
				.replaceAll("D(?i:(?!ec))", "0")
				// accidental use of r instead of 1 except after the month name prefixes listed
				.replaceAll("(?i:(?<!janua|feb|februa|ma|ap|octobe|novembe|noviemb|decembe|diciemb|septembe|septiemb|ene|octub))r", "1")
				// accidental use of s instead of 5 except for before ep and after augu/ago (august/agosto)
				.replaceAll("(?i:(?<!augu|ago)s(?!ep))", "5")
				// join a year split by whitespace, e.g. 201 8 -> 2018
				.replaceAll("\\b(20\\d)\\s+(\\d)\\b", "$1$2")
				// fix 2026April -> 2026 April
				.replaceAll("(\\d+)([a-zA-Z]{3,})", "$1 $2")
				.replaceAll("([a-zA-Z]{3,})(\\d+)", "$1 $2");
	}

	/**
	 * Defaults to month-first when a day and month could be read either way round.
	 */
	public String normalize(String text) {
		return normalize(text, true);
	}

	/**
	 * Example: "2 January 18" splits into the tokens 2, January and 18, matched as day, month and
	 * year. They are assembled as "02 01 2018", parsed strictly and formatted as "01/02/2018".
	 */
	public String normalize(String text, boolean monthDayPrimaryFormat) {
		final String date = preprocess(text);
		// The chunker is built on every call because its alternative ordering depends on
		// monthDayPrimaryFormat.
		final Chunker pipeline = createDateChunker(monthDayPrimaryFormat);
		DateChunk dateChunk = getDateChunk(pipeline, date);
		if (dateChunk.isEmpty()) {
			dateChunk = getDateChunk(pipeline, fixOcrErrors(date));
			if (dateChunk.isEmpty()) {
				return "";
			}
		}

		final StringBuilder dateBuilder = new StringBuilder();
		// A month-year match has no day, so the first of the month is used; "April 2018" gives
		// "04/01/2018".
		if (dateChunk.day == null) {
			dateBuilder.append("01 ");
		} else {
			if (dateChunk.day.length() == 1) {
				dateBuilder.append("0");
			}
			dateBuilder.append(dateChunk.day).append(" ");
		}

		// A numeric month is zero-padded to two digits, while a month name goes through monthMap.
		if (DIGITS.matches(dateChunk.month)) {
			if (dateChunk.month.length() == 1) {
				dateBuilder.append("0");
			}
			dateBuilder.append(dateChunk.month);
		} else {
			dateBuilder.append(monthMap.get(dateChunk.month.toLowerCase()));
		}

		dateBuilder.append(" ");
		// A two-digit year gets "20" in front ("18" becomes "2018") and a three-digit one gets "2"
		// ("018" becomes "2018"). Any other length gives an empty result.
		switch (dateChunk.year.length()) {
			case 2:
				dateBuilder.append("20").append(dateChunk.year);
				break;
			case 3:
				dateBuilder.append("2").append(dateChunk.year);
				break;
			case 4:
				dateBuilder.append(dateChunk.year);
				break;
			default:
				return "";
		}

		// Validates the assembled date; "31 04 2018" fails because April has 30 days, so the
		// result is "".
		try {
			final LocalDate localDate = LocalDate.parse(dateBuilder.toString(), parseFormatter);
			return localDate.format(formatter);
		} catch (final DateTimeException e) {
			logger.error("Error formating date", e);
			return "";
		}
	}

	/**
	 * Runs the chunker on the text and keeps the first chunk of each type in text order. Any part
	 * that was not found stays null.
	 */
	public DateChunk getDateChunk(Chunker pipeline, String text) {
		final TextWithChunks textWithChunks = new TextWithChunks(text);
		Chunkers.execute(pipeline, textWithChunks);

		final Chunk day = getFirstChunk(textWithChunks, "day");
		final Chunk month = getFirstChunk(textWithChunks, "month");
		final Chunk year = getFirstChunk(textWithChunks, "year");
		return new DateChunk(getChunkContent(day), getChunkContent(month), getChunkContent(year));
	}

	public String getChunkContent(final Chunk chunk) {
		return chunk == null ? null : chunk.getContent();
	}

	public Chunk getFirstChunk(final TextWithChunks textWithChunks, final String chunkType) {
		return textWithChunks.chunksByTypeOrdered(chunkType).findFirst().orElse(null);
	}

	/**
	 * Replaces ordinal suffixes such as the st in 1st or the nd in 2nd with a space, turns
	 * backslashes into 1, and drops the space-surrounded words DE, BE, DEL and BEL. For example,
	 * "5 de mayo de 2018" becomes "5 mayo 2018".
	 */
	private String preprocess(String text) {
		return text.replaceAll("(?i)(?<=\\d)st|nd|rd|th", " ")
				.replace("\\", "1")
				.replaceAll("(?i) DE ", " ")
				.replaceAll("(?i) BE ", " ")
				.replaceAll("(?i) DEL ", " ")
				.replaceAll("(?i) BEL ", " ");
	}

	/**
	 * Accepts a token of one to four digits whose value lies in [min, max]. The four-digit cap
	 * keeps parseInt within int range.
	 */
	GraphRegExp.Matcher number(int min, int max) {
		return GraphExpChunker.match(
				GraphUtils.regexp("^\\d{1,4}$", GraphExpChunker.match(TOKEN)), match -> {
					int value = Integer.parseInt(match.getText());
					return value >= min && value <= max;
				});
	}

	/**
	 * Tokens are runs of word characters, so separators such as "/", "-" and "." only split
	 * tokens. A date is a day-and-month pair followed or preceded by a year, or a month and year
	 * alone.
	 */
	public Chunker createDateChunker(boolean monthDayPrimaryFormat) {
		GraphRegExp.Matcher token = GraphExpChunker.match(TOKEN);
		GraphRegExp.Matcher month =
				GraphExpChunker.mark(
						"month",
						GraphRegExpMatchers.or(
								GraphUtils.regexp(
										"(?i)^(January|enero|February|febrero|March|marzo|April|abril|May|mayo|June|junio|July|julio|August|agosto|September|septiembre|October|octubre|November|noviembre|December|diciembre|Jan|Feb|Mar|Apr|abr|Jun|Jul|Aug|Sept?|set|Oct|Nov|Dec|dic)$",
										token),
								number(1, 12)));
		// A year is a two-character token with a value from 1 to 99, or a number from 1900 to
		// 2100.
		GraphRegExp.Matcher year =
				GraphExpChunker.mark(
						"year",
						GraphRegExpMatchers.or(
								GraphUtils.regexp("\\w{2}", number(1, 99)), number(1900, 2100)));
		GraphRegExp.Matcher day = GraphExpChunker.mark("day", number(1, 31));
		GraphRegExp.Matcher dayMonth =
				GraphExpChunker.group(
						"day_month", GraphRegExpMatchers.seq(day, month));
		GraphRegExp.Matcher monthDay =
				GraphExpChunker.group(
						"month_day", GraphRegExpMatchers.seq(month, day));
		GraphRegExp.Matcher monthYear =
				GraphExpChunker.group(
						"month_year", GraphRegExpMatchers.seq(month, year));

		// Sets which pairing is tried first, so with true "3 4 2018" reads month 3, day 4.
		final GraphRegExp.Matcher dayAndMonthMatcher = monthDayPrimaryFormat
				? GraphRegExpMatchers.or(monthDay, dayMonth)
				: GraphRegExpMatchers.or(dayMonth, monthDay);

		// The token chunker has to run first, because every graph matcher matches the "token"
		// chunks it creates.
		return Chunkers.pipeline(
				Chunkers.regexp(TOKEN, "\\w+"),
				new GraphExpChunker(
						"date",
						GraphRegExpMatchers.or(
								GraphRegExpMatchers.seq(
										dayAndMonthMatcher,
										year),
								GraphRegExpMatchers.seq(
										year,
										dayAndMonthMatcher),
								monthYear)).setDebugString(false));
	}

	/**
	 * Holds the raw matched text of each part. The day may be null, but the month and year are
	 * both required.
	 */
	final static class DateChunk {
		final String day;
		final String month;
		final String year;

		DateChunk(final String day, final String month, final String year) {
			this.day = day;
			this.month = month;
			this.year = year;
		}

		boolean isEmpty() {
			return this.month == null || this.year == null;
		}
	}
}
