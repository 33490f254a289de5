/*
 * Adds extra chunk annotations wherever the text of an existing chunk of a supported field
 * reappears elsewhere in the document. process selects single-valued fields of the supported types
 * or listed codes. It normalizes the whole document text while recording which original offsets
 * normalization dropped, then searches that text for each chunk's normalized text, exactly or
 * within an allowed distance. Match offsets are restored with the recorded ranges. A match is kept
 * only if no chunk already has that span and it lines up with token boundaries; each kept match
 * adds both an AutoTaggedChunk and a Chunk carrying the source chunk's type and data value.
 */
package com.dorsadex.vds.nlp.uima.annotator;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.dorsadex.automl.autotagging.FuzzySearch;
import com.dorsadex.automl.autotagging.model.Match;
import com.dorsadex.document.AutoMLIeDocument;
import com.dorsadex.nlp.automl.chunking.AutoTaggedChunk;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.nlp.uima.utils.RestorePositionUtils;
import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.Produces;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.util.Position;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@Api
@Experimental
@DependsOn({Token.class})
@Produces({AutoTaggedChunk.class, Chunk.class})
public class AutoTaggingAnnotator
        implements Annotator<Document> {

    private static final Set<FieldType> SUPPORTED_FIELD_TYPES = ImmutableSet.of(FieldType.COMPANY_NAME,
            FieldType.FULL_ADDRESS);
    private static final Pattern SINGLE_SPACE_PATTERN = Pattern.compile("\\s");
    private static final Pattern MULTIPLE_SPACE_PATTERN = Pattern.compile("\\s{2,}");
    private static final Pattern PUNCTUATION_PATTERN = Pattern.compile("[!\"#$%&'()*+,\\-./:;<=>?\\[\\]^_`{|}~]");
    private static final String SPACE_REPLACEMENT = " ";
    private static final String PUNCT_REPLACEMENT = "";

    private static final int MIN_COUNT_SYMBOLS_TO_FUZZY_SEARCH = 5;
    private static final double DISTANCE_PERCENTAGE = 0.05;
    private List<String> additionalFieldNames = new ArrayList<>();
    // These defaults make the no-argument annotator exact and case-sensitive.
    private boolean caseSensitive = true;
    private boolean exactMatch = true;

    public AutoTaggingAnnotator() {
    }

    public AutoTaggingAnnotator(boolean caseSensitive, boolean exactMatch) {
        this.caseSensitive = caseSensitive;
        this.exactMatch = exactMatch;
    }

    public AutoTaggingAnnotator(boolean caseSensitive, boolean exactMatch, List<String> fields) {
        this.caseSensitive = caseSensitive;
        this.exactMatch = exactMatch;
        // The list is stored as given, not copied.
        this.additionalFieldNames = fields;
    }

    @Override
    public void process(Document document) {
        // Only AutoMLIeDocument is handled; any other Document type fails this cast.
        AutoMLIeDocument ieDocument = (AutoMLIeDocument) document;
        Set<String> fieldCodes = ieDocument.getFieldsInfo().stream()
                .filter(this::isSupportedField)
                .map(FieldInfo::getCode)
                .collect(Collectors.toSet());

        // With no supported field, the document is left unchanged.
        if (fieldCodes.isEmpty()) {
            return;
        }

        // Chunks are collected before any are added, so chunks created below are not searched
        // again in this call.
        List<Chunk> chunks = ieDocument.findAll(Chunk.class).stream()
                .filter(chunk -> fieldCodes.contains(chunk.getChunkType()))
                .collect(Collectors.toList());

        // This mutable set of occupied spans is seeded with existing chunks and grows as matches
        // are added. A span found for several chunks is therefore tagged once, for the first chunk
        // processed.
        Set<Position> chunkPositions = chunks.stream()
                .map(chunk -> new Position(chunk.getBegin(), chunk.getEnd()))
                .collect(Collectors.toCollection(HashSet::new));

        TextWithReplacementPositions normalizedDocumentTextWithPositions = normalizeTextWithPositions(ieDocument.getText());
        String normalizedDocumentText = normalizedDocumentTextWithPositions.normalizedText;
        RangeSet<Integer> replacedPositions = normalizedDocumentTextWithPositions.replacementPositions;

        chunks.forEach(chunk -> {
            String normalizedChunkText = normalizeText(applyCaseSetting(chunk.getText()));
            List<Match> fuzzyMatches = FuzzySearch.findNearMatches(normalizedChunkText, normalizedDocumentText,
                    getFuzzyDistance(normalizedChunkText));
            List<Position> chunkMatches = fuzzyMatches.stream().map(fuzzyChunk -> new Position(fuzzyChunk.getStart(), fuzzyChunk.getEnd())).collect(Collectors.toList());
            // Offsets found in the normalized text are mapped with the recorded ranges so they can
            // be compared with chunk and token offsets of the original text.
            chunkMatches = RestorePositionUtils.restorePositions(replacedPositions, chunkMatches);
            chunkMatches.stream()
                    .filter(p -> !chunkPositions.contains(p))
                    .filter(p -> isFullTokenMatch(ieDocument, p))
                    .forEach(p -> {
                        chunkPositions.add(p);
                        ieDocument.add(AutoTaggedChunk
                                .descriptor()
                                .setChunkType(chunk.getChunkType())
                                .setBegin(p.getBegin())
                                .setEnd(p.getEnd())
                                .setDataValue(chunk.getDataValue())
                        );
                        ieDocument.add(Chunk
                                .descriptor()
                                .setChunkType(chunk.getChunkType())
                                .setBegin(p.getBegin())
                                .setEnd(p.getEnd())
                                .setDataValue(chunk.getDataValue())
                        );
                    });
        });
    }

    private Set<String> getSupportedFieldCodes(Collection<FieldInfo> fields) {
        return fields.stream()
                .filter(this::isSupportedField)
                .map(FieldInfo::getCode)
                .collect(Collectors.toSet());
    }

    // Ranges are recorded against the raw text before it is normalized. A whitespace run of two or
    // more keeps its first character: three spaces at 1..3 give start 1 and end 4, recorded as
    // closed [2,4]. A punctuation mark at 5 is recorded as [5,6]. TreeRangeSet merges connected
    // ranges, so adjacent marks form one range.
    public TextWithReplacementPositions normalizeTextWithPositions(String text) {
        RangeSet<Integer> replacedPositions = TreeRangeSet.create();
        Matcher m = MULTIPLE_SPACE_PATTERN.matcher(text);
        while (m.find()) {
            replacedPositions.add(Range.closed(m.start() + 1, m.end()));
        }
        m = PUNCTUATION_PATTERN.matcher(text);
        while (m.find()) {
            replacedPositions.add(Range.closed(m.start(), m.end()));
        }
        text = normalizeText(text);
        return new TextWithReplacementPositions(text, replacedPositions);
    }

    // The steps run in this order: case, each whitespace character to a space, runs to one space,
    // then punctuation removed. Because punctuation is removed last, two spaces can remain, e.g.
    // "a - b" becomes "a  b".
    private String normalizeText(String text) {
        text = applyCaseSetting(text);
        text = SINGLE_SPACE_PATTERN.matcher(text).replaceAll(SPACE_REPLACEMENT);
        text = MULTIPLE_SPACE_PATTERN.matcher(text).replaceAll(SPACE_REPLACEMENT);
        text = PUNCTUATION_PATTERN.matcher(text).replaceAll(PUNCT_REPLACEMENT);
        return text;
    }

    // Exact mode and texts under 5 characters allow distance 0. Otherwise the distance is 5% of
    // the length rounded up: 20 characters give 1, and 30 give 2.
    private int getFuzzyDistance(String normalizedChunkText) {
        return exactMatch
                ? 0
                : normalizedChunkText.length() < MIN_COUNT_SYMBOLS_TO_FUZZY_SEARCH
                ? 0
                : (int) Math.ceil(normalizedChunkText.length() * DISTANCE_PERCENTAGE);
    }

    // A match counts only if it starts at the first covered token's begin and ends at the last
    // covered token's end. A span covering no token is rejected.
    private static boolean isFullTokenMatch(Document document, Position chunkPosition) {
        List<Token> coveredTokens = document.findCovered(Token.class, chunkPosition.getBegin(), chunkPosition.getEnd());
        int coveredTokensSize = coveredTokens.size();
        if (coveredTokensSize == 0) {
            return false;
        }
        int tokensBegin = coveredTokens.get(0).getBegin();
        int tokensEnd = coveredTokensSize == 1 ? coveredTokens.get(0).getEnd() : coveredTokens.get(coveredTokensSize - 1).getEnd();
        return chunkPosition.getBegin() == tokensBegin && chunkPosition.getEnd() == tokensEnd;
    }

    private String applyCaseSetting(String text) {
        if (caseSensitive) {
            return text;
        } else {
            // Lowercasing uses the default locale.
            return text.toLowerCase();
        }
    }

    // Multi-valued fields are never supported; other fields qualify by type or by a code listed in
    // additionalFieldNames.
    private boolean isSupportedField(FieldInfo field) {
        return !field.isMultiValue() && (SUPPORTED_FIELD_TYPES.contains(field.getType()) || additionalFieldNames.contains(field.getCode()));
    }


    // Pairs the normalized text with the raw-text offsets that normalization removed.
    private static class TextWithReplacementPositions {
        private String normalizedText;
        private RangeSet<Integer> replacementPositions;

        public TextWithReplacementPositions(String normalizedText, RangeSet<Integer> replacementPositions) {
            this.normalizedText = normalizedText;
            this.replacementPositions = replacementPositions;
        }
    }
}
