/*
 * Finds US postal addresses in the text of elements of the search type. initialize builds a
 * chunker pipeline and a trie of state keywords, and both must exist before any search. The
 * pipeline's last stage matches an address as an optional building, street lines and PO box, then
 * city, state, postcode and optional country. doFindNERs slides a 120-character window forward 30
 * characters at a time, runs each window through findAddresses and keeps matches ending within the
 * first 110 characters, one per end offset. findNERs then shifts the results to document offsets.
 */
package com.dorsadex.vds.nlp.uima.annotator.ner;

import com.myml.gexp.chunker.Chunk;
import com.myml.gexp.chunker.Chunker;
import com.myml.gexp.chunker.Chunkers;
import com.myml.gexp.chunker.TextWithChunks;
import com.myml.gexp.chunker.common.GraphExpChunker;
import com.myml.gexp.chunker.common.typedef.GraphUtils;
import com.myml.gexp.graph.matcher.GraphRegExp;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseRegexNerAnnotator;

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

import static com.myml.gexp.graph.matcher.GraphRegExpMatchers.opt;
import static com.myml.gexp.graph.matcher.GraphRegExpMatchers.or;
import static com.myml.gexp.graph.matcher.GraphRegExpMatchers.seq;
import static com.myml.gexp.graph.matcher.GraphRegExpMatchers.times;

public class AddressNerAnnotator extends BaseRegexNerAnnotator {
    /**
     * The same alternation serves as the StateToken regex and, split on "|" with backslashes
     * removed, as the trie keywords, so each entry must work in both forms.
     */
    private static final String STATE_KEYWORDS =
            "Chicago|Houston|Philadelphia|Phoenix|Alabama|Alaska|Arizona|Arkansas|California|Colorado|Connecticut|Delaware|Florida|" +
                    "Georgia|Hawaii|Idaho|Illinois|Indiana|Iowa|Kansas|Kentucky|Louisiana|Maine|Maryland|Massachusetts|Michigan|" +
                    "Minnesota|Mississippi|Missouri|Montana|North Carolina|North Dakota|Nebraska|" +
                    "Nevada|New Hampshire|New Jersey|New Mexico|New York|Ohio|Oklahoma|Oregon|Pennsylvania|" +
                    "Rhode Island|South Carolina|South Dakota|Tennessee|Texas|Utah|Vermont|Virginia|Washington|West Virginia|Wisconsin|Wyoming|" +
                    "American Samoa|D\\.C\\.|Guam|Puerto Rico|AL|AK|AZ|AR|CA|CA\\.|Ca\\.|CO|CT|DE|FL|Fl|GA|HI|ID|IL|IN|IA|KS|KY|LA|ME|MD|MA|" +
                    "MI|MN|MS|MO|MT|NC|ND|NE|NV|NH|NJ|NM|NY|N\\.Y\\.|OH|OK|OR|PA|RI|SC|SD|TN|TX|UT|VT|VA|WA|WV|WI|WY|AS|DC|GU|MP|PR|VI";
    /**
     * DOTALL lets .* cross line breaks, and matches() must cover the whole window, so this reads
     * as "contains at least one digit".
     */
    private static final Pattern CONTAINS_NUMBER_PATTERN = Pattern.compile(".*\\d+.*", Pattern.DOTALL);
    /**
     * With a 90-character overlap, each window starts 30 characters after the previous one, and
     * only matches ending by offset 110 of a window are kept. A match ending at offset 115 sits at
     * 85 in the next window and is kept there if it still starts inside that window.
     */
    private static final int WINDOW_SIZE = 120;
    private static final int INTERSECTION_SIZE = 90;
    private static final int BARRIER_SIZE = 10;

    private Chunker chunker;
    protected Trie stateTrie;

    public AddressNerAnnotator(String searchTypeClass) {
        super(searchTypeClass);
    }

