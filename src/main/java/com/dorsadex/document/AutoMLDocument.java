/*
 * Holds a document's text, content and id, and stores its elements in one element tree per generic
 * element type, with keys resolved through the element factory's type mapping. Elements enter
 * through add, which builds them from descriptors, and are looked up by span: covered, covering,
 * next, previous, or whole-type cover maps. A DocumentMode decides whether writes are allowed and
 * whether gold field and label types show up in typed queries. When the document is synchronized,
 * adds, removes and typed lookups run under one read-write lock, and each lock step refuses to run
 * on an interrupted thread. The nested Builder collects inputs and descriptors for a concrete
 * subclass to build from.
 */
package com.dorsadex.document;

import com.dorsadex.document.elements.AutoMLContent;
import com.dorsadex.document.elements.Candidate;
import com.dorsadex.document.result.GoldChunk;
import com.dorsadex.document.result.GoldImage;
import com.dorsadex.document.result.GoldOutcome;
import com.dorsadex.document.result.ImageResult;
import com.dorsadex.document.result.ModelResult;
import com.dorsadex.document.result.ModelResultChunk;
import com.dorsadex.nlp.automl.chunking.AutoTaggedChunk;
import com.dorsadex.nlp.automl.chunking.SubModelIeResult;
import com.dorsadex.nlp.automl.chunking.SubModelIeToken;
import com.dorsadex.nlp.automl.classification.SubModelLabel;
import com.dorsadex.document.elements.AutoMLElement;
import com.dorsadex.document.elements.AutoMLElementFactory;
import com.dorsadex.document.elements.AutoMLGoldField;
import com.dorsadex.document.elements.AutoMLGoldLabel;
import com.dorsadex.nlp.automl.checkermodel.CheckerModelResult;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.cache.IndexData;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.IndexType;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.EntityBoundary;
import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.model.GoldField;
import com.dorsadex.vds.sdk.api.nlp.model.GoldLabel;
import com.dorsadex.vds.sdk.api.nlp.model.Label;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.MatchingElement;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Page;
import com.dorsadex.vds.sdk.api.nlp.model.Row;
import com.dorsadex.vds.sdk.api.nlp.model.Sentence;
import com.dorsadex.vds.sdk.api.nlp.model.Table;
import com.dorsadex.vds.sdk.api.nlp.model.Tag;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class AutoMLDocument implements Document {

    private String text;
    private String content;
    private String id;

    /**
     * Keyed by generic element type, not concrete class, so an interface and its implementing
     * class resolve to the same tree through genericTypeOf.
     */
    private Map<Class<? extends Element>, ElementTree<? extends Element>> trees = new HashMap<>();
    private DocumentMode mode = new DocumentMode();

    /**
     * Counter behind getElementIndex; being atomic, concurrent callers never receive the same
     * value.
     */
    private AtomicInteger elementIndex = new AtomicInteger(0);

    /**
     * Fixed at construction; when false, the lock methods only check for interruption and never
     * lock.
     */
    private final boolean isSynchronizedDocument;
    private final ReentrantReadWriteLock accessLock = new ReentrantReadWriteLock();

    /**
     * Reads the builder's private fields directly; text must be non-null because its length sizes
     * the initial Content element.
     */
    protected AutoMLDocument(Builder builder) {
        this.text = builder.text;
        this.content = builder.content;
        this.id = builder.id;
        this.isSynchronizedDocument = builder.isSynchronizedDocument;
        // one element tree per generic element type
        trees.put(Label.class, new FastMapElementTree<>());
        trees.put(GoldLabel.class, new FastMapElementTree<>());
        trees.put(Field.class, new FastMapElementTree<>());
        trees.put(GoldField.class, new FastMapElementTree<>());
        trees.put(Tag.class, new FastMapElementTree<>());
        trees.put(Row.class, new FastMapElementTree<>());
        trees.put(Table.class, new FastMapElementTree<>());
        trees.put(Cell.class, new FastMapElementTree<>());
        trees.put(Line.class, new FastMapElementTree<>());
        trees.put(Token.class, new FastMapElementTree<>());
        trees.put(LayoutBlock.class, new FastMapElementTree<>());
        trees.put(Page.class, new FastMapElementTree<>());
        trees.put(Sentence.class, new FastMapElementTree<>());
        trees.put(NamedEntity.class, new FastMapElementTree<>());
        trees.put(EntityBoundary.class, new FastMapElementTree<>());
        trees.put(Element.class, new FastMapElementTree<>());
        trees.put(MatchingElement.class, new FastMapElementTree<>());
        trees.put(Content.class, new FastMapElementTree<>());
        trees.put(Chunk.class, new FastMapElementTree<>());
        trees.put(CheckerModelResult.class, new FastMapElementTree<>());
        trees.put(DocumentAttribute.class, new FastMapElementTree<>());
        trees.put(Candidate.class, new FastMapElementTree<>());
        trees.put(AutoTaggedChunk.class, new FastMapElementTree<>());
        trees.put(SubModelIeResult.class, new FastMapElementTree<>());
        trees.put(SubModelIeToken.class, new FastMapElementTree<>());
        trees.put(SubModelLabel.class, new FastMapElementTree<>());
        trees.put(ModelResult.class, new FastMapElementTree<>());
        trees.put(GoldOutcome.class, new FastMapElementTree<>());
        trees.put(ModelResultChunk.class, new FastMapElementTree<>());
        trees.put(GoldChunk.class, new FastMapElementTree<>());
        trees.put(GoldImage.class, new FastMapElementTree<>());
        trees.put(ImageResult.class, new FastMapElementTree<>());
        // Every document starts with one Content element spanning the whole text, from 0 to
        // text.length(); for a 120-character text that is 0 to 120.
        AutoMLContent content = new AutoMLContent(this, 0, text.length());
        treeFor(Content.class).add(content);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getContent() {
        return content;
    }

    public DocumentMode getMode() {
        return mode;
    }

    public void setMode(DocumentMode mode) {
        this.mode = mode;
    }

    /**
     * Reads the current mode without locking, so it reflects whatever setMode last stored.
     */
    public boolean isReadOnly() {
        return mode.isReadOnly();
    }

    @Override
    public <T extends Element> T add(Element.ElementDescriptor descriptor) {
        ensureWritable();
        acquireWriteLock();
        try {
            AutoMLElement element = AutoMLElementFactory.getInstance().create(descriptor, this);
            // The tree is chosen from the class enclosing the descriptor's class, then mapped to
            // its generic type; only element types registered in the constructor keep the new
            // element where later lookups can find it.
            ElementTree<T> elements = treeFor((Class<? extends T>) descriptor.getClass().getDeclaringClass());
            elements.add((T) element);
            return (T) element;
        } finally {
            releaseWriteLock();
        }
    }

    @Override
    public void remove(Element element) {
        ensureWritable();
        acquireWriteLock();
        try {
            ElementTree<Element> trees = treeFor(element.getClass());
            trees.remove(element);
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Clears every registered tree, including the Content element added at construction.
     */
    public void removeAll() {
        ensureWritable();
        acquireWriteLock();
        try {
            this.trees.values().forEach(e -> e.removeAll());
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Collects elements of every registered tree into a new list, and applies no gold-visibility
     * filter, unlike the typed lookups.
     */
    public Collection<Element> findAll() {
        acquireReadLock();
        try {
            return this.trees.values().stream().map(ElementTree::findAll).flatMap(Collection::stream).collect(Collectors.toList());
        } finally {
            releaseReadLock();
        }
    }

    @Override
    public <T extends Element> Collection<T> findAll(Class<T> type) {
        acquireReadLock();
        try {
            if (isElementTypeVisible(type)) {
                return treeFor(type).findAll();
            }
            return Collections.emptyList();
        } finally {
            releaseReadLock();
        }
    }

    @Override
    public <T extends Element> List<T> findCovered(Class<T> type, Element element) {
        acquireReadLock();
        try {
            if (isElementTypeVisible(type)) {
                return treeFor(type).findChild(element);
            }
            return Collections.emptyList();
        } finally {
            releaseReadLock();
        }
    }

    @Override
    public <T extends Element> List<T> findCovered(Class<T> type, int begin, int end) {
        acquireReadLock();
        try {
            if (isElementTypeVisible(type)) {
                return treeFor(type).findChild(begin, end);
            }
            return Collections.emptyList();
        } finally {
            releaseReadLock();
        }
    }

    @Override
    public <T extends Element> List<T> findCovering(Class<T> type, Element element) {
        acquireReadLock();
        try {
            if (isElementTypeVisible(type)) {
                return treeFor(type).findParent(element);
            }
            return Collections.emptyList();
        } finally {
            releaseReadLock();
        }
    }

    @Override
    public <T extends Element> List<T> findCovering(Class<T> type, int begin, int end) {
        acquireReadLock();
        try {
            if (isElementTypeVisible(type)) {
                return treeFor(type).findParent(begin, end);
            }
            return Collections.emptyList();
        } finally {
            releaseReadLock();
        }
    }

    @Override
    public <T extends Element> List<T> findNext(Class<T> type, Element element, int count) {
        acquireReadLock();
        try {
            if (isElementTypeVisible(type)) {
                return treeFor(type).findNext(element.getBegin(), element.getEnd(), count);
            }
            return Collections.emptyList();
        } finally {
            releaseReadLock();
        }
    }

    @Override
    public <T extends Element> List<T> findPrevious(Class<T> type, Element element, int count) {
        acquireReadLock();
        try {
            if (isElementTypeVisible(type)) {
                return treeFor(type).findPrevious(element.getBegin(), element.getEnd(), count);
            }
            return Collections.emptyList();
        } finally {
            releaseReadLock();
        }
    }

    @Override
    public <T extends Element, S extends Element> Map<T, Collection<S>> findAllCovered(
            Class<? extends T> firstClass, Class<? extends S> secondClass) {
        acquireReadLock();
        try {
            if (isElementTypeVisible(firstClass) && isElementTypeVisible(secondClass)) {
                return findAllChildrenMap(firstClass, secondClass);
            }
            return Collections.emptyMap();
        } finally {
            releaseReadLock();
        }
    }

    @Override
    public <T extends Element, S extends Element> Map<T, Collection<S>> findAllCovering(
            Class<? extends T> firstClass, Class<? extends S> secondClass) {
        acquireReadLock();
        try {
            if (isElementTypeVisible(firstClass) && isElementTypeVisible(secondClass)) {
                return findAllParentsMap(firstClass, secondClass);
            }
            return Collections.emptyMap();
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Increments before returning, so the first call yields 1 and each call yields a new value.
     */
    public int getElementIndex() {
        return elementIndex.incrementAndGet();
    }

    /**
     * Takes no lock; for COVERED or BIDIRECTIONAL entries it turns caching on for the covered tree
     * and runs the children lookup, and for COVERING or BIDIRECTIONAL entries it does the same for
     * the covering tree with the parents lookup. A BIDIRECTIONAL entry triggers both. The returned
     * maps are not kept here.
     */
    public void initializeCache(Collection<IndexData> indexData) {
        indexData.forEach(index -> {
            if (index.getType() == IndexType.BIDIRECTIONAL
                    || index.getType() == IndexType.COVERED) {
                treeFor(index.getCovered()).useCache(true);
                findAllChildrenMap(index.getCovering(), index.getCovered());
            }

            if (index.getType() == IndexType.BIDIRECTIONAL
                    || index.getType() == IndexType.COVERING) {
                treeFor(index.getCovering()).useCache(true);
                findAllParentsMap(index.getCovered(), index.getCovering());
            }
        });
    }

    /**
     * Turns caching off on every registered tree.
     */
    public void cleanCache() {
        trees.values().forEach(e -> e.useCache(false));
    }

    /**
     * Rejects a read request from a thread holding the write lock; with synchronization off, only
     * the interrupt check applies.
     */
    protected void acquireReadLock() {
        checkThreadState();
        if (isSynchronizedDocument) {
            if (accessLock.isWriteLockedByCurrentThread()) {
                throw new IllegalThreadStateException(
                        "The thread is trying to acquire the Read lock while it's already holding the Write lock.");
            }

            // Interruption is checked again after lock() returns, since lock() waits without
            // reacting to interrupts; if that check throws, the lock is released first so it is
            // not left held.
            accessLock.readLock().lock();
            try {
                checkThreadState();
            } catch (RuntimeException e) {
                accessLock.readLock().unlock();
                throw e;
            }
        }
    }

    /**
     * Must pair with a successful acquireReadLock; the synchronized flag gates it the same way, so
     * unsynchronized documents skip both.
     */
    protected void releaseReadLock() {
        if (isSynchronizedDocument) {
            accessLock.readLock().unlock();
        }
    }

    protected void acquireWriteLock() {
        checkThreadState();
        if (isSynchronizedDocument) {
            // A ReentrantReadWriteLock cannot upgrade a read hold to a write hold, so a thread
            // asking for the write lock while reading would wait forever; failing fast here turns
            // that into an exception.
            if (accessLock.getReadHoldCount() > 0) {
                throw new IllegalThreadStateException(
                        "The thread is trying to acquire the Write lock while it's already holding the Read lock.");
            }

            accessLock.writeLock().lock();
            try {
                checkThreadState();
            } catch (RuntimeException e) {
                accessLock.writeLock().unlock();
                throw e;
            }
        }
    }

    protected void releaseWriteLock() {
        if (isSynchronizedDocument) {
            accessLock.writeLock().unlock();
        }
    }

    /**
     * Uses isInterrupted, which leaves the thread's interrupt flag set for callers further up.
     */
    protected void checkThreadState() {
        if (Thread.currentThread().isInterrupted()) {
            throw new IllegalStateException(String.format("Current thread %s is interrupted!", Thread.currentThread()));
        }
    }

    /**
     * Parents are every element of the first type; the second type's tree resolves which of its
     * elements each parent covers, given the first type's generic class.
     */
    private <T extends Element, S extends Element> Map<T, Collection<S>> findAllChildrenMap(
            Class<? extends T> firstClass, Class<? extends S> secondClass) {
        Collection<T> parents = treeFor(firstClass).findAll();
        ElementTree<S> children = treeFor(secondClass);
        return children.findAllChildren(
                genericTypeOf(firstClass), parents);
    }

    /**
     * Children are every element of the first type; the second type's tree finds which of its
     * elements cover each one.
     */
    private <T extends Element, S extends Element> Map<T, Collection<S>> findAllParentsMap(
            Class<? extends T> firstClass, Class<? extends S> secondClass) {
        Collection<T> children = treeFor(firstClass).findAll();
        ElementTree<S> parents = treeFor(secondClass);
        return parents.findAllParents(
                genericTypeOf(firstClass), children);
    }

    private void ensureWritable() {
        if (this.getMode().isReadOnly()) {
            throw new UnsupportedOperationException("Unsupported operation for Read Only Document");
        }
    }

    /**
     * With gold elements hidden, any requested type that is the same as or a supertype of either
     * gold class is treated as hidden, so a broad query type can also come back empty.
     */
    private <T extends Element> boolean isElementTypeVisible(Class<T> type) {
        if (!mode.isShowGoldElements()) {
            if (type.isAssignableFrom(AutoMLGoldField.class) || type.isAssignableFrom(AutoMLGoldLabel.class)) {
                return false;
            }
        }
        return true;
    }

    // unknown element types get a fresh, unregistered tree
    private <T extends Element> ElementTree<T> treeFor(Class<? extends T> type) {
        return (ElementTree<T>)
                trees.getOrDefault(genericTypeOf(type), new FastMapElementTree<>());
    }

    private static <T extends Element> Class<? extends Element> genericTypeOf(Class<? extends T> type) {
        return AutoMLElementFactory.getInstance().findGenericElementType(type);
    }

    /**
     * Self-typed so chained setters return the concrete builder subtype; the unchecked cast to B
     * relies on subclasses declaring themselves as B.
     */
    protected static abstract class Builder<B extends Builder<B>> {

        private String text;
        private String content;
        private String id;
        /**
         * Documents are synchronized unless the builder turns it off.
         */
        private boolean isSynchronizedDocument = true;
        /**
         * Descriptors are kept in call order and applied only through addDescriptors once a
         * document exists.
         */
        private List<Element.ElementDescriptor> descriptors = new ArrayList<>();

        public B text(String text) {
            this.text = text;
            return (B) this;
        }

        public B content(String content) {
            this.content = content;
            return (B) this;
        }

        public B id(String id) {
            this.id = id;
            return (B) this;
        }

        public B isSynchronizedDocument(boolean isSynchronizedDocument) {
            this.isSynchronizedDocument = isSynchronizedDocument;
            return (B) this;
        }

        public B descriptors(List<Element.ElementDescriptor> descriptors) {
            // Appends rather than replaces, so repeated calls accumulate descriptors.
            this.descriptors.addAll(descriptors);
            return (B) this;
        }

        public B descriptor(Element.ElementDescriptor descriptor) {
            this.descriptors.add(descriptor);
            return (B) this;
        }

        public abstract AutoMLDocument build();

        /**
         * Rejects null, empty or whitespace-only text, content or id with an SdkException.
         */
        protected void validate() {
            if (StringUtils.isBlank(text) || StringUtils.isBlank(content) || StringUtils.isBlank(id)) {
                throw new SdkException("Can't create document due to lack of parameters. ");
            }
        }

        /**
         * Adds each collected descriptor in order through add, so the document must be writable
         * when this runs or the first add throws.
         */
        protected void addDescriptors(AutoMLDocument document) {
            descriptors.forEach(document::add);
        }
    }
}
