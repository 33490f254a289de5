/*
 * Turns markup into a Document whose tags come from two kinds of element: those with class
 * "extraction-tag", named by their element name, and "meta-manual-answer" elements not marked
 * data-na="true", named by their data-code. Both lists are merged and aggregated, and the markup
 * itself is kept unchanged as the content.
 */
package com.dorsadex.vds.sdk.nlp.processing;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.model.Tag;
import com.dorsadex.vds.sdk.nlp.util.ParseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Attribute;

@Api
@Experimental
public class XmlDocumentReader implements DocumentReader {
  private static final String TAG_CLASS_NAME = "extraction-tag";
  private static final String ATTR_DATA_VALUE = "data-value";
  private static final String ATTR_DATA_CODE = "data-code";
  private static final String ATTR_SCORE = "score";

  @Override
  public Document read(String html) {
    if (html == null) {
      throw new IllegalArgumentException("String input must not be null");
    }

    // Whitespace-only input gives empty content and no tags, without parsing.
    if (StringUtils.isBlank(html)) {
      return new Document("", new ArrayList<>());
    }

    org.jsoup.nodes.Document htmlDocument = ParseUtils.parseXml(html);


    // Value falls back to the element text when data-value is blank, and score to 0.0 when absent;
    // a non-numeric score makes Double.parseDouble throw. Every other attribute, class included,
    // is copied.
    List<Tag> tags = htmlDocument.select("." + TAG_CLASS_NAME).stream().map(t -> new Tag(t.tagName())
      .setText(t.text())
      .setValue(StringUtils.isBlank(t.attr(ATTR_DATA_VALUE)) ? t.text() : t.attr(ATTR_DATA_VALUE))
      .setScore(StringUtils.isBlank(t.attr(ATTR_SCORE)) ? 0.0 : Double.parseDouble(t.attr(ATTR_SCORE)))
      .setAttributes(t.attributes().asList().stream().filter(a -> !a.getKey().equals(ATTR_SCORE) && !a.getKey().equals(ATTR_DATA_VALUE))
        .collect(Collectors.toMap(Attribute::getKey, Attribute::getValue)))).collect(Collectors.toList());

    // Manual answers carry no text and no score; value stays null only when data-value is absent,
    // not when it is blank.
    List<Tag> manualTags = htmlDocument.select("meta-manual-answer" + ":not([data-na=\"true\"])").stream()
      .map(t -> new Tag(t.attr(ATTR_DATA_CODE))
        .setValue(t.hasAttr(ATTR_DATA_VALUE) ? t.attr(ATTR_DATA_VALUE) : null)
        .setAttributes(t.attributes().asList().stream().filter(a -> !a.getKey().equals(ATTR_DATA_CODE) && !a.getKey().equals(ATTR_DATA_VALUE))
          .collect(Collectors.toMap(Attribute::getKey, Attribute::getValue)))).collect(Collectors.toList());


    tags.addAll(manualTags);

    // Aggregation runs after the manual tags are added, so it sees both kinds.
    tags = ParseUtils.aggregateChunks(tags);

    return new Document(html, tags);
  }
}
