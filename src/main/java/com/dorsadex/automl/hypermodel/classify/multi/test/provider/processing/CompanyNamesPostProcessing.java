/*
 * Normalises a document's predicted company-name label against a dictionary: a case-insensitive
 * exact match replaces the label with the dictionary's spelling, and anything else triggers
 * removeAll on the document. The dictionary is loaded in the OnInit method and must be non-empty.
 * Only the first label returned by findLabels is examined. A document with no labels is left
 * unchanged.
 */
package com.dorsadex.automl.hypermodel.classify.multi.test.provider.processing;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.ClassificationDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Label;
import com.dorsadex.vds.sdk.api.nlp.processing.ProcessingException;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;
import com.dorsadex.vds.sdk.nlp.component.dictionary.DictionaryProvider;

import java.util.Collection;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

public class CompanyNamesPostProcessing implements Processor<ClassificationDocument> {

    private Collection<String> keywords;
    private DictionaryProvider<String> dictionaryProvider;

    public CompanyNamesPostProcessing(DictionaryProvider<String> dictionaryProvider) {
        this.dictionaryProvider = dictionaryProvider;
    }

    @OnInit
    public void initialize() {
        keywords = dictionaryProvider.getDictionary();
        if (CollectionUtils.isEmpty(keywords)) {
            throw new SdkException("Empty keywords for Company Names");
        }
    }

    @Override
    public void process(ClassificationDocument doc) throws ProcessingException {
        // Any labels after the first are ignored, and in the replace branch they stay on the
        // document.
        Optional<Label> fieldNameLabel = doc.findLabels().stream()
                .findFirst();
        if (fieldNameLabel.isPresent()) {
            // With label "beta ltd" and dictionary entry "Beta Ltd", the replacement label is
            // named "Beta Ltd".
            Optional<String> equalKeyword = findEqualKeyword(fieldNameLabel.get().getName());
            if (equalKeyword.isPresent()) {
                // remove and replace field name
                doc.remove((Element) fieldNameLabel.get());
                // The replacement label carries the dictionary spelling and a fixed score of 1.0,
                // so the original score is discarded.
                doc.add(Label.descriptor()
                        .setName(equalKeyword.get())
                        .setScore(1.0));
            } else {
                // Calls removeAll on the document rather than removing only this label, so an
                // unrecognised name leaves no labels from this step.
                doc.removeAll();
            }
        }
    }

    private Optional<String> findEqualKeyword(String fieldValue) {
        return keywords.stream()
                .filter(fieldValue::equalsIgnoreCase)
                .findFirst();
    }
}
