/*
 * Parses a small invoice page and splits it on whitespace. It adds a date named entity and a
 * sentence over the first line, then runs token, document and bounds extractors through the
 * time-limited extraction executor. Token features are grouped by each token's text. A separate
 * test builds ClearTK tokens in a bare JCas to run the capitalized-token extractors directly. The
 * `extract` helper keeps the executor's call order: init registers indexes, the document cache is
 * built from them, and only then are start, extract, end and destroy called.
 */
package com.dorsadex.nlp.uima.fe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.fe.document.DocumentPositionInCoveringFE;
import com.dorsadex.nlp.uima.fe.document.InsideTableTokenCountFE;
import com.dorsadex.nlp.uima.fe.document.MaxTableColumnsInDocumentFE;
import com.dorsadex.nlp.uima.fe.document.TotalNumberOfCoveredElementsFE;
import com.dorsadex.nlp.uima.fe.token.CurrencyCharFE;
import com.dorsadex.nlp.uima.fe.token.DateTokensCountFE;
import com.dorsadex.nlp.uima.fe.token.ElementPropertyFE;
import com.dorsadex.nlp.uima.fe.token.FirstNCharsFE;
import com.dorsadex.nlp.uima.fe.token.IsBeginOfNamedEntityFE;
import com.dorsadex.nlp.uima.fe.token.IsDateInTopPercentOnPageFE;
import com.dorsadex.nlp.uima.fe.token.IsFirstCapitalizedTokenInCoveringFE;
import com.dorsadex.nlp.uima.fe.token.IsFirstCharacterUpperCaseFE;
import com.dorsadex.nlp.uima.fe.token.IsLastCapitalizedTokenInCoveringFE;
import com.dorsadex.nlp.uima.fe.token.LowerCaseFE;
import com.dorsadex.nlp.uima.fe.token.SpecialCharFE;
import com.dorsadex.nlp.uima.fe.token.StringValueInNerTypeFE;
import com.dorsadex.nlp.uima.fe.token.WordShapeFE;
import com.dorsadex.nlp.uima.feature.executor.AutoMLSeparateTimeLimitFeatureExtractionExecutor;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.uima.model.cache.DefaultCacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Sentence;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.SplitterTokenAnnotator;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.jcas.JCas;
import org.cleartk.util.ViewUriUtil;
import org.junit.Test;

/**
 * Runs the token, document and bounds feature extractors the hypermodel configurations use through the feature
 * extraction executor, on a small parsed document.
 */
public class TokenFeatureExtractorsTest {

    /**
     * One line holds "Invoice INV-42 dated 01/02/2020", then a one-row table with three cells
     * ("Total", "$ 12.50", "EUR"), then a last line "thanks"; the counts asserted below come from
     * this layout.
     */
    private static final String DOCUMENT = "<page><line>Invoice INV-42 dated 01/02/2020</line>"
            + "<table><tr><td><line>Total</line></td><td><line>$ 12.50</line></td><td><line>EUR</line></td></tr></table>"
            + "<line>thanks</line></page>";

