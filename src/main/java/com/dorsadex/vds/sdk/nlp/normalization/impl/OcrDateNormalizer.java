package com.dorsadex.vds.sdk.nlp.normalization.impl;

import com.myml.gexp.chunker.Chunk;
import com.myml.gexp.chunker.Chunker;
import com.myml.gexp.chunker.Chunkers;
import com.myml.gexp.chunker.TextWithChunks;
import com.myml.gexp.chunker.common.GraphExpChunker;
import com.myml.gexp.chunker.common.typedef.GraphUtils;
import com.myml.gexp.graph.matcher.GraphRegExp;
import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.normalization.Normalizer;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.regex.Pattern;

import static com.myml.gexp.chunker.Chunkers.regexp;
import static com.myml.gexp.chunker.common.GraphExpChunker.group;
import static com.myml.gexp.chunker.common.GraphExpChunker.mark;
import static com.myml.gexp.chunker.common.GraphExpChunker.match;
import static com.myml.gexp.graph.matcher.GraphRegExpMatchers.or;
import static com.myml.gexp.graph.matcher.GraphRegExpMatchers.seq;

/**
 * Turns OCR-damaged date text into the output format, and returns the input unchanged when no date
 * can be found or the date it builds is not a real date.
 */
@Api
@Experimental
public class OcrDateNormalizer implements Normalizer {

    private static final Pattern DIGITS = Pattern.compile("\\d+");
    private static final String TOKEN = "token";

    /**
     * Date string formatters
     */
    private final DateTimeFormatter formatter; //output
    /**
     * Must match the string processDateChunk builds, day, month and year separated by spaces, for
     * example "05 03 2018".
     */
    private final DateTimeFormatter parseFormatter = DateTimeFormatter.ofPattern("dd MM uuuu")
        .withResolverStyle(ResolverStyle.STRICT); //internal

    /**
     * Month names and the date used for missing parts
     */
    private final Map<String, String> monthMap = new HashMap<>();
    /**
     * Only its year and month length are used, to fill a missing year or the last day of a month;
     * constructors overwrite it.
     */
    private LocalDate anchorDate = LocalDate.now();

    /**
     * Date parsing options
     */
    private boolean monthPriorDay = true; // MM/DD, false - DD/MM
    private boolean firstDayOfMonth = true; // 01.01.01, false - 31.01.01
    /**
     * Only breaks ties for two-number text such as "03 18": true reads 18 as a year, false as a
     * day.
     */
    private boolean yearPriorDay = false; // true - month/year preferred over month/day


    /**
     * Uses the default output format yyyy-MM-dd
     */
    public OcrDateNormalizer() {
        this("yyyy-MM-dd", LocalDate.now());
    }


    /**
     *
     * @param anchorDate date substituted for missing parts
     */
    public OcrDateNormalizer(LocalDate anchorDate) {
        this("yyyy-MM-dd", anchorDate);
    }


    /**
     * @param dateFormat format for date output
     */
    public OcrDateNormalizer(String dateFormat) {
        this(dateFormat, LocalDate.now());
    }


