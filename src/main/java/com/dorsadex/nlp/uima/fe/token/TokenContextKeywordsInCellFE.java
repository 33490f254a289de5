/*
 * Describes a token by the dictionary keywords found before and after it inside the table cell
 * that covers it. init loads keyword-to-type rows from a CSV file into a length-ordered map.
 * extract takes the cell text on each side of the token, finds each keyword's whole-word
 * occurrence nearest the token, and emits the types ordered by distance: P0, P1 and so on for the
 * preceding text, F0, F1 and so on for the following text. With no dictionary loaded or no
 * covering cell, it produces no features.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

public class TokenContextKeywordsInCellFE extends BaseFeatureExtractor<Token> {
    public final static String FEATURE_NAME = "TCKC";

    private final String dictionaryName;
    private final Map<String, String> keywordMap;

    public TokenContextKeywordsInCellFE(String dictionaryName) {
        super(FEATURE_NAME);
        this.dictionaryName = dictionaryName;
        // shorter keywords first, then alphabetical
        this.keywordMap = new TreeMap<>((a, b) -> {
            final int length = Integer.compare(a.length(), b.length());
            if (length == 0) {
                return a.compareTo(b);
            }
            return length;
        });
    }

    @Override
    public void init(Map<String, String> params) throws FeatureExtractorInitializationException {
        super.init(params);
        // Without multiDicPath, or when the named file is missing under that directory, the map
        // stays empty and extract returns nothing.
        String path = params.get("multiDicPath");
        if (path != null) {
            final Path dictionaryFile = Paths.get(path).resolve(dictionaryName);
            if (Files.exists(dictionaryFile)) {
                // The first CSV row is the header and must name keyword and type columns. Keywords
                // are lowercased to match the normalized cell text, and a repeated keyword keeps
                // the last row's type.
                try (CSVParser parser = new CSVParser(Files.newBufferedReader(dictionaryFile, StandardCharsets.UTF_8), CSVFormat.RFC4180.withHeader().withSkipHeaderRecord())) {
                    for (CSVRecord r : parser) {
                        keywordMap.put(r.get("keyword").toLowerCase(), r.get("type"));
                    }
                } catch (IOException e) {
                    throw new FeatureExtractorInitializationException(e);
                }
            }
        }
    }

    @Override
    public List<Feature> extract(Document document, Token focusAnnotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();
        if (keywordMap.isEmpty()) {
            return features;
        }
        CellAnnotation focusCell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), focusAnnotation);
        if (focusCell == null) {
            return features;
        }
        String textBeforeNe = normalize(textBeforeToken(focusAnnotation, focusCell));
        String textAfterNe = normalize(textAfterToken(focusAnnotation, focusCell));
        // Before-matches are keyed by match end and sorted in descending order, and after-matches
        // by match start in ascending order, so in both maps the keyword nearest the token comes
        // first.
        Map<Integer, String> textOccurrencesBefore = new TreeMap<>(Collections.reverseOrder());
        Map<Integer, String> textOccurrencesAfter = new TreeMap<>();
        // Keywords come shortest first, so when "date" and "due date" both end at the same spot
        // before the token, the later put for "due date" takes that position.
        for (Map.Entry<String, String> e : keywordMap.entrySet()) {
            String keyword = e.getKey();
            String type = e.getValue();
            int positionBefore = findLastMatchEnd(textBeforeNe, keyword);
            if (positionBefore != -1) {
                textOccurrencesBefore.put(positionBefore, type);
            }
            int positionAfter = findFirstMatchStart(textAfterNe, keyword);
            if (positionAfter != -1) {
                textOccurrencesAfter.put(positionAfter, type);
            }
        }
        if (!textOccurrencesBefore.isEmpty()) {
            int index = 0;
            for (String type : textOccurrencesBefore.values()) {
                // For example, with cell "total amount 500 usd net" and token "500", the text
                // before is "total amount ": total ends at 5 and amount at 12, so P0 is amount's
                // type and P1 is total's. In the text after, " usd net", net starts at 5 and
                // becomes F0.
                features.add(new Feature(Feature.createName(getName(),"P", String.valueOf(index++)), type));
            }
        }
        if (!textOccurrencesAfter.isEmpty()) {
            int index = 0;
            for (String type : textOccurrencesAfter.values()) {
                features.add(new Feature(Feature.createName(getName(),"F", String.valueOf(index++)), type));
            }
        }
        return features;
    }

    private int findFirstMatchStart(String text, String keyword) {
        Matcher matcher = keywordMatcher(text, keyword);
        if (matcher.find()) {
            return matcher.start();
        }
        return -1;
    }

    private int findLastMatchEnd(String text, String keyword) {
        int result = -1;
        Matcher matcher = keywordMatcher(text, keyword);
        while (matcher.find()) {
            result = matcher.end();
        }
        return result;
    }

    private static Matcher keywordMatcher(String text, String keyword) {
        // The quoted keyword must sit between word boundaries, so "net" does not match inside
        // "network".
        Pattern pattern = Pattern.compile("\\b" + Pattern.quote(keyword) + "\\b");
        return pattern.matcher(text);
    }

    private static String textBeforeToken(Token token, CellAnnotation cell) {
        // The token's begin minus the cell's begin is its index in the cell text: a cell at 100
        // and a token at 113 give substring(0, 13). The token must lie inside the cell.
        return cell.getCoveredText().substring(0, token.getBegin() - cell.getBegin());
    }

    private static String textAfterToken(Token token, CellAnnotation cell) {
        // Cell length minus the characters after the token gives the token's end within the cell:
        // a 24-character cell ending at 124 and a token ending at 116 give substring(16, 24).
        return cell.getCoveredText().substring(cell.getCoveredText().length() - (cell.getEnd() - token.getEnd()), cell.getCoveredText().length());
    }

    private static String normalize(String text) {
        return text.toLowerCase().replaceAll("\\s+"," ");
    }
}