    @Test
    public void tokenFeatures() {
        AutoMLDocument document = parse();
        // `IsFirstCapitalizedTokenInCoveringFE` and `IsLastCapitalizedTokenInCoveringFE` look
        // inside each token's covering Line, and `DateTokensCountFE` is keyed to the "date" entity
        // type that `parse` adds.
        Map<String, Set<String>> features = extract(document, Token.class, Arrays.asList(
                new LowerCaseFE(), new WordShapeFE(), new FirstNCharsFE(3), new IsFirstCharacterUpperCaseFE(),
                new CurrencyCharFE(), new SpecialCharFE(), new StringValueInNerTypeFE(), new IsBeginOfNamedEntityFE(),
                new IsFirstCapitalizedTokenInCoveringFE(Line.class), new IsLastCapitalizedTokenInCoveringFE(Line.class),
                new DateTokensCountFE("date"), new IsDateInTopPercentOnPageFE(10)));

        // "Invoice" and "INV-42" are the only capitalized tokens on the first line, so "Invoice"
        // is the first of them but not the last, and "INV-42" is the reverse.
        assertContains(features.get("Invoice"), "LC=invoice=1.0", "WordShape=Xxxxxxx=1.0", "F_3_C=Inv=1.0", "Upp=1.0",
                "IsFirstCapitalizedTokenInCoveringLine=1.0", "IsLstCapTokenInCovering_Line=0.0", "IsDInTP=1.0");
        assertContains(features.get("INV-42"), "special_char=-=1.0", "IsFirstCapitalizedTokenInCoveringLine=0.0",
                "IsLstCapTokenInCovering_Line=1.0");
        assertContains(features.get("dated"), "Upp=0.0");
        // The date token is the whole span of the added "date" entity, so it both lies inside that
        // entity and begins it.
        assertContains(features.get("01/02/2020"), "SVInNer_date=1.0", "B-NER_date=1=1.0", "DateTokensCount=1.0",
                "special_char=/=1.0");
        // The whitespace splitter leaves "$" as a token of its own, apart from "12.50".
        assertContains(features.get("$"), "CurCh$=1.0");
        // "thanks" is at the end of the page, on a line without a date and with no capital.
        assertEquals(new HashSet<>(Arrays.asList("LC=thanks=1.0", "WordShape=xxxxxx=1.0", "F_3_C=tha=1.0", "Upp=0.0")),
                features.get("thanks"));
    }

    @Test
    public void capitalizedTokenInCoveringOlderForms() throws Exception {
        // This test bypasses the parsed document and uses ClearTK's own Sentence and Token types,
        // wrapped in the feature `Document` class.
        JCas jcas = JCasFactory.createJCas();
        jcas.setDocumentText("Invoice INV-42 dated");
        ViewUriUtil.setURI(jcas, URI.create("file:/invoice.txt"));
        // The sentence spans the whole 20-character text, so both tokens share one covering
        // sentence; "dated" is never indexed as a token.
        new org.cleartk.token.type.Sentence(jcas, 0, 20).addToIndexes();
        org.cleartk.token.type.Token invoice = new org.cleartk.token.type.Token(jcas, 0, 7);
        invoice.addToIndexes();
        org.cleartk.token.type.Token number = new org.cleartk.token.type.Token(jcas, 8, 14);
        number.addToIndexes();
        // With the two tokens "Invoice" (0 to 7) and "INV-42" (8 to 14) both capitalized, the
        // last-capitalized check on "Invoice" and the first-capitalized check on "INV-42" must
        // each give "0".
        IsLastCapitalizedTokenInCoveringFE<org.cleartk.token.type.Sentence, org.cleartk.token.type.Token> fe =
                new IsLastCapitalizedTokenInCoveringFE<>(org.cleartk.token.type.Sentence.class);

        // "INV-42" is capitalized and follows "Invoice" in the same sentence
        assertEquals("0", fe.extract(new com.dorsadex.vds.nlp.fe.Document(jcas), invoice).iterator().next().getValue());
        // and "Invoice" comes before "INV-42"
        assertEquals("0", new IsFirstCapitalizedTokenInCoveringFE<>(org.cleartk.token.type.Sentence.class)
                .extract(new com.dorsadex.vds.nlp.fe.Document(jcas), number).iterator().next().getValue());
    }

