/*
 * Runs two rule-based extractors over the text of every element of the configured type and adds a
 * NamedEntity for each match. Each match's offsets are shifted from element-relative to
 * document-relative.
 */
package com.dorsadex.nlp.uima.pipeline.ssi.annotator;

import com.dorsadex.nlp.ssi.AccNum;
import com.dorsadex.nlp.ssi.AccountExtractor;
import com.dorsadex.nlp.ssi.BanknameExtractor;
import com.dorsadex.nlp.ssi.Extractor;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Tags the standard settlement instruction (SSI) entities in the text of each search element:
 * account numbers (the rules of {@link AccountExtractor}) and bank names
 * ({@link BanknameExtractor}). Each becomes a named entity of its {@link AccNum.AccNumAttr} type,
 * scored with the extractor's confidence divided by 100.
 */
public class SsiEntitySdkAnnotator implements Annotator<Document> {

    private final Class<? extends Element> searchType;

    public SsiEntitySdkAnnotator(Class<? extends Element> searchType) {
        this.searchType = searchType;
    }

    @Override
    public void process(Document document) {
        // New extractor instances are built on each call, so no extractor state carries over
        // between documents.
        List<Extractor> extractors = Arrays.asList(new AccountExtractor(), new BanknameExtractor());
        // copied first: adding elements while iterating the document's own collection is not safe
        for (Element element : new ArrayList<>(document.findAll(searchType))) {
            String text = element.getText();
            // Null or blank text is skipped before any extractor sees it.
            if (StringUtils.isBlank(text)) {
                continue;
            }
            for (Extractor extractor : extractors) {
                List<AccNum> accNums = extractor.extract(text);
                // A null result is skipped the same way as an empty list.
                if (accNums == null) {
                    continue;
                }
                for (AccNum accNum : accNums) {
                    // Match offsets are relative to the element text: an element starting at 120
                    // with a match at 5 to 15 yields an entity at 125 to 135, and a confidence of
                    // 85 becomes a score of 0.85.
                    document.add(NamedEntity.descriptor()
                            .setType(accNum.getAccNumAttr().getType())
                            .setScore(accNum.getConfidence() / 100d)
                            .setBegin(element.getBegin() + accNum.getStart())
                            .setEnd(element.getBegin() + accNum.getEnd()));
                }
            }
        }
    }
}