    /**
     * @param pattern format for date output
     * @param anchorDate date substituted for missing parts
     */
    public OcrDateNormalizer(String pattern, LocalDate anchorDate) {
        // An invalid pattern throws here, at construction, not during normalize.
        this.formatter = DateTimeFormatter.ofPattern(pattern);
        this.anchorDate = anchorDate;

        // Lookups lowercase the text first, and each value is a two-digit month that goes straight
        // into the "dd MM yyyy" string.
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
     * In case of ambiguous date like `12-02-17` specifies how to handle such cases
     * @param monthPriorDay whether to consider month as first value: MM-DD-YYYY is preferred, `false` - DD-MM-YYYY
     * @return this instance
     */
    public OcrDateNormalizer setMonthPriorDay(boolean monthPriorDay) {
        this.monthPriorDay = monthPriorDay;
        return this;
    }


    /**
     * In case no day number was parsed, but month/year exists specifies what day to start from
     * @param firstDayOfMonth whether to start from first day of the month, `false` - last day
     * @return this instance
     */
    public OcrDateNormalizer setFirstDayOfMonth(boolean firstDayOfMonth) {
        this.firstDayOfMonth = firstDayOfMonth;
        return this;
    }


    /**
     * In case of ambiguous date like `03-18` specifies how to handle such cases
     * @param yearPriorDay whether to prefer month followed by year, `false` - month followed by day
     * @return this instance
     */
    public OcrDateNormalizer setYearPriorDay(boolean yearPriorDay) {
        this.yearPriorDay = yearPriorDay;
        return this;
    }


    /**
     * Order matters: whole-word fixes such as "Ju1" to "Jul" run before the single-letter rules,
     * whose lookbehinds keep letters inside month names. Digits and month words are split apart
     * last because tokens are runs of word characters, so "03Jan" would otherwise be one token.
     * Only used as a second try after the raw text yields nothing.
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

            //Many OCR's (not all) parse the number "1" as a small l or i,
            //letters that belong to month names are kept
            .replaceAll("(?i:(?<!d|c|t|n|r|l)i)", "1")
            .replaceAll("(?i:(?<!ju|abri|apri))l", "1")
            //a slash between two-digit numbers is read as 7
            .replaceAll("(\\d{2})7(\\d{2})", "$1/$2")

            //Many OCR's (not all) parse the number "0" as a C or o.
            .replaceAll("(?i:(?<!de|o)C)", "0")
            .replaceAll("(?i:(?<!juli|juni|st|may|marz|febrer|ener)o(?!ct|ber|v|st))", "0")
            //D not starting "Dec" is read as 0
            .replaceAll("D(?i:(?!ec))", "0")
            //Many OCR's (not all) parse the number "1" as a small r.
            //r inside month names is kept
            .replaceAll("(?i:(?<!janua|feb|februa|ma|ap|octobe|novembe|noviemb|decembe|diciemb|septembe|septiemb|ene|octub))r", "1")
            //Many OCR's (not all) parse the number "5" as a small 's'
            //s inside August/agosto and before "ep" is kept
            .replaceAll("(?i:(?<!augu|ago)s(?!ep))", "5")
            //removing spaces between numbers
            .replaceAll("\\b(20\\d)\\s+(\\d)\\b", "$1$2")

            //separate String and digits
            .replaceAll("(\\d+)([a-zA-Z]{3,})", "$1 $2")
            .replaceAll("([a-zA-Z]{3,})(\\d+)", "$1 $2")
        ;
    }


    /**
     *
     * @param text supports dates like 'jun. 03, 2013' and separated DDMMYY
     *             like, '26 DEL 01-18'
     */
    @Override
    public String normalize(final String text) {
        // ignore null values
        if (null == text) {
            // Null input gives null rather than being returned as text.
            return null;
        }

        String date = preProcess(text);
        // Built on each call so setter changes take effect at the next call.
        Chunker pipeline = createDateChunker(monthPriorDay, yearPriorDay);

        //If there are only a month written in a text (examples DEL SEPT / OCT / NOV)
        DateChunk dateChunk = checkIfOnlyMonth(date);

        if (dateChunk == null) {
            dateChunk = getDateChunk(pipeline, date);
        }

        // No day, month or year was marked, so the OCR fixes get one retry before giving up.
        if (dateChunk.isEmpty()) {
            dateChunk = getDateChunk(pipeline, fixOcrErrors(date));
            if (dateChunk.isEmpty()) {
                return text;
            }
        }

        String dateString = processDateChunk(dateChunk);
        // A year that is not 2 to 4 characters long is rejected here.
        if (dateString == null) {
            return text;
        }
        try {
            // Impossible dates such as "31 02 2018", or a month word missing from monthMap that
            // appended "null", fail here, and the input is returned.
            LocalDate localDate = LocalDate.parse(dateString, parseFormatter);
            return localDate.format(formatter);
        } catch (DateTimeException e) {
            return text;
        }
    }


    /**
     * Builds "MM yyyy" first and puts the day in front last, because the last-day option needs
     * month and year. Day "5", month "Mar", year "18" gives "05 03 2018". A 3-digit year gets "2"
     * in front, so "018" becomes "2018".
     */
    private String processDateChunk(DateChunk dateChunk) {
        StringBuilder dateBuilder = new StringBuilder();

        //Month
        if (DIGITS.matcher(dateChunk.month).matches()) {
            if (dateChunk.month.length() == 1) {
                dateBuilder.append("0");
            }
            dateBuilder.append(dateChunk.month);
        } else {
            dateBuilder.append(monthMap.get(dateChunk.month.toLowerCase()));
        }


        dateBuilder.append(" ");

        //Year
        if (dateChunk.year != null) {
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
                    return null;
            }
        } else {
            dateBuilder.append(String.valueOf(anchorDate.getYear()));
        }


        //Day
        if (dateChunk.day != null) {
            String day;
            if (dateChunk.day.length() == 1) {
                day = "0" + dateChunk.day;
            } else {
                day = dateChunk.day;
            }
            dateBuilder.insert(0, day + " ");
        } else if (firstDayOfMonth) {
            dateBuilder.insert(0, "01 ");
        } else {
            // The builder holds "MM yyyy" here, so index 0 is the month and index 1 the year.
            String[] monthYear = dateBuilder.toString().split(" ");

            LocalDate date = LocalDate.of(Integer.valueOf(monthYear[1]), Integer.valueOf(monthYear[0]), 1);
            // lengthOfMonth counts February as 29 days only in leap years.
            dateBuilder.insert(0, String.format("%02d", date.lengthOfMonth()) + " ");
        }


        return dateBuilder.toString();
    }


