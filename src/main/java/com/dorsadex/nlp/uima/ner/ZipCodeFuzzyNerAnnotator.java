/*
 * Finds postal codes in line and row annotations, but only where a known region word comes before
 * them. initialize loads state, province and city names, abbreviations and keywords into sets. For
 * each annotation, process then builds one regex per set entry: the word, up to 50 characters of
 * filler, an optional country name, then a code pattern for that country. Countries are tried in a
 * fixed order (US, Canada, UK, world cities), and the first one with any hit supplies the spans.
 * Each hit becomes a NamedEntityMention of type zipcode, deduplicated by document offsets.
 */
package com.dorsadex.nlp.uima.ner;

import com.google.common.base.Charsets;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Annotator for ZIP and postal codes that follow a state, city or country name.
 *
 */
public class ZipCodeFuzzyNerAnnotator extends JCasAnnotator_ImplBase {
    /**
     * Written into every mention this annotator creates, so later stages can find postal-code
     * mentions by this type string.
     */
    public static final String MENTION_TYPE = "zipcode";
    /**
     * Score for mentions found next to a dictionary word. SECOND_CONFIDENCE is used only by the
     * generic regex fallback in processAllZipCodeRegex.
     */
    protected final Double FIRST_CONFIDENCE = 1.0;
    protected final Double SECOND_CONFIDENCE = 0.9;

    /**
     * Capture group 1 holds the whole code, either 5+4 characters with an optional dash or space,
     * or plain 5. Each position accepts the digits and also the letters o, O, D, C, I, l, i, r and
     * S, with spaces allowed between them. Example: "TX 78701-1234" captures "78701-1234". Unlike
     * the other patterns, the leading guard also accepts any non-digit.
     */
    public static final String usZipCodePattern =
            "(?:^|,|\\s|\\D)" +
                    "((" +
                    "([0oODC1Ilir2345S6789]\\s*){5}" +          // 12345
                    "[\\-\\s]*" +                                                               // optional "-"|" "
                    "([0oODC1Ilir2345S6789]\\s*){4}" +          // 6789
                    ")|(" +
                    "([0oODC1Ilir2345S6789]\\s*){5}" +          // 12345
                    "))" +
                    "\\b";

    /**
     * Matches letter-digit-letter, an optional dash or space, then digit-letter-digit. Only the
     * letters listed are allowed in each letter slot. Example: "K1A 0B1" is captured as group 1.
     */
    public static final String caZipCodePattern =
            "(?:^|,|\\s)(" +
                    "[ABCEGHJKLMNPRSTVXY]\\s*" +
                    "[0oODC1Ilir2345S6789]\\s*" +
                    "[ABCEGHJKLMNPRSTVWXYZ]" +
                    "[\\-\\s]*" +
                    "[0oODC1Ilir2345S6789]\\s*" +
                    "[ABCEGHJKLMNPRSTVWXYZ]\\s*" +
                    "[0oODC1Ilir2345S6789]" +
                    ")\\b";

    /**
     * Matches either the literal GIR form or an outward part in one of three shapes, followed by a
     * digit and two letters. Example: "SW1A 1AA" goes through the third shape (S, W, 1, A), then 1
     * and AA.
     */
    public static final String ukZipCodePattern =
            "(?:^|,|\\s)(" +
                    "(GIR\\s*[0oODC]\\s*[aA]{2})" +     // GIR 0AA
                    "|" +
                    "((" +
                    // Postcodes for the UK (1st part)
                    "([A-PR-UWYZ]\\s*([A-HK-Y]\\s*)?" +      // A A90
                    "[0oODC1Ilir2345S6789]\\s*[0oODC1Ilir2345S6789]?)" +
                    "|" +
                    "(([A-PR-UWYZ]\\s*" +                    // A A1A
                    "[0oODC1Ilir2345S6789]\\s*" +
                    "[A-HJKSTUW])" +
                    "|" +
                    "([A-PR-UWYZ]\\s*[A-HK-Y]\\s*" +         // A AA1A
                    "[0oODC1Ilir2345S6789]\\s*" +
                    "[ABEHMNPRV-Y])))" +
                    "\\s*[0oODC1Ilir2345S6789]\\s*" +
                    // Postcodes for the UK (2nd part)
                    "[ABD-HJLNP-UW-Z]{2})" +
                    ")\\b";

    /**
     * Matches 2 to 3 digit-like characters, an optional dash or space, then 3 to 4 more. Example:
     * "123-4567" or "75008", read as 75 plus 008.
     */
    public static final String otherZipCodePattern =
            "(?:^|,|\\s)(" +
                    "([0oODC1Ilir2345S6789]\\s*){2,3}" +    // 12
                    "[\\-\\s]*" +                                       // optional "-"|" "
                    "([0oODC1Ilir2345S6789]\\s*){3,4}" +    // 123
                    ")" +
                    "\\b";

