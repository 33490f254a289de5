/*
 * Finds US postal addresses in plain text and reports each address's text and character span as an
 * address mention. findNERs slides overlapping windows over the text. Each window is first
 * screened by an Aho-Corasick trie of state names and codes, plus a digit test. Only windows that
 * pass both checks go through the chunker pipeline, which tokenizes the window and matches the
 * address grammar. Both the trie and the chunker are built in initialize, so it has to run before
 * any search; matches from all windows are shifted to whole-text offsets and merged by end
 * position.
 */
package com.dorsadex.nlp.uima.ner;

import com.myml.gexp.chunker.Chunk;
import com.myml.gexp.chunker.Chunker;
import com.myml.gexp.chunker.Chunkers;
import com.myml.gexp.chunker.TextWithChunks;
import com.myml.gexp.chunker.common.GraphExpChunker;
import com.myml.gexp.chunker.common.typedef.GraphUtils;
import com.myml.gexp.graph.matcher.GraphRegExp;
import com.myml.gexp.graph.matcher.GraphRegExpMatchers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.ahocorasick.trie.Emit;
import org.ahocorasick.trie.Trie;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.NamedEntityMention;

import static com.myml.gexp.graph.matcher.GraphRegExpMatchers.opt;
import static com.myml.gexp.graph.matcher.GraphRegExpMatchers.seq;
import static com.myml.gexp.graph.matcher.GraphRegExpMatchers.times;

@Deprecated
public class AddressNerAnnotator extends BaseNerAnnotator {

    public static final String MENTION_TYPE = "address";

    /**
     * Split on '|' to build the trie prefilter, with escapes stripped and each entry normalized
     * like searched text. So 'CA', 'CA.' and 'Ca.' all end up as the keyword 'ca'.
     */
    private static final String STATE_KEYWORDS = "Chicago|Houston|Philadelphia|Phoenix|Alabama|Alaska|Arizona|Arkansas|California|Colorado|Connecticut|Delaware|Florida|Georgia|Hawaii|Idaho|Illinois|Indiana|Iowa|Kansas|Kentucky|Louisiana|Maine|Maryland|Massachusetts|Michigan|Minnesota|Mississippi|Missouri|Montana|North Carolina|North Dakota|Nebraska|Nevada|New Hampshire|New Jersey|New Mexico|New York|Ohio|Oklahoma|Oregon|Pennsylvania|Rhode Island|South Carolina|South Dakota|Tennessee|Texas|Utah|Vermont|Virginia|Washington|West Virginia|Wisconsin|Wyoming|American Samoa|D\\.C\\.|Guam|Puerto Rico|AL|AK|AZ|AR|CA|CA\\.|Ca\\.|CO|CT|DE|FL|Fl|GA|HI|ID|IL|IN|IA|KS|KY|LA|ME|MD|MA|MI|MN|MS|MO|MT|NC|ND|NE|NV|NH|NJ|NM|NY|N\\.Y\\.|OH|OK|OR|PA|RI|SC|SD|TN|TX|UT|VT|VA|WA|WV|WI|WY|AS|DC|GU|MP|PR|VI";

    // pattern to check if there is any number in the text
    private static final Pattern CONTAINS_NUMBER_PATTERN = Pattern.compile(".*\\d+.*", Pattern.DOTALL);
    /**
     * Windows are 120 characters long and start every 120 - 90 = 30 characters, at offsets 0, 30,
     * 60 and so on, so consecutive windows share 90 characters.
     */
    private static final int WINDOW_SIZE = 120;
    private static final int INTERSECTION_SIZE = 90;
    /**
     * A match is kept from a window only if it ends within the first 120 - 10 = 110 characters. A
     * match ending at 115 in window 0 is instead taken from the window at offset 30, where it ends
     * at 85.
     */
    private static final int BARRIER_SIZE = 10;

    /**
     * Both the chunker and the trie are built in initialize; the search methods only read them
     * afterwards.
     */
    private Chunker chunker;
    protected Trie stateTrie;

