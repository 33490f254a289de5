/*
 * Builds an IE document as the base parser does, then adds one SubModelIeResult per extraction tag
 * of every sub-model. The definition maps each sub-model name to its result JSON.
 * IeModelResultUtils reads that JSON into an IeModelResult, and every tag is copied with its name,
 * text, score and its own offsets.
 */
package com.dorsadex.nlp.automl.docparser;

import com.dorsadex.nlp.automl.chunking.SubModelIeResult;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.component.ExtractionTag;
import com.dorsadex.vds.nlp.component.IeModelResult;
import com.dorsadex.vds.nlp.util.IeModelResultUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.List;
import java.util.Map;

/**
 * IE parser of an ensemble: besides the document, it reads the result of every sub-model (the
 * result JSON each wrote for this document) into sub-model results.
 */
public class AutoMLIeEnsembleDocumentParser extends AutoMLIeDocumentParser {

    protected AutoMLIeEnsembleDocumentParser(Builder builder) {
        super(builder);
    }

    @Override
    protected Document buildDocument(DocumentDefinition definition, DocumentParserConfigurationData data,
                                     String text, List<Element.ElementDescriptor> descriptors) {
        // The sub-model results are added to the already built document, after everything the base
        // parser put there.
        Document document = super.buildDocument(definition, data, text, descriptors);
        Map<String, String> subModelResults = definition.getSubModelResults();
        if (subModelResults != null) {
            subModelResults.forEach((subModel, result) -> {
                IeModelResult modelResult = IeModelResultUtils.fromJson(result);
                // A null map, a result read as null, or a result without tags adds nothing for
                // that sub-model.
                if (modelResult != null && modelResult.getTags() != null) {
                    for (ExtractionTag tag : modelResult.getTags()) {
                        document.add(SubModelIeResult.descriptor()
                                .setSubModel(subModel)
                                .setName(tag.getTag())
                                .setValue(tag.getText())
                                .setScore(tag.getScore())
                                .setBegin(tag.getBegin())
                                .setEnd(tag.getEnd()));
                    }
                }
            });
        }
        return document;
    }

    public static class Builder extends AutoMLIeDocumentParser.Builder {
        @Override
        public AutoMLDocumentParser build() {
            return new AutoMLIeEnsembleDocumentParser(this);
        }
    }
}
