/*
 * Builds a classification document as the base parser does, then adds one SubModelLabel per
 * sub-model and category. The definition maps each sub-model name to the JSON result that
 * sub-model produced. Each result is read into a ClassificationModelResult, and every entry of its
 * category scores becomes a label covering the whole text. The builder supplies an empty
 * attribute-column map before construction.
 */
package com.dorsadex.nlp.automl.docparser;

import com.dorsadex.nlp.automl.classification.SubModelLabel;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.component.ClassificationModelResult;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

/**
 * Classification parser of an ensemble: besides the document, it reads the category scores every
 * sub-model wrote for this document into sub-model labels.
 */
public class AutoMLClassificationEnsembleDocumentParser extends AutoMLClassificationDocumentParser {

    protected AutoMLClassificationEnsembleDocumentParser(Builder builder) {
        super(builder);
    }

    @Override
    protected Document buildDocument(DocumentDefinition definition, DocumentParserConfigurationData data,
                                     String text, List<Element.ElementDescriptor> descriptors) {
        // The base document must exist first, because the labels are added to it and take their
        // end from its text.
        Document document = super.buildDocument(definition, data, text, descriptors);
        Map<String, String> subModelResults = definition.getSubModelResults();
        // A null map, a result parsed as null, or a result without scores adds nothing for that
        // sub-model.
        if (subModelResults != null) {
            subModelResults.forEach((subModel, result) -> {
                ClassificationModelResult modelResult = GsonUtils.GSON.fromJson(result, ClassificationModelResult.class);
                if (modelResult != null && modelResult.getCategoriesScores() != null) {
                    // Every label spans [0, text length), e.g. a 120-character text gives [0, 120)
                    // for each; two sub-models with three categories each add six labels.
                    modelResult.getCategoriesScores().forEach((category, score) -> document.add(SubModelLabel.descriptor()
                            .setSubModel(subModel)
                            .setName(category)
                            .setScore(score)
                            .setBegin(0)
                            .setEnd(document.getText().length())));
                }
            });
        }
        return document;
    }

    public static class Builder extends AutoMLClassificationDocumentParser.Builder {
        @Override
        public AutoMLDocumentParser build() {
            // A null or empty map becomes an empty map, so the constructor never receives null
            // from this builder.
            if (MapUtils.isEmpty(attributeColumns)) {
                attributeColumns = Collections.emptyMap();
            }
            return new AutoMLClassificationEnsembleDocumentParser(this);
        }
    }
}