    /**
     * Engine description for this annotator, with a type system built from the NamedEntityMention
     * type name.
     */
    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        TypeSystemDescription description =
                TypeSystemDescriptionFactory.createTypeSystemDescription(NamedEntityMention.class.getName());
        return AnalysisEngineFactory.createEngineDescription(
                AddressNerAnnotator.class,
                description
        );
    }

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        // Same alternatives as STATE_KEYWORDS, but used here as a regular expression by the
        // StateToken chunker, so the escaped dots match literal periods.
        String STATE_RULE_REGEX = "Chicago|Houston|Philadelphia|Phoenix|Alabama|Alaska|Arizona|Arkansas|California|Colorado|Connecticut|Delaware|Florida|Georgia|Hawaii|Idaho|Illinois|Indiana|Iowa|Kansas|Kentucky|Louisiana|Maine|Maryland|Massachusetts|Michigan|Minnesota|Mississippi|Missouri|Montana|North Carolina|North Dakota|Nebraska|Nevada|New Hampshire|New Jersey|New Mexico|New York|Ohio|Oklahoma|Oregon|Pennsylvania|Rhode Island|South Carolina|South Dakota|Tennessee|Texas|Utah|Vermont|Virginia|Washington|West Virginia|Wisconsin|Wyoming|American Samoa|D\\.C\\.|Guam|Puerto Rico|AL|AK|AZ|AR|CA|CA\\.|Ca\\.|CO|CT|DE|FL|Fl|GA|HI|ID|IL|IN|IA|KS|KY|LA|ME|MD|MA|MI|MN|MS|MO|MT|NC|ND|NE|NV|NH|NJ|NM|NY|N\\.Y\\.|OH|OK|OR|PA|RI|SC|SD|TN|TX|UT|VT|VA|WA|WV|WI|WY|AS|DC|GU|MP|PR|VI";
        String USA_RULE_REGEX = "^USA|US|U\\.S\\.|United States$";
        String STREET_ADDRESS_NOISE_WORDS = "INC|Inc|LLC|Llc|Corp|CORP|Ltd|LTD|Company|Mailing|Address";
        String PO_BOX_REGEX = "\\b(Pob|POB|PO BOX|PO Box|P\\.O\\. Box|P\\.O\\. BOX)\\b";

        GraphRegExp.Matcher TOKEN = GraphExpChunker.match("Token");

        GraphRegExp.Matcher NUMBER_MATCHER = GraphExpChunker.match("NumberToken");

        GraphRegExp.Matcher USA = GraphUtils.regexp(USA_RULE_REGEX,
                TOKEN);

        GraphExpChunker.MarkMatcher NUMBER_WORDS = GraphExpChunker.mark("NumberWord",
                GraphUtils.regexp("^(One|Two|Three|Four|Five|Six|Seven|Eight|Nine|Ten)$",
                        TOKEN));

        // '\d+\w+' covers numeric ordinals such as '21st' or '3rd'; the word list covers
        // spelled-out ordinals up to Twentieth.
        GraphExpChunker.MarkMatcher ORDINAL_NUMBER = GraphExpChunker.mark("OrdinalNumber",
                GraphUtils.regexp("^(\\d+\\w+|First|Second|Third|Fourth|Fifth|Sixth|Seventh|Eight|Ninth|Tenth|Eleventh|Twelfth|Thirteenth|Fourteenth|Fifteenth|Sixteenth|Seventeenth|Eighteenth|Nineteenth|Twentieth)$",
                        TOKEN));

        // A whole-word token that also has letters, so a bare number never counts as a street
        // word.
        GraphExpChunker.MarkMatcher STREET_TOKEN = GraphExpChunker.mark("StreetToken",
                GraphUtils.regexp("[a-zA-Z]+",
                        GraphUtils.regexp("^\\w+$",
                                TOKEN)));

        // house number followed by up to five street words
        GraphExpChunker.MarkMatcher STREET_ADDRESS_1 = GraphExpChunker.mark("Line1",
                GraphUtils.regexpNot("\n|" + STREET_ADDRESS_NOISE_WORDS,
                        GraphRegExpMatchers.seq(
                                GraphRegExpMatchers.or(NUMBER_MATCHER, NUMBER_WORDS),
                                GraphRegExpMatchers.times(STREET_TOKEN, 1, 5).reluctant())));


        // Second street line: an optional ordinal, one or two tokens, then an optional number and
        // one more token, as in 'Suite 200'.
        GraphExpChunker.MarkMatcher STREET_ADDRESS_2 = GraphExpChunker.mark("Line2",
                GraphUtils.regexpNot("\n|" + STREET_ADDRESS_NOISE_WORDS,
                        GraphRegExpMatchers.seq(
                                opt(ORDINAL_NUMBER),
                                times(TOKEN, 1, 2).reluctant(),
                                opt(GraphRegExpMatchers.or(NUMBER_MATCHER, NUMBER_WORDS)),
                                opt(TOKEN))));        // "Route 20"

        // Optional house number, one or two name tokens, then a closing Plaza, Building or Tower,
        // as in 'Two Liberty Plaza'.
        GraphRegExp.Matcher BUILDING_ADDRESS_MATCHER =
                GraphRegExpMatchers.seq(
                        opt(GraphRegExpMatchers.or(NUMBER_MATCHER, NUMBER_WORDS)),
                        times(TOKEN, 1, 2).reluctant(),
                        GraphUtils.regexp("^(Plaza|Building|Tower)$", TOKEN));

        GraphExpChunker.MarkMatcher BUILDING_ADDRESS = GraphExpChunker.mark("Building",
                GraphUtils.regexpNot("\n",
                        BUILDING_ADDRESS_MATCHER));

        // One or two CityTokens, as in 'San Jose'.
        GraphRegExp.Matcher CITY = GraphUtils.regexpNot("\n",
                times(GraphExpChunker.match("CityToken"), 1, 2));

        GraphRegExp.Matcher STATE =
                GraphUtils.regexpNot("\n",
                        GraphExpChunker.match("StateToken"));

        // PO box label followed by its number, as in 'P.O. Box 1234' or 'POB Five'.
        GraphRegExp.Matcher PO_BOX_MATCHER = GraphRegExpMatchers.seq(
                GraphExpChunker.match("PoBoxToken"),
                GraphRegExpMatchers.or(NUMBER_MATCHER, NUMBER_WORDS));

        // Five-digit ZIP with an optional four-digit extension. Because Token is '\w+',
        // '94002-3212' arrives as the two tokens '94002' and '3212'.
        GraphExpChunker.MarkMatcher ZIPCODE = GraphExpChunker.mark("Postcode",
                GraphUtils.regexpNot("\n",
                        GraphRegExpMatchers.seq(
                                GraphUtils.regexp("^\\d{5}$", TOKEN),                        // CA 94002
                                opt(GraphUtils.regexp("^\\d{4}$", TOKEN)))));    // CA 94002-3212

        // The regexp chunkers first annotate the window with these spans: Token; NewLine;
        // NumberToken (digits and hyphens plus at most one letter, like '12B'); StateToken;
        // CityToken (a capital followed by two or more word characters); and PoBoxToken. The
        // Address grammar below is written against those annotation names.
        chunker = Chunkers.pipeline(
                Chunkers.regexp("Token", "\\w+"),
                Chunkers.regexp("NewLine", "\\n"),
                Chunkers.regexp("NumberToken", "[0-9\\-]+[a-zA-Z]?+"),
                Chunkers.regexp("StateToken", STATE_RULE_REGEX),
                Chunkers.regexp("CityToken", "[A-Z]\\w{2,}"),
                Chunkers.regexp("PoBoxToken", PO_BOX_REGEX),

                /* Address: optional building, optional street lines and/or PO box,
                 * then city, state, postcode and an optional country. */
                new GraphExpChunker("Address",
                        seq(
                                opt(BUILDING_ADDRESS),
                                opt(GraphRegExpMatchers.or(
                                        seq(STREET_ADDRESS_1, opt(PO_BOX_MATCHER), STREET_ADDRESS_2),
                                        seq(STREET_ADDRESS_1, STREET_ADDRESS_2, opt(PO_BOX_MATCHER)),
                                        seq(STREET_ADDRESS_1, opt(PO_BOX_MATCHER)),
                                        seq(PO_BOX_MATCHER)
                                )),

                                CITY,
                                STATE,
                                ZIPCODE,
                                opt(USA)
                        )
                ).setDebugString(false)
        );
        buildTrie();
    }

    @Override
    protected String getMentionType() {
        return MENTION_TYPE;
    }

    @Override
    public List<NER> findNERs(String text) {
        List<NER> ners = new ArrayList<>();
        // Blank or null text yields an empty list without running the chunker.
        if (StringUtils.isNotBlank(text)) {
            ners.addAll(
                    doFindNERs(text)
            );
        }
        return ners;
    }

    public List<NER> doFindNERs(String text)
    {
        //Emits should be in ascending order without intersections
        Map<Integer, NER> ners = new TreeMap<>();
        if (StringUtils.isNotBlank(text)) {
            // The step is WINDOW_SIZE - INTERSECTION_SIZE = 30; Math.min cuts the last windows
            // short at the end of the text.
            for (int windowOffset = 0; windowOffset < text.length(); windowOffset += WINDOW_SIZE - INTERSECTION_SIZE) {
                String textPart = text.substring(
                        windowOffset, Math.min(text.length(), windowOffset + WINDOW_SIZE)
                );
                List<NER> partNers = null;
                // A window is chunked only if it holds a state keyword and at least one digit.
                // matches() on '.*\d+.*' with DOTALL accepts a digit on any line. Because the trie
                // ignores case and includes two-letter codes, common words such as 'in' or 'or'
                // also pass the state test.
                if (containState(textPart) && CONTAINS_NUMBER_PATTERN.matcher(textPart).matches()) {
                    TextWithChunks htmlText = new TextWithChunks(textPart);
                    Chunkers.execute(chunker, htmlText);
                    List<Chunk> chunks = htmlText.retrieve("Address");
                    // Chunk offsets here are relative to the window text, not the whole text.
                    partNers = chunks.stream()
                            .map(c -> new NER(c.getContent(), c.start, c.end))
                            .collect(Collectors.toList());
                }
                else
                {
                    partNers = new ArrayList<>();
                }

                for (NER partNer : partNers) {
                    // A match ending past 110 may be the front of a longer address that runs
                    // beyond the window edge, so it is left to a later window.
                    if (partNer.end <= WINDOW_SIZE - BARRIER_SIZE) {//it has passed from the barrier
                        NER ner = new NER(
                                partNer.getText(),
                                partNer.start + windowOffset,
                                partNer.end + windowOffset
                        );
                        ner.setMentionType(partNer.getMentionType());
                        // For a given absolute end, the first window to keep the match wins; in
                        // that window the match sits furthest right, so the most preceding text is
                        // in view.
                        ners.putIfAbsent(ner.end, ner);
                    }
                }
            }
        }
        // The TreeMap is keyed by absolute end, so results come out in ascending end order.
        return new LinkedList<>(ners.values());
    }
    private List<NER> extractAddresses(String text) {
        if (containState(text) && CONTAINS_NUMBER_PATTERN.matcher(text).matches()) {
            TextWithChunks htmlText = new TextWithChunks(text);
            Chunkers.execute(chunker, htmlText);
            List<Chunk> chunks = htmlText.retrieve("Address");
            return chunks.stream()
                    .map(c -> new NER(c.getContent(), c.start, c.end))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * True when the normalized text contains a whole-word keyword. Text is normalized exactly as
     * the keywords were, so 'Washington, D.C.' becomes 'Washington D C ' and matches 'washington'
     * and 'd c'.
     */
    protected boolean containState(String text) {
        String preproccessedText = preprocessText(text);
        Collection<Emit> emits = stateTrie.parseText(preproccessedText);
        return CollectionUtils.isNotEmpty(emits);
    }

    protected void buildTrie() {
        final String splitWithPattern = "|";
        // Regex for one literal backslash; it strips the escapes the list carries for regex use,
        // and the keywords then get the same preprocessing as the text, so "N\.Y\." becomes "n y".
        final String replacePattern = "\\\\";
        List<String> keywords = Arrays.stream(StringUtils.split(STATE_KEYWORDS, splitWithPattern))
                .map(e -> preprocessText(e.replaceAll(replacePattern, "")).trim().toLowerCase())
                .collect(Collectors.toList());
        // Whole-word matching on whitespace-separated words keeps 'CA' from matching inside 'CAT'.
        // ignoreCase lets the lowercased keywords match text of any case.
        stateTrie = Trie.builder()
                .ignoreOverlaps()
                .onlyWholeWordsWhiteSpaceSeparated()
                .addKeywords(keywords)
                .ignoreCase()
                .build();
    }

    /**
     * Each run of whitespace or ASCII punctuation becomes one space, e.g. 'Austin,  TX.' becomes
     * 'Austin TX '. containState uses the result only for a yes/no test, so the shifted offsets do
     * not matter.
     */
    protected String preprocessText(String text) {
        return text.replaceAll("[\\s\\p{Punct}]+", " ");
    }
}