    @OnInit
    public void initialize() {
        //global tokens
        GraphRegExp.Matcher allTokens = GraphExpChunker.match("Token");
        GraphRegExp.Matcher usa = GraphUtils.regexp("^USA|US|U\\.S\\.|United States$", allTokens);
        GraphRegExp.Matcher numberToken = GraphExpChunker.match("NumberToken");
        GraphExpChunker.MarkMatcher numberWord = GraphExpChunker.mark("NumberWord",
                GraphUtils.regexp("^(One|Two|Three|Four|Five|Six|Seven|Eight|Nine|Ten)$", allTokens));
        GraphExpChunker.MarkMatcher ordinalNumberWord = GraphExpChunker.mark("OrdinalNumber",
                GraphUtils.regexp("^(\\d+\\w+|First|Second|Third|Fourth|Fifth|Sixth|Seventh|Eight|Ninth|Tenth|Eleventh|Twelfth|Thirteenth|Fourteenth|Fifteenth|Sixteenth|Seventeenth|Eighteenth|Nineteenth|Twentieth)$", allTokens));
        GraphExpChunker.MarkMatcher street = GraphExpChunker.mark("StreetToken",
                GraphUtils.regexp("[a-zA-Z]+", GraphUtils.regexp("^\\w+$", allTokens)));
        // Line1 is a number token or a spelled number from One to Ten, followed by one to five
        // street tokens taken reluctantly. It is wrapped in regexpNot with newlines and company or
        // label words such as LLC and Mailing.
        GraphExpChunker.MarkMatcher line1 = GraphExpChunker.mark("Line1",
                GraphUtils.regexpNot("\n|INC|Inc|LLC|Llc|Corp|CORP|Ltd|LTD|Company|Mailing|Address",
                        seq(or(numberToken, numberWord),
                                times(street, 1, 5).reluctant())));
        // Line2 is an optional ordinal, one or two tokens, then an optional number and one
        // optional token, wrapped in the same regexpNot words.
        GraphExpChunker.MarkMatcher line2 = GraphExpChunker.mark("Line2",
                GraphUtils.regexpNot("\n|INC|Inc|LLC|Llc|Corp|CORP|Ltd|LTD|Company|Mailing|Address",
                        seq(opt(ordinalNumberWord), // st nd rd th...
                                times(allTokens, 1, 2).reluctant(),
                                opt(or(numberToken, numberWord)),
                                opt(allTokens))
                        ));
        GraphRegExp.Matcher buildingWord = GraphUtils.regexp("^(Plaza|Building|Tower)$", allTokens);
        GraphExpChunker.MarkMatcher building = GraphExpChunker.mark("Building",
                GraphUtils.regexpNot("\n",
                        seq(opt(or(numberToken, numberWord)),
                                times(allTokens, 1, 2).reluctant(),
                                buildingWord)
                        )
        );
        GraphRegExp.Matcher state = GraphUtils.regexpNot("\n", GraphExpChunker.match("StateToken"));
        GraphRegExp.Matcher poBox = seq(GraphExpChunker.match("PoBoxToken"), or(numberToken, numberWord));
        // A five-digit token optionally followed by a four-digit one; since Token is \w+,
        // "12345-6789" yields the tokens 12345 and 6789.
        GraphExpChunker.MarkMatcher postcode = GraphExpChunker.mark("Postcode",
                GraphUtils.regexpNot("\n",
                        seq(GraphUtils.regexp("^\\d{5}$", allTokens),
                                opt(GraphUtils.regexp("^\\d{4}$", allTokens)))
                )
        );
        GraphRegExp.Matcher city = GraphUtils.regexpNot("\n", times(GraphExpChunker.match("CityToken"), 1, 2));

        // Stages run in order, and the final GraphExpChunker matches over the chunk types the
        // regexp stages produce, so those stages must come first. CityToken is any capital letter
        // followed by two or more word characters.
        chunker = Chunkers.pipeline(
                Chunkers.regexp("Token", "\\w+"),
                Chunkers.regexp("NewLine", "\\n"),
                Chunkers.regexp("NumberToken", "[0-9\\-]+[a-zA-Z]?+"),
                Chunkers.regexp("StateToken", STATE_KEYWORDS),
                Chunkers.regexp("CityToken", "[A-Z]\\w{2,}"),
                Chunkers.regexp("PoBoxToken", "\\b(Pob|POB|PO BOX|PO Box|P\\.O\\. Box|P\\.O\\. BOX)\\b"),
                new GraphExpChunker("Address", seq(
                        opt(building),
                        opt(or(
                                seq(line1, opt(poBox), line2),
                                seq(line1, line2, opt(poBox)),
                                seq(line1, opt(poBox)),
                                seq(poBox))),
                        city,
                        state,
                        postcode,
                        opt(usa)
                        ))
                        .setDebugString(false)
        );

        buildTrie();
    }
    private List<ElementDTO> findAddresses(String text) {
        // Cheap prefilter: the chunker runs only if the window has a state keyword as a whole word
        // and at least one digit. Returned offsets are relative to the text passed in.
        if (containState(text) && CONTAINS_NUMBER_PATTERN.matcher(text).matches()) {
            TextWithChunks textWithChunks = new TextWithChunks(text);
            Chunkers.execute(chunker, textWithChunks);
            List<Chunk> chunks = textWithChunks.retrieve("Address");
            return chunks.stream()
                    .map(c -> new ElementDTO(c.getContent(), c.start, c.end))
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    protected boolean containState(String text) {
        String preprocessedText = preprocessText(text);
        // Text and keywords both go through preprocessText, so punctuation never blocks a match:
        // "Albany, N.Y. 12207" becomes "Albany N Y 12207", which contains the keyword "n y".
        Collection<Emit> emits = this.stateTrie.parseText(preprocessedText);
        return CollectionUtils.isNotEmpty(emits);
    }

    protected void buildTrie() {
        // StringUtils.split drops empty pieces. Each keyword loses its regex backslashes, is
        // normalized like the text, then trimmed and lower-cased: "N\.Y\." becomes "N.Y.", then "N
        // Y ", then "n y".
        List<String> keywordList =
                Arrays.stream(StringUtils.split(STATE_KEYWORDS, "|"))
                        .map(kw -> preprocessText(kw.replaceAll("\\\\", "")).trim())
                        .map(String::toLowerCase)
                        .collect(Collectors.toList());

        // Only whole, whitespace-separated words count, so "CA" inside "CALL" does not. Case is
        // ignored, so short codes such as "in" or "or" also match ordinary words, and the chunker
        // makes the final call.
        stateTrie =
                Trie.builder()
                        .ignoreOverlaps()
                        .onlyWholeWordsWhiteSpaceSeparated()
                        .addKeywords(keywordList)
                        .ignoreCase()
                        .build();
    }

    protected String preprocessText(String text) {
        return text.replaceAll("[\\s\\p{Punct}]+"," ");
    }

    @Override
    public List<ElementDTO> doFindNERs(String text) {
        // Keyed by absolute end offset, so values come out sorted by end. putIfAbsent keeps the
        // match from the earliest window when overlapping windows find an address ending at the
        // same place.
        Map<Integer, ElementDTO> resultMap = new TreeMap<>();
        if (StringUtils.isBlank(text)) {
            return new LinkedList<>(resultMap.values());
        }
        // For a 200-character text the windows start at 0, 30, 60 and so on through 180, each cut
        // to at most 120 characters. The last windows are shorter, so all their matches pass the
        // 110 limit.
        for (int startIndex = 0; startIndex < text.length(); startIndex += WINDOW_SIZE - INTERSECTION_SIZE) {

            // text can contain whitespaces
            String processedTextPart = text.substring(startIndex, Math.min(text.length(), startIndex + WINDOW_SIZE));

            // find addresses in part text
            List<ElementDTO> elementDTOS = findAddresses(processedTextPart);
            for (ElementDTO elementDTO : elementDTOS) {

                // if address completely lies in left segment - add them to resultMap
                if (elementDTO.getEnd() <= WINDOW_SIZE - BARRIER_SIZE) {
                    // Window-relative offsets are shifted by startIndex, e.g. a match at 5 to 40
                    // in the window starting at 60 becomes 65 to 100.
                    int elementDTOStart = startIndex + elementDTO.getStart();
                    int elementDTOEnd = startIndex + elementDTO.getEnd();

                    elementDTO =
                            new ElementDTO(
                                    elementDTO.getText(),
                                    elementDTOStart,
                                    elementDTOEnd
                            );

                    resultMap.putIfAbsent(elementDTOEnd, elementDTO);
                }
            }
        }
        return new LinkedList<>(resultMap.values());
    }

    @Override
    protected List<ElementDTO> findNERs(Document document) {
        Collection<Element> elements = document.findAll(searchClass);
        if (mandatorySearch && elements.isEmpty()) {
            throw new SdkException(
                    String.format(
                            "Document does not contain elements of type `%s`. Maybe, %s is missing.",
                            searchClass.getName(),
                            "EntityBoundaryAnnotator"));
        }

        List<ElementDTO> resultDTOs = new ArrayList<>();
        for (Element element : elements) {
            List<ElementDTO> elementDTOS = doFindNERs(element.getText());
            for (ElementDTO dto : elementDTOS) {
                // Offsets from doFindNERs are relative to the element text, so adding the
                // element's begin maps them to document positions. Each DTO is a fresh object
                // created in doFindNERs, so changing it in place affects nothing else.
                dto.setStart(dto.getStart() + element.getBegin());
                dto.setEnd(dto.getEnd() + element.getBegin());
            }
            resultDTOs.addAll(elementDTOS);
        }

        return resultDTOs;
    }
}
