/*
 * Collects all Tag elements of the document, orders them by begin offset, converts each to a
 * TagDTO and hands them with the raw text to a new TaggedTextService, returning the tagged string
 * that service builds.
 */
package com.dorsadex.automl.annotator.ie;

import com.dorsadex.automl.annotator.relations.TaggedTextService;
import com.dorsadex.nlp.automl.docparser.TagDTO;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Tag;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Writes the text of a document back into tagged XML, with the document's tags inserted in the
 * order of their start, as BaseIeXmlOutputAnnotator does for a CAS.
 */
public class BaseIeXmlOutputProcessor {

    public String process(Document document) {
        // The sort is stable, so tags with equal begin keep the order findAll gave them; the
        // TagDTO's second argument is always null here.
        List<TagDTO> tags = document.findAll(Tag.class).stream()
                .sorted(Comparator.comparingInt(Tag::getBegin))
                .map(tag -> new TagDTO(tag.getName(), null, tag.getAttributes(), tag.getBegin(), tag.getEnd()))
                .collect(Collectors.toList());
        return new TaggedTextService().tagDocument(document.getText(), tags);
    }
}
