/*
 * Strips every dictionary keyword from the value of the invoice_amount field of an extracted
 * document. The init hook loads and checks the keyword list once and must run before process.
 * process leaves the document untouched when the field is absent or its value is null.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.test.provider.processing;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;
import com.dorsadex.vds.sdk.nlp.component.dictionary.DictionaryProvider;

import java.util.Collection;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;

/**
 * {@link Processor} that removes the dictionary's currency keywords from the invoice amount value.
 */
public class AmountPostProcessor implements Processor<IeDocument> {

    private Collection<String> keywords;
    private DictionaryProvider<String> dictionaryProvider;

    public AmountPostProcessor(DictionaryProvider<String> dictionaryProvider) {
        this.dictionaryProvider = dictionaryProvider;
    }

    @OnInit
    public void initialize() {
        keywords = dictionaryProvider.getDictionary();
        if (CollectionUtils.isEmpty(keywords)) {
            throw new SdkException("Empty keywords for Amount Post Processing");
        }
    }

    @Override
    public void process(IeDocument document) {
        Optional<Field> invoiceAmount = document.findField("invoice_amount");
        if (invoiceAmount.isPresent() && invoiceAmount.get().getValue() != null) {
            replaceCurrency(invoiceAmount.get());
        }
    }

    private void replaceCurrency(Field invoiceAmount) {
        // Keywords are removed in dictionary order, each from the result of the previous removal.
        // Pattern.quote makes symbols such as '$' match literally, so '$1,200' with the keyword
        // '$' becomes '1,200'. Surrounding spaces are kept, so 'USD 100' becomes ' 100'.
        keywords.forEach(currency ->
                invoiceAmount.setValue(invoiceAmount.getValue().replaceAll(Pattern.quote(currency), "")));
    }
}
