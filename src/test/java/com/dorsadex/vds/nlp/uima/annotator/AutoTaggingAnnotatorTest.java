/*
 * Exercises an annotator that copies a tagged company value onto further places in the same
 * document where that value appears again. Each test parses inline HTML whose company tags become
 * gold chunks, then splits the text into tokens on white space. It runs the annotator with two
 * boolean settings and counts the AutoTaggedChunk and Chunk annotations afterwards.
 */
package com.dorsadex.vds.nlp.uima.annotator;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.chunking.AutoTaggedChunk;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.SplitterTokenAnnotator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AutoTaggingAnnotatorTest {

    @Test
    public void tagsFurtherOccurrencesOfATaggedCompanyName() {
        // The tagged value has a comma that the second line lacks, and that shorter spelling must
        // still be tagged with both flags true. The longer spelling on the third line must not be
        // tagged.
        String text = "<page><line>Sold by <company class=\"extraction-tag\" tagorder=\"1\">Acme, Inc.</company></line>"
                + "<line>Thank you for buying from Acme Inc today</line>"
                + "<line>Acme Incorporated</line></page>";
        AutoMLDocument document = tokenizedCompanyDocument(text);

        new AutoTaggingAnnotator(true, true).process(document);

        List<AutoTaggedChunk> tagged = new ArrayList<>(document.findAll(AutoTaggedChunk.class));
        // Exactly one auto-tagged chunk is expected. The gold occurrence is not tagged a second
        // time, and the third line is not taken.
        assertEquals(1, tagged.size());
        assertEquals("Acme Inc", tagged.get(0).getText());
        assertEquals("company", tagged.get(0).getChunkType());
        // the gold chunk and the auto-tagged copy
        assertEquals(2, document.findAll(Chunk.class).size());
    }

    @Test
    public void fuzzyMatchingAllowsOneEditPerTwentyCharacters() {
        // The second line differs from the gold value in case and in one letter. The third line
        // differs in two letters with matching case.
        String text = "<page><line><company class=\"extraction-tag\" tagorder=\"1\">Acme Holdings</company></line>"
                + "<line>paid to ACME HOLDINQS</line><line>paid to Acne Holdinqs</line></page>";
        AutoMLDocument document = tokenizedCompanyDocument(text);

        // case-insensitive, 13 characters allow one edit: one wrong letter is tagged, two are not
        new AutoTaggingAnnotator(false, false).process(document);

        // Only the one-letter variant is tagged, so with both flags false case is ignored and the
        // edit allowance is exceeded by two letters.
        List<AutoTaggedChunk> tagged = new ArrayList<>(document.findAll(AutoTaggedChunk.class));
        assertEquals(1, tagged.size());
        assertEquals("ACME HOLDINQS", tagged.get(0).getText());
    }

    @Test
    public void tagsAnOccurrenceOnceWhenTheNameIsTaggedTwice() {
        // The same value is tagged twice in gold. The untagged third line must still yield a
        // single copy, so a duplicate gold value does not produce a duplicate auto-tagged chunk.
        String text = "<page><line><company class=\"extraction-tag\" tagorder=\"1\">Acme Holdings</company></line>"
                + "<line><company class=\"extraction-tag\" tagorder=\"2\">Acme Holdings</company></line>"
                + "<line>paid to Acme Holdings</line></page>";
        AutoMLDocument document = tokenizedCompanyDocument(text);

        new AutoTaggingAnnotator(true, true).process(document);

        assertEquals(1, document.findAll(AutoTaggedChunk.class).size());
        // The expected three chunks are the two gold tags and the one copy.
        assertEquals(3, document.findAll(Chunk.class).size());
    }

    /**
     * Parsing declares company as a gold field of company-name type, so the company tags become
     * gold chunks.
     */
    private static AutoMLDocument tokenizedCompanyDocument(String text) {
        DocumentParserConfigurationData configuration = new DocumentParserConfigurationData.Builder()
                .goldFields(Collections.singleton("company"))
                .fieldInfos(Collections.singletonList(new FieldInfo.Builder("company").type(FieldType.COMPANY_NAME).build()))
                .build();
        AutoMLDocument document = (AutoMLDocument) AutoMLDocumentParsers.getIeDocumentParser().process(
                new DocumentDefinition.Builder().documentContent(text).documentId("doc.html").build(), configuration);
        // Tokenization runs after parsing so the returned document already holds white-space
        // tokens when the annotator processes it.
        new SplitterTokenAnnotator("\\s+").process(document);
        return document;
    }
}
