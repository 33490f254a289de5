/*
 * Runs regex, dictionary, address, date-time and account NER annotators on small plain-text and
 * parsed-HTML documents and checks the named entities each one adds. Every annotator goes through
 * run, which initializes it through the lifecycle executor with no parameters before process. The
 * entities helper joins the texts of one entity type with | in the order findAll returns them, so
 * one assertion covers every match. Most tests first run the entity boundary annotator, and the
 * last test shows that a mandatory regex search fails without it.
 */
package com.dorsadex.vds.sdk.nlp.component;

import static org.junit.Assert.assertEquals;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.AccountNerAnnotatorConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.AddressNerAnnotatorsConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.DateTimeNerAnnotatorConfiguration;

import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.nlp.uima.util.UimaDocumentFactory;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.annotator.EntityBoundaryAnnotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.AhoCorasickDictionaryNerAnnotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseRegexNerAnnotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.SplitterTokenAnnotator;
import com.dorsadex.vds.sdk.nlp.component.dictionary.CsvDictionaryKeywordProvider;
import com.dorsadex.vds.sdk.nlp.component.pipeline.BaseConfigurationContext;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class NerAnnotatorsTest {

    /**
     * Two lines with two invoice numbers, an uppercase and a lowercase color, and punctuation
     * right after some words. The regex, dictionary and tokenizer tests all use this text.
     */
    private static final String TEXT = "Invoice INV-1042 for a RED chair\nsecond line: INV-77, blue table.";

    @Test
    public void regexAndDictionaryNerAnnotatorsAddNamedEntities() {
        Document document = UimaDocumentFactory.createIeDocument(TEXT, TEXT);
        BaseConfigurationContext context = new BaseConfigurationContext(Collections.emptyMap());

        run(new EntityBoundaryAnnotator(), document);
        // The pattern takes only digits after INV-, so "INV-77," ends before the comma.
        run(BaseRegexNerAnnotator.getJavaPatternRegexNerAnnotator("invoiceNumber", "INV-\\d+"), document);
        // Keywords come from a classpath CSV resolved through the configuration context. With case
        // sensitivity off, both RED and blue are expected.
        run(new AhoCorasickDictionaryNerAnnotator("color",
                new CsvDictionaryKeywordProvider(context.getResource("classpath:dictionary/colors.txt")))
                .setCaseSensitive(false), document);

        assertEquals(Collections.singletonList("INV-1042|INV-77"), entities(document, "invoiceNumber"));
        assertEquals(Collections.singletonList("RED|blue"), entities(document, "color"));
    }

    @Test
    public void addressAndDateTimeConfigurationAnnotatorsFindTheirEntities() {
        // Mixes valid and invalid country codes, a street address with a suite, opening hours, and
        // a past year and a future year.
        String text = "Acme Store, 12 Oak Hill Rd Suite 4B, Springfield, USA / GB / XYZ\n"
                + "Hours: Mon through Fri 9am to 5pm\nFounded 1999, branch in Germany since 2999.";
        Document document = UimaDocumentFactory.createIeDocument(text, text);
        AddressNerAnnotatorsConfiguration address = new AddressNerAnnotatorsConfiguration();
        DateTimeNerAnnotatorConfiguration dateTime = new DateTimeNerAnnotatorConfiguration();

        run(new EntityBoundaryAnnotator(), document);
        // Country codes and country names both yield the country type, so their matches join in
        // one list.
        run(address.countryCodeNerAnnotator(), document);
        run(address.countryNerAnnotator(), document);
        run(address.streetNameRegexNerAnnotator2(), document);
        run(dateTime.yearNerAnnotator(), document);
        run(dateTime.operationHoursNerAnnotators(), document);

        // XYZ is no ISO code; 2999 is a future year
        assertEquals(Collections.singletonList("USA|GB|Germany"), entities(document, "country"));
        // The second street-name rule takes the house number through the suite and stops at the
        // comma.
        assertEquals(Collections.singletonList("12 Oak Hill Rd Suite 4B"), entities(document, "streetRegexName2"));
        assertEquals(Collections.singletonList("1999"), entities(document, "year"));
        // The whole span from the first weekday to the closing time is one entity.
        assertEquals(Collections.singletonList("Mon through Fri 9am to 5pm"), entities(document, "operationHours"));
    }

    @Test
    public void ssiTaggingAnnotatorFindsAccountNumbersAndBankNamesInCells() {
        // The account label and number share one cell, and each bank name has a cell of its own.
        // The invoice number is also digits joined by hyphens.
        String html = "<page><table>"
                + "<tr><td><line>Beneficiary bank: Bank of America, N.A.</line></td>"
                + "<td><line>Account No.: 123-456-789</line></td></tr>"
                + "<tr><td><line>Invoice 2024-1042</line></td><td><line>Citibank</line></td></tr>"
                + "</table></page>";
        AutoMLDocument document = ssiTagged(html);

        // the invoice number has no account label on its left, so no rule takes it
        assertEquals(Collections.singletonList("123-456-789"), entities(document, "accountNumber"));
        // The first bank name keeps its trailing ", N.A.", and a bare bank name alone in a cell
        // also counts.
        assertEquals(Collections.singletonList("Bank of America, N.A.|Citibank"), entities(document, "bankName"));
    }

    @Test
    public void ibanFollowedByWordsIsFound() {
        // The IBAN is written in groups of four with a shorter last group and is followed by
        // words. The match must stop after the digits.
        String text = "IBAN DE89 3704 0044 0532 0130 00 payable to Acme";
        Document document = UimaDocumentFactory.createIeDocument(text, text);
        run(new EntityBoundaryAnnotator(), document);
        run(new AccountNerAnnotatorConfiguration().ibanNerAnnotator(), document);
        assertEquals(Collections.singletonList("DE89 3704 0044 0532 0130 00"), entities(document, "iban"));
    }

    @Test
    public void ssiTaggingReadsTheAccountLabelOfAnIndentedCell() {
        // The label is preceded by spaces inside the cell and must still be read.
        String html = "<page><table><tr><td><line>    Account No.: 123-456-789</line></td></tr></table></page>";
        AutoMLDocument document = ssiTagged(html);

        assertEquals(Collections.singletonList("123-456-789"), entities(document, "accountNumber"));
    }

    /**
     * Parses the HTML with no gold fields, makes the document writable and runs only the SSI
     * tagging annotator, so it alone adds the entities checked.
     */
    private static AutoMLDocument ssiTagged(String html) {
        AutoMLDocument document = (AutoMLDocument) AutoMLDocumentParsers.getIeDocumentParser().process(
                new DocumentDefinition.Builder().documentContent(html).documentId("ssi.html").build(),
                new DocumentParserConfigurationData.Builder().goldFields(Collections.emptySet()).build());
        document.setMode(new DocumentMode().readOnly(false));
        run(new AccountNerAnnotatorConfiguration().entitySsiTaggingAnnotator(), document);
        return document;
    }

    @Test
    public void splitterTokenizerDropsSeparators() {
        Document document = UimaDocumentFactory.createIeDocument(TEXT, TEXT);
        // Separators are runs of white space, commas, colons and periods. Hyphens are kept, so
        // INV-1042 stays one token and "line:" loses its colon.
        run(new SplitterTokenAnnotator("[\\s,:.]+"), document);
        List<String> tokens = document.findAll(Token.class).stream().map(Token::getText).collect(Collectors.toList());
        assertEquals("Invoice|INV-1042|for|a|RED|chair|second|line|INV-77|blue|table", String.join("|", tokens));
    }

    /**
     * No entity boundary annotator runs first, so the mandatory regex search must throw
     * SdkException.
     */
    @Test(expected = SdkException.class)
    public void mandatorySearchFailsWithoutEntityBoundaries() {
        Document document = UimaDocumentFactory.createIeDocument(TEXT, TEXT);
        run(BaseRegexNerAnnotator.getJavaPatternRegexNerAnnotator("invoiceNumber", "INV-\\d+").setMandatorySearch(true), document);
    }

    private static void run(Annotator annotator, Document document) {
        LifecycleEventExecutor.getInstance().executeInit(annotator, Collections.emptyMap());
        annotator.process(document);
    }

    /**
     * Wraps the joined text in a singleton list so a failed assertion shows the whole joined
     * string. A type with no entities gives an empty string.
     */
    private static List<String> entities(Document document, String type) {
        return Collections.singletonList(document.findAll(NamedEntity.class).stream()
                .filter(entity -> type.equals(entity.getType()))
                .map(NamedEntity::getText)
                .collect(Collectors.joining("|")));
    }
}
