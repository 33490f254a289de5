/*
 * Wraps an AutoMLClassificationDocument and an EnsembleContext in one object, so both can travel
 * through the classification pipeline together. Nearly every method forwards straight to the
 * wrapped document, including mode, cache, label, text and element lookups. Reads and changes made
 * through this wrapper therefore act on the wrapped document's own state. Instances come only from
 * the builder, which requires both a document and a context. getContext is the one accessor whose
 * value belongs to the wrapper itself.
 */
package com.dorsadex.nlp.uima.workflow.ensemble.document;

import com.google.common.base.Preconditions;
import com.dorsadex.document.AutoMLClassificationDocument;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.cache.IndexData;
import com.dorsadex.vds.sdk.api.nlp.model.ClassificationDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Label;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class EnsembleClassificationDocument extends AutoMLDocument implements ClassificationDocument {

  /**
   * Target of every delegated call. The constructor rejects null, so it stays set for the life of
   * the object.
   */
  private AutoMLClassificationDocument document;
  private EnsembleContext context;

  private EnsembleClassificationDocument(Builder builder) {
    super(builder);
    // A builder missing either piece fails here with IllegalArgumentException and the given
    // message. As a result, no built instance holds a null document or context.
    Preconditions.checkArgument(builder.document != null, "Document was not set.");
    Preconditions.checkArgument(builder.context != null, "Ensemble context was not set.");
    this.document = builder.document;
    this.context = builder.context;
  }

  @Override
  public DocumentMode getMode() {
    return document.getMode();
  }

  @Override
  public void setMode(DocumentMode mode) {
    document.setMode(mode);
  }

  public int getElementIndex() {
    if (document != null) {
      return document.getElementIndex();
    }
    return 0;
  }

  public void initializeCache(Set<IndexData> indexes) {
    document.initializeCache(indexes);
  }

  public void cleanCache() {
    document.cleanCache();
  }

  /**
   * Returns the context given to the builder. The ensemble feature-extraction processor reads it
   * to choose between generated features and the configured extractors.
   */
  public EnsembleContext getContext() {
    return context;
  }

  @Override
  public Collection<Label> findLabels() {
    return document.findLabels();
  }

  public Optional<Label> findLabel(String name) {
    return document.findLabel(name);
  }

  @Override
  public String getId() {
    return document.getId();
  }

  @Override
  public String getText() {
    return document.getText();
  }

  @Override
  public String getContent() {
    return document.getContent();
  }

  public boolean isReadOnly() {
    return document.isReadOnly();
  }

  @Override
  public <T extends Element> T add(Element.ElementDescriptor descriptor) {
    return (T) document.add(descriptor);
  }

  @Override
  public void remove(Element element) {
    document.remove(element);
  }

  public void removeAll() {
    document.removeAll();
  }

  public Collection<Element> findAll() {
    return document.findAll();
  }

  @Override
  public <T extends Element> Collection<T> findAll(Class<T> type) {
    return document.findAll(type);
  }

  @Override
  public <T extends Element> List<T> findCovered(Class<T> type, Element coveringElement) {
    return document.findCovered(type, coveringElement);
  }

  public <T extends Element> List<T> findCovered(Class<T> type, int begin, int end) {
    return document.findCovered(type, begin, end);
  }

  public <T extends Element> List<T> findCovering(Class<T> type, Element coveredElement) {
    return document.findCovering(type, coveredElement);
  }

  public <T extends Element> List<T> findCovering(Class<T> type, int begin, int end) {
    return document.findCovering(type, begin, end);
  }

  public <T extends Element> List<T> findNext(Class<T> type, Element anchor, int count) {
    return document.findNext(type, anchor, count);
  }

  public <T extends Element> List<T> findPrevious(Class<T> type, Element anchor, int count) {
    return document.findPrevious(type, anchor, count);
  }

  public <T extends Element, S extends Element> Map<T, Collection<S>> findAllCovered(
      Class<? extends T> type, Class<? extends S> coveredType) {
    return document.findAllCovered(type, coveredType);
  }

  public <T extends Element, S extends Element> Map<T, Collection<S>> findAllCovering(
      Class<? extends T> type, Class<? extends S> coveringType) {
    return document.findAllCovering(type, coveringType);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder extends AutoMLDocument.Builder {

    private AutoMLClassificationDocument document;
    private EnsembleContext context;

    private Builder() {}

    /**
     * Stores the document as given. A null value is only caught later, when build runs the
     * constructor checks.
     */
    public Builder document(AutoMLClassificationDocument document) {
      this.document = document;
      return this;
    }

    public Builder context(EnsembleContext context) {
      this.context = context;
      return this;
    }

    @Override
    public EnsembleClassificationDocument build() {
      // Fills the base builder's content, text and id with empty strings before construction. The
      // getId, getText and getContent overrides never read these, and return the wrapped
      // document's values instead.
      content("").text("").id("");
      return new EnsembleClassificationDocument(this);
    }

  }

}
