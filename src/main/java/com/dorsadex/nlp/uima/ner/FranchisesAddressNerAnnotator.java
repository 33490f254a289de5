/*
 * Finds postal addresses in plain text for an annotator whose mentions carry the type "address".
 * findNERs skips blank text; otherwise it calls createAddressChunker. That method runs regex
 * chunkers in a pipeline to tag tokens, words, numbers, directions, states, city-like words, PO
 * boxes and postal codes. A final graph-expression chunker then combines those tags into "Address"
 * chunks. Each Address chunk becomes an NER holding its text and its start and end offsets. All
 * matchers and chunkers are rebuilt on every call, so no state is kept between texts.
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
import java.util.Collection;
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
 * Address recognizer whose findNERs result comes entirely from the chunk pipeline built in
 * createAddressChunker.
 */
@Deprecated
public class FranchisesAddressNerAnnotator extends BaseNerAnnotator {

  /**
   * Mention type reported through getMentionType for every address this annotator finds.
   */
  public static final String MENTION_TYPE = "address";

  /**
   * Builds an engine description for this annotator with a type system description created from
   * the NamedEntityMention class name.
   */
  public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
    TypeSystemDescription typSys = TypeSystemDescriptionFactory.createTypeSystemDescription(new String[]{NamedEntityMention.class.getName()});
    return AnalysisEngineFactory.createEngineDescription(FranchisesAddressNerAnnotator.class, typSys);
  }

  @Override
  public void initialize(UimaContext context) throws ResourceInitializationException {
    // Adds no setup of its own; all initialization is left to the base class.
    super.initialize(context);
  }

  @Override
  protected String getMentionType() {
    return MENTION_TYPE;
  }

  @Override
  public List<NER> findNERs(String text) {
    List<NER> nerList = new ArrayList<>();
    // Blank or whitespace-only text returns an empty list without building the chunker at all.
    if (StringUtils.isNotBlank(text)) {
      TextWithChunks textWithChunks = createAddressChunker(text);
      // Only chunks of the top-level "Address" type are kept; the inner marks such as Line1, City
      // or Zip are ignored here.
      List<Chunk> addr = textWithChunks.retrieve(new String[]{"Address"});
      // The start and end offsets come from the same string passed in, so they index into the
      // caller's text.
      List<NER> addrNer = addr.stream().map(e -> new NER(e.getContent(), e.start, e.end)).collect(Collectors.toList());
      nerList.addAll(addrNer);
    }
    return nerList;

  }

  /**
   * Builds every matcher from scratch, runs the chunker pipeline over the text, and returns the
   * annotated text for the caller to query by chunk type. Take "123 Main St Suite 4 Springfield IL
   * 62704". Here 123 is a houseNumber, Main passes notMiles and St is an addressAbbr, giving
   * Line1. Suite 4 is a unit word plus a token, giving Line2, and Springfield IL 62704 is city,
   * state and zip. streetLine followed by withoutCountry therefore covers the whole span.
   */
  public TextWithChunks createAddressChunker(String textToProcess) {

    // These matchers select chunks by the type names produced by the regex chunkers in the
    // pipeline below, so each name must match one declared there.
    GraphRegExp.Matcher token = GraphExpChunker.match(new String[]{"Token"});
    GraphRegExp.Matcher tokenWithSpecialChar = GraphExpChunker.match(new String[]{"TokenWithSpecialChar"});
    GraphRegExp.Matcher word = GraphExpChunker.match(new String[]{"Word"});
    GraphRegExp.Matcher numberToken = GraphExpChunker.match(new String[]{"NumberToken"});
    GraphRegExp.Matcher country = GraphExpChunker.match(new String[]{"Country"});

    // Spelled-out numbers, used only by poBox as an alternative to a numeric box number.
    GraphExpChunker.MarkMatcher numberWord = GraphExpChunker.mark("NumberWord", GraphUtils.regexp("(?i)^One|Two|Three|Four|Five|Six|Seven|Eight|Nine|Ten$", token));

    // Digit ordinals such as "21st" or spelled ordinals, used in Line1 forms like "100 West 21st
    // Street".
    GraphExpChunker.MarkMatcher ordinalNumber = GraphExpChunker
      .mark("OrdinalNumber", GraphUtils.regexp("(?i)^(\\d+(st|nd|rd|th))|First|Second|Third|Fourth|Fifth|Sixth|Seventh|Eight|Ninth|Tenth|Eleventh|Twelfth|Thirteenth|Fourteenth|Fifteenth|Sixteenth|Seventeenth|Eighteenth|Nineteenth|Twentieth$", token));
    // Marks Direction chunks so they can serve as street prefixes or suffixes in Line1 and before
    // city names.
    GraphExpChunker.MarkMatcher geo = GraphExpChunker.mark("geo", GraphExpChunker.match(new String[]{"Direction"}));

    // Street-type words and their short forms, matched case-insensitively against Word chunks;
    // every Line1 form except the road-based ones and the first one requires one of these.
    GraphExpChunker.MarkMatcher addressAbbr = GraphExpChunker
      .mark("addressAbbr", GraphUtils.regexp("(?i)^(alley|aly|arcade|arc|avenue|ave|boulevard|blvd|branch|br|bypass|byp|causeway|cswy|center|ctr|circle|cir|court|ct|crescent|cres|drive|dr|expressway|way|expy|extension|ext|freeway|fwy|gardens|gdns|grove|grv|heights|hts|highway|hwy|lane|ln|loop|manor|mnr|place|pl|plaza|plz|point|pt|road|rd|route|rt|rte|rural|r|square|sq|street|st|terrace|ter|trail|trl|turnpike|tpke|viaduct|via|vista|vis|station|pkwy)$",
        word));
    // Any Word except "miles", used wherever a free street-name word is allowed.
    GraphExpChunker.MarkMatcher notMiles = GraphExpChunker.mark("notMiles", GraphUtils.regexpNot("(?i)^miles$", word));

    // Exactly one digit, plus or minus sign, optionally with a capital letter on either side. "4B"
    // and "B4" pass, but "12" fails because the class takes a single character.
    GraphRegExp.Matcher unitCode = GraphUtils.regexp("^[A-Z]?[\\d+-][A-Z]?$", tokenWithSpecialChar);
    // Matches "I-95" as one hyphenated token, or the word "interstate" followed by a number.
    GraphRegExp.Matcher interstate = GraphRegExpMatchers.or(new GraphRegExp.Matcher[]{
      GraphUtils.regexp("(?i)^I\\-\\d{1,4}$", tokenWithSpecialChar),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{GraphUtils.regexp("(?i)^interstate$", notMiles), numberToken})});

    // Matches forms like "US 1" or "US Hwy 1", with the highway word optional.
    GraphRegExp.Matcher usRoad = GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{
      GraphExpChunker.match(new String[]{"UsToken"}),
      GraphRegExpMatchers.opt(GraphUtils.regexp("(?i)^(hwy|highway)$", notMiles)),
      numberToken});

    // Road lets a street line consist of a numbered highway, with or without a house number in
    // front.
    GraphExpChunker.MarkMatcher road = GraphExpChunker.mark("Road", GraphRegExpMatchers.or(new GraphRegExp.Matcher[]{interstate, usRoad}));

    // A house number is a NumberToken, a single token of digits with a letter A to K such as
    // "12B", or a number followed by a separate A to K letter.
    GraphRegExp.Matcher houseNumber = GraphRegExpMatchers.or(new GraphRegExp.Matcher[]{
      numberToken, GraphUtils.regexp("(?i)^\\d+(A|B|C|D|E|F|G|H|I|J|K)$", GraphExpChunker.match(new String[]{"TokenWithSpecialChar"})),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{numberToken, GraphUtils.regexp("(?i)^(A|B|C|D|E|F|G|H|I|J|K)$", GraphExpChunker.match(new String[]{"TokenWithSpecialChar"}))})});

    // Up to three free words containing center, shopping or mall, allowing a street type to be
    // followed by a shopping-center name.
    GraphRegExp.Matcher mallWords = GraphUtils.regexp("(?i)(center|shopping|mall)", GraphRegExpMatchers.times(notMiles, 1, 3));

    // First address line. Every form starts with a houseNumber except the bare road form. The
    // forms then vary the order and number of free words, street type, direction, ordinal and
    // trailing number. The outer regexpNot layers exclude newlines, company suffixes and
    // "Mailing"/"Address" by their patterns.
    GraphRegExp.Matcher notLine = GraphUtils.regexpNot("Mailing|Address", GraphUtils.regexpNot("INC|Inc|LLC|Llc|Corp|CORP|Ltd|LTD|Company"
      , GraphUtils.regexpNot("\n", GraphExpChunker.mark("Line1", GraphRegExpMatchers.or(new GraphRegExp.Matcher[]{
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, GraphRegExpMatchers.times(notMiles, 1, 3)}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, notMiles, addressAbbr, GraphRegExpMatchers.times(notMiles, 1, 3)}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, notMiles, addressAbbr, geo, GraphRegExpMatchers.times(GraphRegExpMatchers.or(new GraphRegExp.Matcher[]{numberToken, notMiles}), 1, 2).greedy()}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, notMiles, addressAbbr, mallWords}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, GraphRegExpMatchers.times(notMiles, 1, 3), addressAbbr}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, notMiles, addressAbbr}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, numberToken, GraphRegExpMatchers.times(notMiles, 1, 2), addressAbbr}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, geo, notMiles, addressAbbr}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, geo, numberToken, notMiles}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, geo, notMiles, numberToken}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, geo, addressAbbr, numberToken, geo}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, geo, notMiles, addressAbbr, numberToken}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, geo, ordinalNumber, addressAbbr}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, road, geo, GraphRegExpMatchers.opt(addressAbbr)}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, road, GraphRegExpMatchers.opt(geo), notMiles}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{road, GraphRegExpMatchers.opt(geo)}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, notMiles, addressAbbr, numberToken}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, notMiles, addressAbbr, geo}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, addressAbbr, numberToken}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{houseNumber, ordinalNumber, addressAbbr, GraphRegExpMatchers.opt(geo)})})))));

    // Unit designator words, used after a leading token so that forms like "3 Floor" count as a
    // second line.
    GraphRegExp.Matcher floorNumber = GraphUtils.regexp(
      "(?i)^((apartment|apt|basement|bsmt|building|bldg|department|dept|floor|fl|front|frnt|" +
        "hangar|hngr|lobby|lbby|lot|lot|lower|lowr|office|ofc|penthouse|ph|pier|pier|rear|rear|" +
        "room|rm|side|side|slip|slip|space|spc|stop|stop|suite|ste|trailer|trlr|unit|unit|upper|uppr)$)", tokenWithSpecialChar);
    // second address line: unit designator with its number, in either order, or a suite code
    GraphRegExp.Matcher notTrans = GraphUtils.regexpNot("Mailing|Address", GraphUtils.regexpNot("INC|Inc|LLC|Llc|Corp|CORP|Ltd|LTD|Company",
      GraphExpChunker.mark("Line2", GraphExpChunker.mark("ste", GraphRegExpMatchers.or(new GraphRegExp.Matcher[]{
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{GraphUtils.regexp("(?i)^((apartment|apt|basement|bsmt|building|bldg|department|dept|floor|fl|front|frnt|hangar|hngr|lobby|lbby|lot|lot|lower|lowr|office|ofc|penthouse|ph|pier|pier|rear|rear|room|rm|side|side|slip|slip|space|spc|stop|stop|suite|ste|trailer|trlr|unit|unit|upper|uppr)$)", tokenWithSpecialChar),
        tokenWithSpecialChar}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{tokenWithSpecialChar, floorNumber}),
      unitCode, GraphExpChunker.match(new String[]{"Suite"}),
      GraphUtils.regexp("(?i)^(#|ste|suite)", tokenWithSpecialChar)
    })))));


    // Either a US or a Canadian state or province token counts as the State part.
    GraphExpChunker.MarkMatcher state = GraphExpChunker.mark("State", GraphRegExpMatchers.or(new GraphRegExp.Matcher[]{
      GraphExpChunker.match(new String[]{"UsStateToken"}), GraphExpChunker.match(new String[]{"CaStateToken"})}));

    // A PO-box keyword followed by a numeric or spelled-out box number, such as "PO Box 123".
    GraphRegExp.Matcher poBox = GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{
      GraphExpChunker.match(new String[]{"PoBoxToken"}), GraphRegExpMatchers.or(new GraphRegExp.Matcher[]{numberToken, numberWord})});

    // Five-digit ZIP, or ZIP+4 such as "62704-1234"; the hyphen is kept in one token because
    // TokenWithSpecialChar allows it.
    GraphExpChunker.MarkMatcher postcode = GraphExpChunker.mark("Postcode", GraphRegExpMatchers.or(new GraphRegExp.Matcher[]{
      GraphUtils.regexp("^\\d{5}\\-\\d{4}$", tokenWithSpecialChar),
      GraphUtils.regexp("^\\d{5}$", tokenWithSpecialChar)}));

    GraphRegExp.Matcher canadaPostalCode = GraphExpChunker.match(new String[]{"CanadaPostalCode"});
    // Zip accepts US forms or a Canadian code such as "K1A 0B1", whose middle space is optional in
    // the CanadaPostalCode pattern.
    GraphExpChunker.MarkMatcher zip = GraphExpChunker.mark("Zip", GraphRegExpMatchers.or(new GraphRegExp.Matcher[]{postcode, canadaPostalCode}));

    GraphRegExp.Matcher cityWord = GraphUtils.regexp("(?i)^(city|twp|township)$", notMiles);

    // One to three capitalized CityToken chunks, matched greedily. They may be preceded by "City
    // of"/"Township of" or a direction and followed by a city word, so "City of Lake Forest" forms
    // one City.
    GraphExpChunker.MarkMatcher city = GraphExpChunker.mark("City", GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{
      GraphRegExpMatchers.opt(GraphRegExpMatchers.or(new GraphRegExp.Matcher[]{GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{cityWord, GraphUtils.regexp("(?i)^of", notMiles)}), geo})),
      GraphRegExpMatchers.times(GraphExpChunker.match(new String[]{"CityToken"}), 1, 3).greedy(), GraphRegExpMatchers.opt(cityWord)}));

    // Three part orders, each ending in a country: city-state-zip, zip-city-state and
    // zip-state-city. Every part is wrapped against a newline pattern.
    GraphExpChunker.MarkMatcher withCountry = GraphExpChunker.group("withCountry", GraphRegExpMatchers.or(new GraphRegExp.Matcher[]{
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{GraphUtils.regexpNot("\n", city),
        GraphUtils.regexpNot("\n", state), GraphUtils.regexpNot("\n", zip),
        GraphUtils.regexpNot("\n", country)}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{GraphUtils.regexpNot("\n", zip),
        GraphUtils.regexpNot("\n", city), GraphUtils.regexpNot("\n", state),
        GraphUtils.regexpNot("\n", country)}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{GraphUtils.regexpNot("\n", zip),
        GraphUtils.regexpNot("\n", state), GraphUtils.regexpNot("\n", city),
        GraphUtils.regexpNot("\n", country)})}));

    // Orders without a country: city-state-zip, zip-state-city, city-state or city-zip. A city is
    // always present, so a state or zip alone never completes an address.
    GraphRegExp.Matcher withoutCountry = GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{
      GraphRegExpMatchers.or(new GraphRegExp.Matcher[]{
        GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{GraphUtils.regexpNot("\n", city),
          GraphUtils.regexpNot("\n", state), GraphUtils.regexpNot("\n", zip)})
        , GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{GraphUtils.regexpNot("\n", zip),
        GraphUtils.regexpNot("\n", state), GraphUtils.regexpNot("\n", city)}),
        GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{GraphUtils.regexpNot("\n", city)
          , GraphUtils.regexpNot("\n", state)}),
        GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{GraphUtils.regexpNot("\n", city),
          GraphUtils.regexpNot("\n", zip)})})});

    // The street part is a Line1 with an optional PO box and optional Line2 in either order, or a
    // PO box on its own. Every Address therefore starts with one of these.
    GraphRegExp.Matcher streetLine = GraphRegExpMatchers.or(new GraphRegExp.Matcher[]{
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{notLine, GraphRegExpMatchers.opt(poBox), notTrans}),
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{notLine, notTrans, GraphRegExpMatchers.opt(poBox)}),

      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{notLine, GraphRegExpMatchers.opt(poBox)}),
      poBox
    });


    // The Address chunker is placed after every chunk type its matchers name. CityToken requires a
    // capital letter followed by at least one more word character.
    Chunker textChunker = Chunkers.pipeline(new Chunker[]{
      Chunkers.regexp("Token", "[\\w+=&'\\/]+")
      , Chunkers.regexp("TokenWithSpecialChar", "[\\w+\\-#]+")
      , Chunkers.regexp("Word", "\\b[a-zA-Z]+\\.?\\b")
      , Chunkers.regexp("Country", "\\b(USA|US|United States|CA|Canada)\\b")
      , Chunkers.regexp("NumberToken", "\\b[0-9]+(\\-[0-9]+)?[a-zA-Z]?+\\b")
      , Chunkers.regexp("Suite", "\\#\\d{1,5}")
      , Chunkers.regexp("Direction", "(?i)\\b(north|south|west|east|northeast|n\\.?e|southeast|s\\.?e|southwest|s\\.?w|so|northwest|n\\.?w|no|n|s|e|w)\\.?\\b")
      , Chunkers.regexp("UsToken", "(?i)(\\bUS\\b|U\\.S\\.)")
      , Chunkers.regexp("UsStateToken",
      "\\b(Chicago|Houston|Philadelphia|Phoenix|Alabama|Alaska|Arizona|" +
        "Arkansas|California|Colorado|Connecticut|Delaware|Florida|Georgia" +
        "|Hawaii|Idaho|Illinois|Indiana|Iowa|Kansas|Kentucky|Louisiana|" +
        "Maine|Maryland|Massachusetts|Michigan|Minnesota|Mississippi|Missouri" +
        "|Montana|North Carolina|North Dakota|Nebraska|Nevada|New Hampshire|New Jersey|" +
        "New Mexico|New York|Ohio|Oklahoma|Oregon|Pennsylvania|Rhode Island|South Carolina|" +
        "South Dakota|Tennessee|Texas|Utah|Vermont|Virginia|Washington|West Virginia|" +
        "Wisconsin|Wyoming|American Samoa|D\\.C\\.|Guam|Puerto Rico|AL|AK|AZ|AR|CA|CA\\.|Ca\\.|CO|CT|DE|FL|Fl|GA|HI|ID|IL|IN|IA|KS|" +
        "KY|LA|ME|MD|MA|MI|MN|MS|MO|MT|NC|ND|NE|NV|NH|NJ|NM|NY|N\\.Y\\.|OH|OK|" +
        "OR|PA|RI|SC|SD|TN|TX|UT|VT|VA|WA|WV|WI|WY|AS|DC|GU|MP|PR|VI)\\b")
      , Chunkers.regexp("CaStateToken",
      "\\b(Alberta|British Columbia|Manitoba|New Brunswick|Newfoundland and Labrador" +
        "|Northwest Territories|Nova Scotia|Nunavut|Ontario|Prince Edward Island" +
        "|Quebec|Saskatchewan|Yukon|AB|BC|MB|NB|NL|NT|NS|NU|ON|PE|QC|SK|YT)\\b")
      , Chunkers.regexp("CityToken", "\\b[A-Z][\\w']+")
      , Chunkers.regexp("PoBoxToken", "\\b(Pob|POB|PO BOX|PO Box|P\\.O\\. Box|P\\.O\\. BOX)\\b")
      , Chunkers.regexp("CanadaPostalCode", "[ABCEGHJKLMNPRSTVXY][0-9][ABCEGHJKLMNPRSTVWXYZ] ?[0-9][ABCEGHJKLMNPRSTVWXYZ][0-9]")
      , (new GraphExpChunker("Address", GraphRegExpMatchers.or(new GraphRegExp.Matcher[]{
      GraphRegExpMatchers.seq(new GraphRegExp.Matcher[]{streetLine, withCountry}), GraphRegExpMatchers
      .seq(new GraphRegExp.Matcher[]{streetLine, withoutCountry})}), new String[0])).setDebugString(false)
    });

    // The text is wrapped so the pipeline can attach chunks of every declared type to it.
    TextWithChunks textWithChunks = new TextWithChunks(textToProcess);

    Chunkers.execute(textChunker, textWithChunks);

    // The caller reads results by type name, as findNERs does with "Address".
    return textWithChunks;
  }
}
