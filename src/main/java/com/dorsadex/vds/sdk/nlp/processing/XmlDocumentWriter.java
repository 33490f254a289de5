/*
 * Reparses the original content and, for each tag name in either the original or processed tags,
 * applies the difference: names only in the processed tags are appended as manual-answer elements,
 * names missing from them are unwrapped, and changed tags are updated in place or swapped for a
 * manual answer. The edited markup is serialized back to a string.
 */
package com.dorsadex.vds.sdk.nlp.processing;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.model.Tag;
import com.dorsadex.vds.sdk.nlp.util.ParseUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@Api
@Experimental
public class XmlDocumentWriter implements DocumentWriter {

  /**
   * With matching text the model tag and only the first element bearing the tag's name get the new
   * value, score and extra attributes; with different text the original element is unwrapped and a
   * manual answer added.
   */
  protected void updateTag(org.jsoup.nodes.Document htmlDocument, Tag originalTag, Tag processedTag) {
    if (Objects.equals(originalTag.getText(), processedTag.getText())) {
      originalTag.setValue(processedTag.getValue());
      originalTag.setScore(processedTag.getScore());

      Elements elements = htmlDocument.getElementsByTag(originalTag.getName());
      Element element = elements.first();
      element
          .attr("data-value", processedTag.getValue())
          .attr("score", String.valueOf(processedTag.getScore()));

      processedTag.getAttributes().entrySet()
          .stream()
          .forEach(a -> element.attr(a.getKey(), a.getValue()));
    } else {
      removeTag(htmlDocument, originalTag);
      addManualTag(htmlDocument, processedTag);
    }
  }

  protected void removeTag(org.jsoup.nodes.Document htmlDocument, Tag tag) {
    Elements elements = htmlDocument.getElementsByTag(tag.getName());

    for (Element element : elements) {
      // Unwrapping: the element's children are moved into its parent at its own index before
      // removal, so the enclosed text stays where it was.
      element.parent().insertChildren(element.siblingIndex(), element.childNodes());

      element.remove();
    }
  }

  protected void addManualTag(org.jsoup.nodes.Document htmlDocument, Tag tag) {
    Element manualTag = getCreateJsoupElement(tag);
    // The new element goes after the last element in document order.
    htmlDocument.getAllElements().last().after(manualTag);
  }

  private Element getCreateJsoupElement(Tag tag) {
    Attributes attributes = new Attributes();
    attributes.put("data-code", tag.getName());
    attributes.put("data-value", tag.getValue());
    attributes.put("score", String.valueOf(tag.getScore()));
    tag.getAttributes().entrySet().stream().forEach(a -> attributes.put(a.getKey(), a.getValue()));
    return new Element(org.jsoup.parser.Tag.valueOf("meta-manual-answer"), "", attributes);
  }


  @Override
  public String write(com.dorsadex.vds.sdk.nlp.model.Document document, List<Tag> processedTags) {
    // The union only gathers names; handledNames makes sure each name is handled once even when
    // both lists hold a tag with it.
    Set<Tag> tags = new HashSet<>(document.getTags());
    tags.addAll(processedTags);

    String content = document.getContent();

    org.jsoup.nodes.Document htmlDocument = ParseUtils.parseXml(content);

    Set<String> handledNames = new HashSet<>();
    for (Tag tag : tags) {
      if (!handledNames.add(tag.getName())) {
        continue;
      }
      Tag originalTag = document.getTag(tag.getName());
      Tag processedTag = processedTags.stream()
          .filter(t -> t.getName().equals(tag.getName()))
          .findFirst()
          .orElse(null);

      // Tags equal by Tag.equals, or absent on both sides, need no change.
      if (!Objects.equals(originalTag, processedTag)) {

        if (originalTag == null) {
          addManualTag(htmlDocument, processedTag);
          continue;
        }

        if (processedTag == null) {
          // Only the name is used, so removing via `tag` unwraps the original's elements.
          removeTag(htmlDocument, tag);
          continue;
        }

        updateTag(htmlDocument, originalTag, processedTag);
      }
    }

    return htmlDocument.toString();
  }
}
