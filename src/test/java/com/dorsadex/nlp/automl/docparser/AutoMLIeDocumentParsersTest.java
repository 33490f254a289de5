/*
 * Runs the IE document parser on a small tagged HTML string and checks the pages, table, cells,
 * lines, tokens, gold fields and chunks it produces. It also checks that a JSON definition whose
 * url answers 404 makes the parser throw. The static parse() is shared:
 * TrainingIeFeatureExtractionProcessorTest and IeEvaluationProcessorsTest start from its result,
 * so changing TAGGED_DOCUMENT or the gold field set also changes what they expect.
 */
package com.dorsadex.nlp.automl.docparser;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.GoldField;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.Page;
import com.dorsadex.vds.sdk.api.nlp.model.Table;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.SplitterTokenAnnotator;

import com.sun.net.httpserver.HttpServer;

import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AutoMLIeDocumentParsersTest {

    /**
     * Two pages: the first holds a one-row table of two cells and a free line, and the second
     * holds one line. That gives the four lines the test counts: Invoice No, INV-42, Total 100 and
     * Page two. The invoicenumber element is marked as an extraction tag with tagorder 1.
     */
    private static final String TAGGED_DOCUMENT =
            "<page><table><tr><td><line>Invoice No</line></td>"
                    + "<td><line><invoicenumber class=\"extraction-tag\" tagorder=\"1\">INV-42</invoicenumber></line></td></tr></table>"
                    + "<line>Total 100</line></page>"
                    + "<page><line>Page two</line></page>";

    /**
     * Tokens come from a whitespace splitter that runs after parsing, so every token assertion
     * depends on that second step. The parser result is cast to AutoMLDocument because callers
     * need its find and mode methods.
     */
    public static AutoMLDocument parse() {
        DocumentDefinition definition = new DocumentDefinition.Builder()
                .documentContent(TAGGED_DOCUMENT)
                .documentId("invoice.html")
                .build();
        DocumentParserConfigurationData configuration = new DocumentParserConfigurationData.Builder()
                .goldFields(Collections.singleton("invoicenumber"))
                .build();
        AutoMLDocument document = (AutoMLDocument) AutoMLDocumentParsers.getIeDocumentParser().process(definition, configuration);
        new SplitterTokenAnnotator("\\s+").process(document);
        return document;
    }

    @Test
    public void parsesLayoutTokensAndGoldFields() {
        AutoMLDocument document = parse();

        // Pages are sorted by begin offset, so index 1 is the second page; its page index of 1
        // shows that page indexes start at zero.
        List<Page> pages = sorted(document.findAll(Page.class));
        assertEquals(2, pages.size());
        assertEquals(1, pages.get(1).getPageIndex());
        assertTrue(pages.get(1).getText().contains("Page two"));
        assertEquals(1, document.findAll(Table.class).size());
        assertEquals(4, document.findAll(Line.class).size());

        List<Cell> cells = sorted(document.findAll(Cell.class));
        assertEquals(2, cells.size());
        // The second cell is in column 1 and covers exactly one token, INV-42.
        assertEquals(1, cells.get(1).getColumnIndex());

        List<String> tokens = sorted(document.findAll(Token.class)).stream().map(Token::getText).collect(Collectors.toList());
        assertTrue(tokens.toString(), tokens.containsAll(Arrays.asList("Invoice", "No", "INV-42", "Total", "100", "Page", "two")));
        assertEquals(1, document.findCovered(Token.class, cells.get(1)).size());

        // gold elements are hidden unless the mode shows them
        assertTrue(document.findAll(GoldField.class).isEmpty());
        // The mode stays on the document, so every later findAll in this test also sees gold
        // elements.
        document.setMode(new DocumentMode().readOnly(false).showGoldElements(true));
        List<GoldField> golds = sorted(document.findAll(GoldField.class));
        assertEquals(1, golds.size());
        assertEquals("invoicenumber", golds.get(0).getName());
        assertEquals("INV-42", golds.get(0).getText());

        // The single gold tag also yields one Chunk whose type is the gold field name.
        Collection<Chunk> chunks = document.findAll(Chunk.class);
        assertEquals(1, chunks.size());
        assertEquals("invoicenumber", chunks.iterator().next().getChunkType());
    }

    @Test(expected = UncheckedIOException.class)
    public void failsWhenTheContentOfTheUrlCannotBeDownloaded() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers every path with 404 and no
        // body, so the download of the url in the JSON content fails and the test expects
        // UncheckedIOException. The finally block stops the server even though the call is
        // expected to throw.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/invoice.html";
            AutoMLDocumentParsers.getIeDocumentParser().process(
                    new DocumentDefinition.Builder().documentContent("{\"url\": \"" + url + "\"}").documentId("invoice.json").build(),
                    new DocumentParserConfigurationData.Builder().build());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Returns a new list ordered by ascending begin offset, so the index-based assertions do not
     * depend on the order in which findAll returns elements.
     */
    private static <T extends Element> List<T> sorted(Collection<T> elements) {
        return elements.stream()
                .sorted(Comparator.comparingInt(T::getBegin))
                .collect(Collectors.toList());
    }
}
