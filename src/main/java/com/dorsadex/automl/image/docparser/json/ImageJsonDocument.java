/*
 * Gson target for the JSON form of an image document. It holds an inline image, an image URL, gold
 * bounding boxes and string attributes, and its chainable setters return this.
 */
package com.dorsadex.automl.image.docparser.json;

import com.dorsadex.vds.nlp.component.BoundingBox;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class ImageJsonDocument {

  private String image;
  private String url;
  /**
   * No default value, so this stays null when the JSON has no golds. Callers check for both null
   * and empty.
   */
  private Collection<BoundingBox> golds;
  /**
   * Defaults to an empty map, but Gson can overwrite it with null when the JSON holds
   * "attributes": null.
   */
  private Map<String, String> attributes = Collections.emptyMap();


  /**
   * Used when the content is not JSON, so the raw content itself becomes the image.
   */
  public ImageJsonDocument(String image) {
    this.image = image;
  }

  public ImageJsonDocument() {
  }

  public String getImage() {
    return image;
  }

  public ImageJsonDocument setImage(String image) {
    this.image = image;
    return this;
  }

  public String getUrl() {
    return url;
  }

  public ImageJsonDocument setUrl(String url) {
    this.url = url;
    return this;
  }

  public ImageJsonDocument setGolds(Collection<BoundingBox> golds) {
    this.golds = golds;
    return this;
  }

  public Collection<BoundingBox> getGolds() {
    return golds;
  }

  public ImageJsonDocument setAttributes(Map<String, String> attributes) {
    this.attributes = attributes;
    return this;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }
}
