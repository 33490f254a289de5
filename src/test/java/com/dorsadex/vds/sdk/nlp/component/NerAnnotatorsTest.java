package com.dorsadex.vds.sdk.nlp.component;

import static org.junit.Assert.assertEquals;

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

    private static final String TEXT = "Invoice INV-1042 for a RED chair\nsecond line: INV-77, blue table.";

    @Test
    public void regexAndDictionaryNerAnnotatorsAddNamedEntities() {
        Document document = UimaDocumentFactory.createIeDocument(TEXT, TEXT);
        BaseConfigurationContext context = new BaseConfigurationContext(Collections.emptyMap());

        run(new EntityBoundaryAnnotator(), document);
        run(BaseRegexNerAnnotator.getJavaPatternRegexNerAnnotator("invoiceNumber", "INV-\\d+"), document);
        run(new AhoCorasickDictionaryNerAnnotator("color",
                new CsvDictionaryKeywordProvider(context.getResource("classpath:dictionary/colors.txt")))
                .setCaseSensitive(false), document);

        assertEquals(Collections.singletonList("INV-1042|INV-77"), entities(document, "invoiceNumber"));
        assertEquals(Collections.singletonList("RED|blue"), entities(document, "color"));
    }

    @Test
    public void splitterTokenizerDropsSeparators() {
        Document document = UimaDocumentFactory.createIeDocument(TEXT, TEXT);
        run(new SplitterTokenAnnotator("[\\s,:.]+"), document);
        List<String> tokens = document.findAll(Token.class).stream().map(Token::getText).collect(Collectors.toList());
        assertEquals("Invoice|INV-1042|for|a|RED|chair|second|line|INV-77|blue|table", String.join("|", tokens));
    }

    @Test(expected = SdkException.class)
    public void mandatorySearchFailsWithoutEntityBoundaries() {
        Document document = UimaDocumentFactory.createIeDocument(TEXT, TEXT);
        run(BaseRegexNerAnnotator.getJavaPatternRegexNerAnnotator("invoiceNumber", "INV-\\d+").setMandatorySearch(true), document);
    }

    private static void run(Annotator annotator, Document document) {
        LifecycleEventExecutor.getInstance().executeInit(annotator, Collections.emptyMap());
        annotator.process(document);
    }

    private static List<String> entities(Document document, String type) {
        return Collections.singletonList(document.findAll(NamedEntity.class).stream()
                .filter(entity -> type.equals(entity.getType()))
                .map(NamedEntity::getText)
                .collect(Collectors.joining("|")));
    }
}