    @Test
    public void documentAndBoundsFeatures() {
        AutoMLDocument document = parse();
        // Content is the focus here, so the document-level features land on the content element
        // rather than on single tokens.
        Set<String> features = extract(document, Content.class, Arrays.asList(
                new DocumentPositionInCoveringFE(Token.class, Line.class, new LowerCaseFE()),
                new TotalNumberOfCoveredElementsFE(Cell.class), new MaxTableColumnsInDocumentFE(),
                new InsideTableTokenCountFE(InsideTableTokenCountFE.TokenType.NUMERIC, InsideTableTokenCountFE.RatioType.ABSOLUTE_VALUE),
                new BoundsDecoratorFE(Sentence.class, Token.class, new LowerCaseFE()),
                new BoundsDecoratorFE(Line.class, NamedEntity.class, new ElementPropertyFE("mentionType"))))
                .values().iterator().next();

        // Position counts start at zero within a line, so "invoice" is 0 and "dated" is 2, and in
        // "$ 12.50" the amount is 1. The single table row gives 3 cells and 3 columns.
        assertContains(features, "DocPosIn_Token_Line_LC=invoice=0.0", "DocPosIn_Token_Line_LC=dated=2.0",
                "DocPosIn_Token_Line_LC=12.50=1.0", "TotalNumberOfCoveredElementsInDocument_Cell=3.0",
                "MaxTableColumnsInDocument=3.0", "InsideTableTokenCount_Numeric_AbsoluteValue_1.0=1.0",
                "LC=inv-42=1.0", "ElementProperty_mentionType=date=1.0");
        // the sentence bounds keep the tokens of the table out
        assertTrue(features.toString(), !features.contains("LC=total=1.0"));
    }

    /**
     * Builds the document every test in this class uses: parse the markup, tokenize on whitespace,
     * then add the annotations the extractors look for.
     */
    private static AutoMLDocument parse() {
        DocumentDefinition definition = new DocumentDefinition.Builder().documentContent(DOCUMENT).documentId("invoice.html").build();
        AutoMLDocument document = (AutoMLDocument) AutoMLDocumentParsers.getIeDocumentParser()
                .process(definition, DocumentParserConfigurationData.emptyConfiguration());
        // Tokens must exist before the date offsets below are used, because the entity's bounds
        // have to line up with a whole token.
        new SplitterTokenAnnotator("\\s+").process(document);
        String text = document.getText();
        // The offsets are taken from the parsed text, not from the markup, since the parser drops
        // the tags.
        int date = text.indexOf("01/02/2020");
        document.add(NamedEntity.descriptor().setType("date").setBegin(date).setEnd(date + "01/02/2020".length()));
        // The sentence runs from "Invoice" to the end of the date, covering only the first line
        // and nothing from the table.
        document.add(Sentence.descriptor().setBegin(text.indexOf("Invoice")).setEnd(date + "01/02/2020".length()));
        return document;
    }

    /**
     * Runs the extractors the way the extraction processors do and maps each focus element's text to its features.
     */
    private static Map<String, Set<String>> extract(AutoMLDocument document, Class<? extends Element> focusClass,
                                                    List<? extends FeatureExtractor> extractors) {
        // A 30-second limit per run; the tiny document should finish well inside it.
        AutoMLSeparateTimeLimitFeatureExtractionExecutor executor = new AutoMLSeparateTimeLimitFeatureExtractionExecutor(30, TimeUnit.SECONDS);
        DefaultCacheBuilder cacheBuilder = new DefaultCacheBuilder();
        // `init` comes first because it records, in the cache builder, the indexes the extractors
        // and the focus class need.
        executor.init(extractors, cacheBuilder, focusClass);
        // The cache is built from those recorded indexes; without this step, covering and covered
        // lookups during extraction would have no index to read.
        document.initializeCache(cacheBuilder.getIndexes());
        Map<String, Set<String>> features = new HashMap<>();
        executor.startDocument(document, focusClass);
        // Feature sets are merged by the focus element's text, so two focus elements with equal
        // text share one set.
        executor.extractFeatures(document, document.findAll(focusClass), focus -> {
            Set<String> names = features.computeIfAbsent(focus.getFocusElement().getText(), text -> new HashSet<>());
            focus.getAllFeatures().forEach(feature -> names.add(feature.toString()));
        });
        // `endDocument` and `destroy` close the lifecycle opened by `init` and `startDocument`.
        executor.endDocument(document);
        executor.destroy();
        return features;
    }

    /**
     * Asserts membership only, so extra features are allowed; the failure message lists the whole
     * set to show what was produced.
     */
    private static void assertContains(Set<String> features, String... expected) {
        for (String feature : expected) {
            assertTrue(feature + " not in " + features, features.contains(feature));
        }
    }
}