    /**
     * Takes the first chunk of each marked type in the set's order; a type with no match stays
     * null.
     */
    private DateChunk getDateChunk(Chunker pipeline, String text) {
        TextWithChunks textWithChunks = new TextWithChunks(text);
        Chunkers.execute(pipeline, textWithChunks);

        final Chunk day = getFirstChunk(textWithChunks, "day");
        final Chunk month = getFirstChunk(textWithChunks, "month");
        final Chunk year = getFirstChunk(textWithChunks, "year");

        return new DateChunk(getChunkContent(day), getChunkContent(month), getChunkContent(year));
    }


    private String getChunkContent(Chunk chunk) {
        if (chunk == null) {
            return null;
        }
        return chunk.getContent();
    }


    private Chunk getFirstChunk(TextWithChunks textWithChunks, String chunkType) {
        final SortedSet<Chunk> chunks = textWithChunks.retrieve(chunkType);
        if (chunks.isEmpty()) {
            return null;
        }
        return chunks.first();
    }


    /**
     * Standalone connector words such as DE or DEL, with spaces on both sides, become one space,
     * so "26 DEL 01-18" becomes "26 01-18". A backslash is read as the digit 1.
     */
    private String preProcess(final String s) {
        return s.replaceAll("(?i)(?<=\\d)st|nd|rd|th", " ")
            .replace("\\", "1")
            .replaceAll("(?i) DE ", " ")
            .replaceAll("(?i) BE ", " ")
            .replaceAll("(?i) DEL ", " ")
            .replaceAll("(?i) BEL ", " ")
            .trim();
    }


    /**
     * Matches only when the whole text is a month word. The year comes from anchorDate, and the
     * day is the first or last of that month.
     */
    private DateChunk checkIfOnlyMonth(final String text) {
        if (monthMap.get(text.toLowerCase()) != null) {
            String month = monthMap.get(text.toLowerCase());
            String year = String.valueOf(anchorDate.getYear());

            String day;
            if (firstDayOfMonth) {
                day = "01";
            } else {
                LocalDate date = LocalDate.of(anchorDate.getYear(), Integer.valueOf(month), 1);
                day = String.format("%02d", date.lengthOfMonth());
            }
            return new DateChunk(day, month, year);
        }
        return null;
    }


    /**
     * Accepts a token of 1 to 4 digits whose value lies in min..max inclusive; the 4-digit limit
     * keeps parseInt within int range.
     */
    private GraphRegExp.Matcher number(final int min, final int max) {
        return match(GraphUtils.regexp("^\\d{1,4}$", match(TOKEN)),
            given -> {
                int value = Integer.parseInt(given.getText());
                return value >= min && value <= max;
            });
    }


    private Chunker createDateChunker(boolean monthDayPrimaryFormat, boolean monthYearPrimaryFormat) {
        final GraphRegExp.Matcher token = match(TOKEN);
        final GraphRegExp.Matcher month = mark("month", or(GraphUtils.regexp("(?i)^(January|enero|February|febrero|March|marzo|April|abril|May|mayo|June|junio" +
                "|July|julio|August|agosto|September|septiembre|October|octubre" +
                "|November|noviembre|December|diciembre|Jan|Feb|Mar|Apr|abr|Jun|Jul|Aug|Sept?|set|Oct" +
                "|Nov|Dec|dic)$", token),
            number(1, 12)));

        // A year is a two-character token from 1 to 99, or a full year from 1900 to 2100.
        final GraphRegExp.Matcher year = mark("year", or(GraphUtils.regexp("\\w{2}", number(1, 99)),
            number(1900, 2100)));
        final GraphRegExp.Matcher day = mark("day", number(1, 31));

        /*
         * Patterns to be matched: day month, month day, month year
         */
        final GraphRegExp.Matcher dayMonth = group("day_month", seq(day, month));
        final GraphRegExp.Matcher monthDay = group("month_day", seq(month, day));
        final GraphRegExp.Matcher monthYear = group("month_year", seq(month, year));

        //prioritize matching dates according to the preset format
        GraphRegExp.Matcher dayAndMonthMatcher = monthDayPrimaryFormat ? or(monthDay, dayMonth) : or(dayMonth, monthDay);
        GraphRegExp.Matcher monthAndYearMatcher = monthYearPrimaryFormat ? or(monthYear, monthDay) : or(monthDay, monthYear);

        // Tokens are runs of word characters, so separators such as "-", "/", "." or "," are never
        // tokens. A year may follow or precede the day/month pair, or be missing.
        return Chunkers.pipeline(regexp(TOKEN, "\\w+"), new GraphExpChunker("date",
            or(seq(dayAndMonthMatcher, year),
                seq(year, dayAndMonthMatcher),
                monthAndYearMatcher)).setDebugString(false));
    }


    /**
     * Holds the raw matched strings; any of them may be null.
     */
    private static final class DateChunk {
        final String day;
        final String month;
        final String year;

        DateChunk(String day, String month, String year) {
            this.day = day;
            this.month = month;
            this.year = year;
        }

        boolean isEmpty() {
            return day == null && month == null && year == null;
        }
    }
}