    private String usCountryPattern;
    private String caCountryPattern;
    private String ukCountryPattern;
    private String otherCountryPattern;

    private String usStateFileName;
    private String caStateFileName;
    private String ukCityFileName, ukCountyFileName;
    private String otherCityFileName;

    private String postalCodeRegexFileName;

    /**
     * Chooses the dictionary and code pattern in findZipCodeSpans. WorldCity also marks lists
     * whose second column is read in loadStates, and AllCountries selects the regex table in
     * findRegexZipCodeSpans.
     */
    enum Country {
        US,
        CA,
        UK,
        WorldCity,
        AllCountries
    }

    /**
     * Each set is replaced in initialize. findZipCodeSpans later adds keywords such as Zip into
     * the same set objects.
     */
    private HashSet<String> usStates = new HashSet<>();
    private HashSet<String> caStates = new HashSet<>();
    private HashSet<String> ukStates = new HashSet<>();
    private HashSet<String> otherStates = new HashSet<>();
    private HashSet<String> countryZipRegex = new HashSet<>();

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        // Each CSV is read from the classpath. The second column of these non-UK files gives
        // abbreviations.
        usStates = loadStates("/dictionary/UsStates.csv", Country.US);
        caStates = loadStates("/dictionary/CanadaStates.csv", Country.CA);
        // Loaded as UK, so only the first column (the name) is read.
        ukStates = loadStates("/dictionary/UkLargestCities.csv", Country.UK);
        // Counties are loaded as WorldCity, so their second column is read too, and the result is
        // merged into the UK city set.
        ukStates.addAll(loadStates("/dictionary/UkCounties.csv", Country.WorldCity));
        otherStates = loadStates("/dictionary/WorldLargestCities.csv", Country.WorldCity);
        countryZipRegex = loadReGex("/dictionary/postalCodeRegex.csv"); 
        // Prints a red message through ANSI escape codes but keeps going. An empty UK set still
        // gets the keywords in findZipCodeSpans.
        if (ukStates.isEmpty()) System.out.println("\033[31mUK dictionary file is not found !!!\033[0m");
    }

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(ZipCodeFuzzyNerAnnotator.class);
    }

    /**
     * Annotations are scanned line by line, then row by row. The offset set is shared across both
     * passes, so a span found by a line and again by a row is added only once.
     */
    public void process(JCas jcas) throws AnalysisEngineProcessException {
        Set<String> alreadyAddIds = new HashSet<>();
        double maxConfidence = FIRST_CONFIDENCE;
        Collection<LineAnnotation> lineAnnotations = JCasUtil.select(jcas, LineAnnotation.class);
        for (LineAnnotation annotation : lineAnnotations) {
            // Each later country is tried only when all earlier ones found nothing. Note that each
            // "} if" starts a new check.
            List<Pair<Integer, Integer>> zipCodeMatches = findZipCodeSpans(annotation, Country.US);
            if (zipCodeMatches.isEmpty()) {
                zipCodeMatches = findZipCodeSpans(annotation, Country.CA);
                maxConfidence = FIRST_CONFIDENCE;
            } if (zipCodeMatches.isEmpty()) {
                zipCodeMatches = findZipCodeSpans(annotation, Country.UK);
                maxConfidence = FIRST_CONFIDENCE;
            } if (zipCodeMatches.isEmpty()) {
                zipCodeMatches = findZipCodeSpans(annotation, Country.WorldCity);
                maxConfidence = FIRST_CONFIDENCE;
            } if(!zipCodeMatches.isEmpty()){
                for ( Pair<Integer, Integer> pair : zipCodeMatches){
                    // Match offsets are relative to the covered text, so the annotation's begin is
                    // added to turn them into document offsets.
                    int begin = annotation.getBegin() + pair.getKey();
                    int end =  annotation.getBegin() + pair.getValue();
                    if (!alreadyAddIds.contains(begin + "_" + end)){
                        addZipCodeMention(jcas, begin , end, maxConfidence);
                        alreadyAddIds.add(begin + "_" + end); 
                    } 
                } 
            }
        } 
    
   // Same cascade as for lines, but with RowAnnotation spans.
   Collection<RowAnnotation> rowAnnotations = JCasUtil.select(jcas, RowAnnotation.class);
        
        for (RowAnnotation annotation : rowAnnotations) {
            List<Pair<Integer, Integer>> zipCodeMatches = findZipCodeSpans(annotation, Country.US);
            if (zipCodeMatches.isEmpty()) {
                zipCodeMatches = findZipCodeSpans(annotation, Country.CA);
                maxConfidence = FIRST_CONFIDENCE;
            } if (zipCodeMatches.isEmpty()) {
                zipCodeMatches = findZipCodeSpans(annotation, Country.UK);
                maxConfidence = FIRST_CONFIDENCE;
            } if (zipCodeMatches.isEmpty()) {
                zipCodeMatches = findZipCodeSpans(annotation, Country.WorldCity);
                maxConfidence = FIRST_CONFIDENCE;
            } if(!zipCodeMatches.isEmpty()){
                for ( Pair<Integer, Integer> pair : zipCodeMatches){
                    int begin = annotation.getBegin() + pair.getKey();
                    int end =  annotation.getBegin() + pair.getValue();
                    if (!alreadyAddIds.contains(begin + "_" + end)){
                        addZipCodeMention(jcas, begin , end, maxConfidence);
                        alreadyAddIds.add(begin + "_" + end); 
                    } 
                } 
            }
        } 
    }
    
    /**
     * Same cascade, but when no dictionary country matches it falls back to every regex loaded
     * from postalCodeRegex.csv, and those hits get the lower score.
     */
    public void processAllZipCodeRegex(JCas jcas) throws AnalysisEngineProcessException {
        Set<String> alreadyAddIds = new HashSet<>();
        Collection<LineAnnotation> lineAnnotations = JCasUtil.select(jcas, LineAnnotation.class);
        for (LineAnnotation annotation : lineAnnotations) {
            double maxConfidence = FIRST_CONFIDENCE;
            List<Pair<Integer, Integer>> zipCodeMatches = findZipCodeSpans(annotation, Country.US);
            if (zipCodeMatches.isEmpty()) {
                zipCodeMatches = findZipCodeSpans(annotation, Country.CA);
                maxConfidence = FIRST_CONFIDENCE;
            } if (zipCodeMatches.isEmpty()) {
                zipCodeMatches = findZipCodeSpans(annotation, Country.UK);
                maxConfidence = FIRST_CONFIDENCE;
            } if (zipCodeMatches.isEmpty()) {
                zipCodeMatches = findZipCodeSpans(annotation, Country.WorldCity);
                maxConfidence = FIRST_CONFIDENCE;
            } if (zipCodeMatches.isEmpty()) {
                zipCodeMatches = findRegexZipCodeSpans(annotation, Country.AllCountries);
                maxConfidence = SECOND_CONFIDENCE;
            } 
            if(!zipCodeMatches.isEmpty()){
                for ( Pair<Integer, Integer> pair : zipCodeMatches){
                    int begin = annotation.getBegin() + pair.getKey();
                    int end =  annotation.getBegin() + pair.getValue();
                    if (!alreadyAddIds.contains(begin + "_" + end)){
                        addZipCodeMention(jcas, begin , end, maxConfidence);
                        alreadyAddIds.add(begin + "_" + end); 
                    } 
                } 
            }
        } 
    }

    /**
     * Collects column 1 of each record as a regex string. The set drops repeated patterns.
     */
    protected HashSet<String> loadReGex(String fileName) throws ResourceInitializationException {
        HashSet<String> regex = new HashSet<>();
        try (CSVParser parser = new CSVParser(new InputStreamReader(
                UsStateAnnotator.class.getResourceAsStream(fileName),
                Charsets.UTF_8), CSVFormat.DEFAULT)) {
            for (CSVRecord record : parser){
                if (!regex.contains(record.get(1)))
                    regex.add(record.get(1));
            }
        } catch (IOException e) {
            throw new ResourceInitializationException(e);
        }
        return regex;
    }

    /**
     * Returns name variants for one dictionary. For every country, column 0 is added in upper case
     * and in word-capitalized form: "new york" gives "NEW YORK" and "New York". Except for UK,
     * column 1 is added as it stands, and a two-character value also gets a dotted form: "TX"
     * gives "T.X.".
     */
    protected HashSet<String> loadStates(String fileName, Country country) throws ResourceInitializationException {
        HashSet<String> states = new HashSet<>();
        try (CSVParser parser = new CSVParser(new InputStreamReader(
                UsStateAnnotator.class.getResourceAsStream(fileName),
                Charsets.UTF_8), CSVFormat.DEFAULT)) {
            for (CSVRecord record : parser) {
                if (country != Country.UK) {
                    String state = record.get(1);
                    if (!states.contains(state)) {
                        states.add(state);
                    }                   
                    if (state.length() == 2) {
                        String s = state.charAt(0) + "." + state.charAt(1) + ".";
                        if (!states.contains(s)) {
                            states.add(s);
                        }
                    }
                }
                String state = record.get(0).toUpperCase();
                if (!states.contains(state)) {
                    states.add(state);
                }
                state = WordUtils.capitalize(record.get(0).toLowerCase());
                if (!states.contains(state)) {
                    states.add(state);
                }
            }
        } catch (IOException e) {
            throw new ResourceInitializationException(e);
        }
        return states;
    }

    /**
     * Returns the spans of group 1 for every match of every entry. The same span can appear more
     * than once if several entries reach it. Entries are placed into the regex without escaping,
     * so their characters act as regex syntax.
     */
    private List<Pair<Integer, Integer>> findZipCodeSpans(Annotation annotation, Country country) {
        String zipCodePattern = null;
        String statePattern = null, countryPattern = null;
        String text = annotation.getCoveredText();
        HashSet<String> states;
        switch (country) {
            case US:
                states = usStates;
                zipCodePattern = usZipCodePattern;
                countryPattern = "(?:,|\\s)(?:(?:United States)|(?:US(?:A)?))";
                break;
            case CA:
                states = caStates;
                zipCodePattern = caZipCodePattern;
                countryPattern = "(?:,|\\s)(?:(?:Canada)|(?:CA))";
                break;
            case UK:
                states = ukStates;
                zipCodePattern = ukZipCodePattern;
                countryPattern = "(?:,|\\s)(?:(?:United Kingdom)|(?:Great Britain)|(?:UK)|(?:GB))";
                break;
            case WorldCity:
                states = otherStates;
                // Because states is the loaded field set, this word and the keywords below stay in
                // the dictionary after the first call. Later adds are no-ops.
                states.add("PROV");
                zipCodePattern = otherZipCodePattern;
                countryPattern = "";
                break;
            // AllCountries reaches here. Its set holds only the keywords, and zipCodePattern stays
            // null.
            default:
                states = new HashSet<>();
                break;
        }
        states.add("Zip");
        states.add("ZIP");
        states.add("Zipcode");
        states.add("ZIPCODE");
        states.add("Postal");
        states.add("POSTAL");

        List<Pair<Integer, Integer>> zipCodes = new ArrayList<>();
        for (String state : states) {
            // state or keyword, up to 50 characters, an optional country name, then the code itself
            statePattern =
                    "(?:^|,|\\(|\\s)" +
                            "(?:(?i)" + state + "\\b)" +
                            "(?:\\W*?|.{0,50}?)" +
                            "(?:" + countryPattern + ")?" +
                            zipCodePattern;
            // In the pattern, the word, filler and country parts are all non-capturing. So group 1
            // is the first group of the zip pattern. With WorldCity, the empty country pattern
            // makes that part match nothing.
            Pattern pattern = Pattern.compile(statePattern, Pattern.DOTALL);
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                zipCodes.add(Pair.of(matcher.start(1), matcher.end(1)));
            }
        }
        return zipCodes;
    }

    /**
     * For any other country the list comes back empty. Positions are tracked as "start=end" so
     * that two regexes matching the same span add it only once.
     */
    private List<Pair<Integer, Integer>> findRegexZipCodeSpans(Annotation annotation, Country country) {
        String text = annotation.getCoveredText();
        List<Pair<Integer, Integer>> zipCodes = new ArrayList<>();
        HashSet<String> trackMatchingPost = new HashSet<>(); 
        if (country == Country.AllCountries){
            for (String zipRegex: countryZipRegex) {
                String zipCodePattern =
                        "(?:,|\\s)" + "("+ zipRegex + ")" + "\\b";
                Pattern pattern = Pattern.compile(zipCodePattern, Pattern.DOTALL);
                Matcher matcher = pattern.matcher(text);
                while (matcher.find()) {
                    String positionOfposttal = matcher.start(1) + "=" + matcher.end(1);
                    if (!trackMatchingPost.contains(positionOfposttal)){
                        trackMatchingPost.add(positionOfposttal);
                        zipCodes.add(Pair.of(matcher.start(1), matcher.end(1)));
                    }
                }
            }
        } 
        return zipCodes;
    }

    /**
     * Creates the mention with the given document offsets and score, then adds it to the indexes
     * so that JCasUtil.select can see it.
     */
    private static void addZipCodeMention(JCas jcas, int beginIndex, int endIndex, double confidence)
            throws AnalysisEngineProcessException {
        NamedEntityMention mention = new NamedEntityMention(jcas);
        mention.setBegin(beginIndex);
        mention.setEnd(endIndex);
        mention.setMentionType(MENTION_TYPE);
        mention.setScore(confidence);
        mention.addToIndexes();
    } 
}
