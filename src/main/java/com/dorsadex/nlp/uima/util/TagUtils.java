/*
 * Helpers for TagAnnotation. They convert tags into Tag objects with name, span and attributes,
 * read one attribute by name, write attributes as parallel key and value string lists, and copy
 * all tags into another JCas. Keys and values are matched by position, so anything that writes
 * them must keep both lists the same length and order.
 */
package com.dorsadex.nlp.uima.util;

import com.dorsadex.nlp.uima.types.TagAnnotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.util.FSCollectionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;

public class TagUtils {
  /**
   * Pairs keys with values by position in an ordered map, then carries the begin and end offsets
   * over into the tag.
   */
  public static Tag convertToTag(TagAnnotation tagAnnotation) {
    final Map<String, String> attributes = new LinkedHashMap<>();
    List<String> keys = new ArrayList<>(FSCollectionFactory.create(tagAnnotation.getAttributeKeys()));
    List<String> values = new ArrayList<>(FSCollectionFactory.create(tagAnnotation.getAttributeValues()));
    for (int i = 0; i < keys.size(); i++) {
      attributes.put(keys.get(i), values.get(i));
    }
    Tag tag = new Tag(tagAnnotation.getName(), attributes);
    tag.setStartIndex(tagAnnotation.getBegin());
    tag.setEndIndex(tagAnnotation.getEnd());
    return tag;
  }

  public static List<Tag> convertToTags(Collection<TagAnnotation> tagAnnotations) {
    return tagAnnotations.stream().map(TagUtils::convertToTag).collect(Collectors.toList());
  }

  /**
   * Returns null for a missing or blank value. A non-numeric value throws NumberFormatException.
   */
  public static Integer getIntegerAttributeValue(TagAnnotation tag, String attributeName) {
    String attributeValue = getAttributeValue(tag, attributeName);
    if (StringUtils.isNotBlank(attributeValue)) {
      return Integer.valueOf(attributeValue);
    }
    return null;
  }

  /**
   * Matches keys ignoring case and returns the value at the first matching position.
   */
  public static String getAttributeValue(TagAnnotation tag, String attributeName) {
    List<String> keys = new ArrayList<>(FSCollectionFactory.create(tag.getAttributeKeys()));
    for (int i = 0; i < keys.size(); i++) {
      if (keys.get(i).equalsIgnoreCase(attributeName)) {
        return tag.getAttributeValues().getNthElement(i);
      }
    }
    return null;
  }

  public static Map<String, String> getAttributes(TagAnnotation tagAnnotation) {
    Map<String, String> result = new LinkedHashMap<>();
    List<String> keys = new ArrayList<>(FSCollectionFactory.create(tagAnnotation.getAttributeKeys()));
    List<String> values = new ArrayList<>(FSCollectionFactory.create(tagAnnotation.getAttributeValues()));
    for (int i = 0; i < keys.size(); i++) {
      result.put(keys.get(i), values.get(i));
    }
    return result;
  }

  public static void insertAttributes(JCas jCas, TagAnnotation tagAnnotation,
      Map<String, String> attributes) {
    ArrayList<String> keys = new ArrayList<>();
    ArrayList<String> values = new ArrayList<>();

    // Filling both lists in one pass keeps each key at the same index as its value.
    attributes.forEach((k, v) -> {
      keys.add(k);
      values.add(v);
    });

    tagAnnotation.setAttributeKeys(FSCollectionFactory.createStringList(jCas, keys));
    tagAnnotation.setAttributeValues(FSCollectionFactory.createStringList(jCas, values));
  }

  /**
   * Recreates each source tag in the target with the same offsets, name and score. The attribute
   * key and value lists are set from the source tag exactly as its getters return them.
   */
  public static void copy(JCas sourceCas, JCas targetCas) {
    JCasUtil.select(sourceCas, TagAnnotation.class).forEach((sourceTag) -> {
      TagAnnotation targetTag = new TagAnnotation(targetCas, sourceTag.getBegin(), sourceTag.getEnd());
      targetTag.setName(sourceTag.getName());
      targetTag.setScore(sourceTag.getScore());
      targetTag.setAttributeKeys(sourceTag.getAttributeKeys());
      targetTag.setAttributeValues(sourceTag.getAttributeValues());
      targetTag.addToIndexes();
    });
  }
}
