/*
 * Wraps a UIMA JCas as a document model. On construction it reads the id, the text and the
 * optional raw source text from the CAS, and builds a UimaElement for every annotation, kept in a
 * map keyed by annotation. Queries either scan that map or ask the CAS through JCasUtil and map
 * the found annotations back to elements, dropping gold elements unless the mode shows them.
 * Covered and covering lookups consult an optional cache first. A read/write lock guards the CAS
 * and the map, but only for synchronized documents, and a thread holding the read lock must
 * release it before taking the write lock.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.SetMultimap;
import com.dorsadex.vds.nlp.uima.model.cache.IndexData;
import com.dorsadex.vds.nlp.uima.model.cache.UimaElementCache;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.util.ViewUriUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UimaDocument implements Document {

    private static final Logger logger = LoggerFactory.getLogger(UimaDocument.class);

    /**
     * Used by the one-argument constructor, so documents are locked unless a subclass passes
     * false.
     */
    protected static final boolean SYNCHRONIZED_BY_DEFAULT = true;

    private String id;
    private String text;
    private String content;
    private DocumentMode mode = new DocumentMode();

    protected final JCas cas;
    protected UimaElementCache cache = null;
    /**
     * Keys order by begin ascending, then end descending, then CAS address, so an enclosing span
     * sorts before the spans it contains: [0,10) precedes [0,5). Two annotations are the same key
     * only when begin, end and address all match.
     */
    protected Map<Annotation, UimaElement> elements = new TreeMap<>((o1, o2) -> {
        // the Map is filled from the occasions of adding UimaElements to the UimaDocument. There we need to
        // ensure uniqueness of the entries, thus create the Equality criterion based on the Element IDs
        return ComparisonChain.start()
                .compare(o1.getBegin(), o2.getBegin())
                .compare(o2.getEnd(), o1.getEnd())
                .compare(o1.getAddress(), o2.getAddress())
                .result();
    });

    /**
     * When false, every lock method is a no-op, though the interrupt check in the acquire methods
     * still runs.
     */
    private final boolean isSynchronizedDocument;

    // guards access to the CAS and the element map when the document is synchronized
    private final ReentrantReadWriteLock casAccessLock = new ReentrantReadWriteLock();

    protected UimaDocument(JCas cas) throws AnalysisEngineProcessException {
        this(cas, SYNCHRONIZED_BY_DEFAULT);
    }
    protected UimaDocument(JCas cas, boolean isSynchronizedDocument) throws AnalysisEngineProcessException {
        // Both fields are set before loadFromCas, because its lock methods read
        // isSynchronizedDocument and it reads cas.
        this.isSynchronizedDocument = isSynchronizedDocument;
        this.cas = cas;
        // load all existing annotations to the Document model
        loadFromCas();
    }

    public JCas getCas() {
        return cas;
    }
    public DocumentMode getMode() {
        return mode;
    }
    public void setMode(DocumentMode mode) {
        this.mode = mode;
    }
    public boolean isReadOnly() {
        return this.mode.isReadOnly();
    }

    @Override
    public <T extends Element> T add(Element.ElementDescriptor descriptor) {
        // The write lock is held across creation, the writability check and the nested add, which
        // re-enters the same write lock.
        acquireCasWriteLock();
        try {
            UimaElement element = UimaElementFactory.getInstance().create(descriptor, this);
            // A null from the factory is returned before checkWritable runs, so an unsupported
            // descriptor yields null even on a read-only document. A supported one on a read-only
            // document throws after the element was created but before it enters the map.
            if (element == null)
                return null;

            checkWritable();

            element.fromDescriptor(descriptor);

            add(element);

            //noinspection unchecked
            return (T) element;

        } finally {
            releaseCasWriteLock();
        }
    }

    /**
     * Unlike the descriptor overload, this makes no writability check; loadFromCas uses it to
     * register every annotation it finds.
     */
    public UimaElement add(Annotation annotation) {
        acquireCasWriteLock();
        try {
            UimaElement element = UimaElementFactory.getInstance().create(annotation, this);

            add(element);
            return element;
        } finally {
            releaseCasWriteLock();
        }
    }

    protected void add(UimaElement element) {
        // Null elements are ignored; put replaces any element already stored under an annotation
        // with the same begin, end and address.
        if (element != null) {
            acquireCasWriteLock();
            try {
                this.elements.put(element.getAnnotation(), element);
            } finally {
                releaseCasWriteLock();
            }
        }
    }

    public UimaElement findElementByAnnotation(Annotation anno) {
        if (anno == null)
            return null;

        acquireCasReadLock();
        try {
            UimaElement element = this.elements.get(anno);
            // An element that exists but is a hidden gold element yields null, the same as an
            // unknown annotation.
            if (element != null && isVisible(element, this.getMode().isShowGoldElements()))
                return elements.get(anno);
            else
                return null;
        } finally {
            releaseCasReadLock();
        }
    }

    public void remove(Element element) {
        // A null element fails with NullPointerException, and elements that are not
        // UimaRemovableElement are left in place without error.
        Preconditions.checkNotNull(element, "Element doesn't exist in a document");

        if (element instanceof UimaRemovableElement) {
            UimaElement uimaElement = (UimaElement) element;
            // The read-only check runs before locking, so a read-only document throws without
            // touching the CAS.
            checkWritable();

            acquireCasWriteLock();
            try {
                if (uimaElement.getAnnotation() != null) {
                    uimaElement.getAnnotation().removeFromIndexes(cas);
                }
                // The two-argument remove deletes the entry only while the key still maps to an
                // element equal to this one, meaning the same class and id.
                this.elements.remove(uimaElement.getAnnotation(), element);
                // Done last, since it clears the element's document link.
                uimaElement.removeFromDocument();
            } finally {
                releaseCasWriteLock();
            }
        }
    }

    public void removeAll() {
        checkWritable();

        acquireCasWriteLock();
        try {
            // Only removable elements with an annotation are unindexed from the CAS and detached.
            // The map is then cleared regardless, so other elements leave the map while their
            // annotations stay in the CAS indexes.
            this.elements.values().stream()
                    .filter(element -> element instanceof UimaRemovableElement)
                    .forEach(element -> {
                        if (element.getAnnotation() != null) {
                            element.getAnnotation().removeFromIndexes(cas);
                            element.removeFromDocument();
                        }
                    });
            this.elements.clear();
        } finally {
            releaseCasWriteLock();
        }

    }

    public Collection<Element> findAll() {
        acquireCasReadLock();
        try {
            // The mode is read once, so the whole pass uses one setting, and the result is a new
            // list that later map changes do not touch.
            final boolean showGoldElements = this.getMode().isShowGoldElements();
            return this.elements.values().stream()
                    .filter(element -> isVisible(element, showGoldElements))
                    .map(Element.class::cast)
                    .collect(Collectors.toList());
        } finally {
            releaseCasReadLock();
        }
    }

    @Override
    public <T extends Element> Collection<T> findAll(Class<T> type) {
        acquireCasReadLock();
        try {
            final boolean showGoldElements = this.getMode().isShowGoldElements();
            return this.elements.values().stream()
                    .filter(element -> isVisible(element, showGoldElements))
                    .filter(type::isInstance)
                    .map(type::cast)
                    .collect(Collectors.toList());
        } finally {
            releaseCasReadLock();
        }
    }

    public <T extends Element> Collection<T> findAll(Class<T> type, Predicate<T> filter) {
        acquireCasReadLock();
        try {
            final boolean showGoldElements = this.getMode().isShowGoldElements();
            // Visibility and type filters run before the caller's predicate, so the predicate only
            // sees visible instances of type.
            return this.elements.values().stream()
                    .filter(element -> isVisible(element, showGoldElements))
                    .filter(type::isInstance)
                    .map(type::cast)
                    .filter(filter)
                    .collect(Collectors.toList());
        } finally {
            releaseCasReadLock();
        }
    }

    public String getId() {
        return this.id;
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public String getContent() {
        return this.content;
    }

    /**
     * Fill the Document model from the elements existing in the CAS.
     * @throws AnalysisEngineProcessException
     *          in case of an error to retrieve the annotations
     */
    private void loadFromCas() throws AnalysisEngineProcessException {
        Collection<Annotation> annotations;
        acquireCasReadLock();
        try {
            this.id = ViewUriUtil.getURI(this.cas).toString();
            this.text = this.cas.getDocumentText();

            // With a null fallback, a missing rawSourceView gives null here, and content stays
            // null.
            JCas jcas = JCasUtil.getView(cas, "rawSourceView", null);
            if (jcas != null) {
                this.content = jcas.getDocumentText();
            }

            annotations = JCasUtil.select(cas, Annotation.class);
        } finally {
            releaseCasReadLock();
        }

        // The read lock is released before the write lock is taken, because acquireCasWriteLock
        // throws while this thread holds any read hold.
        if (annotations != null) {
            acquireCasWriteLock();
            try {
                // Each annotation goes through add(Annotation), which re-enters the write lock and
                // lets the factory build the element.
                annotations.forEach(this::add);
            } finally {
                releaseCasWriteLock();
            }
        }

    }

    /**
     * Write the current State of UIMA Document back to CAS
     */
    protected void writeToCas() {
        acquireCasWriteLock();
        try {
            // Every element syncs, gold or not; UimaElement's own syncWithAnnotation does nothing,
            // so only overriding subclasses write anything back.
            this.elements.values().forEach(UimaElement::syncWithAnnotation);
        } finally {
            releaseCasWriteLock();
        }
    }

    @Override
    public <T extends Element> List<T> findCovered(Class<T> type, int begin, int end) {
        Collection<? extends Annotation> annotations;

        acquireCasReadLock();
        try {
            // Offsets select annotations of the CAS type mapped from type. toElements runs after
            // this read lock is released, takes its own, and keeps only annotations known to the
            // map and visible.
            annotations = JCasUtil.selectCovered(cas, getAnnotationType(type), begin, end);
        } finally {
            releaseCasReadLock();
        }
        return toElements(type, annotations, this);
    }

    @Override
    public <T extends Element> List<T> findCovered(Class<T> type, Element reference) {
        // A present Optional from the cache is returned directly. An empty one, or no cache, falls
        // back to querying the CAS for annotations inside reference's annotation, so reference
        // must be a UimaElement or the cast fails.
        return ((cache != null) ? cache.getCovered(type, reference) : Optional.<List<T>>empty())
                .orElseGet(() -> {
                    Collection<? extends Annotation> annotations;

                    acquireCasReadLock();
                    try {
                        annotations = JCasUtil.selectCovered(cas,
                                getAnnotationType(type),
                                ((UimaElement) reference).getAnnotation());
                    } finally {
                        releaseCasReadLock();
                    }

                    return toElements(type, annotations, this);
        });
    }

    /**
     * Delegates to the factory's mapping from element type to annotation class.
     */
    protected <T extends Element> Class<? extends Annotation> getAnnotationType(Class<T> type) {
        return UimaElementFactory.getInstance().getAnnotationType(type);
    }

    @Override
    public <T extends Element> List<T> findCovering(Class<T> type, Element reference) {
        // Uses the same cache-then-CAS fallback as findCovered, but selects annotations that cover
        // reference.
        return ((cache != null) ? cache.getCovering(type, reference) : Optional.<List<T>>empty())
                .orElseGet(() -> {
                    Collection<? extends Annotation> annotations;

                    acquireCasReadLock();
                    try {
                        annotations = JCasUtil.selectCovering(cas,
                                getAnnotationType(type),
                                ((UimaElement) reference).getAnnotation());
                    } finally {
                        releaseCasReadLock();
                    }
                    return toElements(type, annotations, this);
        });
    }

    public <T extends Element> List<T> findCovering(Class<T> type, int begin, int end) {
        Collection<? extends Annotation> annotations;

        acquireCasReadLock();
        try {
            annotations = JCasUtil.selectCovering(cas, getAnnotationType(type), begin, end);
        } finally {
            releaseCasReadLock();
        }
        return toElements(type, annotations, this);
    }

    /**
     * The document parameter supplies only the mode, and every caller passes this.
     */
    private <T extends Element> List<T> toElements(Class<T> type,
                                                  Collection<? extends Annotation> annotations,
                                                  UimaDocument document) {
        acquireCasReadLock();
        try {
            List<T> result = new ArrayList<>();
            final boolean showGoldElements = document.getMode().isShowGoldElements();
            // Annotations without an element in the map, and hidden gold elements, are skipped,
            // and the results keep the order of the incoming collection.
            annotations.stream()
                    .filter(annot -> {
                        // No need to return hidden elements
                        return this.elements.get(annot) != null
                                && isVisible(this.elements.get(annot), showGoldElements);
                    })
                    .collect(Collectors.toList())
                    .forEach(anno -> {
                        // Elements of a type other than the one requested are logged and dropped
                        // by castElement.
                        T element = castElement(type, anno, this.elements.get(anno));
                        if (element != null) {
                            result.add(element);
                        }
                    });

            return result;
        } finally {
            releaseCasReadLock();
        }
    }

    private static <T extends Element> T castElement(Class<T> type, Annotation annotation, UimaElement element) {
        // Returns null on a type mismatch, including a null element; the annotation only feeds the
        // log message.
        if (!type.isInstance(element)) {
            if (logger.isWarnEnabled()) {
                String annotationType = "";
                if (annotation != null) {
                    annotationType = annotation.getClass().toString();
                }
                logger.warn("Unexpected occasion: unable to find the element related to the annotation. " +
                        "Annotation type: {}", annotationType);
            }
            return null;
        }
        //noinspection unchecked
        return (T) element;
    }

    public <T extends Element> List<T> findNext(Class<T> type, Element anchor, int count) {
        final Collection<? extends Annotation> annotations;

        acquireCasReadLock();
        try {
            // Zero-length anchors bypass selectFollowing. Instead the visible elements of type are
            // taken in map order, and the count positions after the anchor's index are returned.
            // For example, an anchor at index 2 with count 3 keeps indices 3 to 5. An anchor
            // absent from the list has index -1, so the first count elements come back.
            if (anchor.getBegin() == anchor.getEnd()) {
                // it's a single-point annotation, so simple following is not working. This a cheat for this case
                ArrayList<T> onePointAnns = new ArrayList<>(this.findAll(type));
                // indexOf compares with equals (same class and id) and is called for each element,
                // so the cost grows with the square of the list size.
                return onePointAnns.stream()
                        .filter(s -> (onePointAnns.indexOf(s) > onePointAnns.indexOf(anchor))
                                && (onePointAnns.indexOf(s) <= onePointAnns.indexOf(anchor) + count))
                        .map(type::cast)
                        .collect(Collectors.toList());
            }

            // count bounds how many following annotations are selected. toElements may drop some
            // of them, so fewer than count can come back.
            annotations = JCasUtil.selectFollowing(
                    cas,
                    getAnnotationType(type),
                    ((UimaElement) anchor).getAnnotation(),
                    count);
        } finally {
            releaseCasReadLock();
        }
        return toElements(type, annotations, this);
    }

    @Override
    public <T extends Element> List<T> findPrevious(Class<T> type, Element anchor, int count) {
        Collection<? extends Annotation> annotations;

        acquireCasReadLock();
        try {
            // Zero-length anchors take the count positions before the anchor's index: an anchor at
            // index 5 with count 2 keeps indices 3 and 4. An anchor not in the list has index -1,
            // so nothing is returned.
            if (anchor.getBegin() == anchor.getEnd()) {
                // it's a single-point annotation, so simple preceding is not working. This a cheat for this case
                ArrayList<T> onePointAnns  = new ArrayList<>(this.findAll(type));
                return onePointAnns.stream()
                        .filter(s -> (onePointAnns.indexOf(s) < onePointAnns.indexOf(anchor))
                                && (onePointAnns.indexOf(s) >= onePointAnns.indexOf(anchor) - count))
                        .map(type::cast)
                        .collect(Collectors.toList());
            }

            annotations = JCasUtil.selectPreceding(cas,
                    getAnnotationType(type),
                    ((UimaElement) anchor).getAnnotation(),
                    count);
        } finally {
            releaseCasReadLock();
        }
        return toElements(type, annotations, this);
    }

    @Override
    public <T extends Element, S extends Element> Map<T, Collection<S>> findAllCovered(
            final Class<? extends T> coveringAnnotationType,
            final Class<? extends S> coveredAnnotationType) {

        // Needs initializeCache first; without a cache this throws rather than querying the CAS.
        if (cache == null)
            throw new UnsupportedOperationException("Find all covered operation cannot be used, because indexes isn't initialized.");

        SetMultimap<T, S> all = cache.getAllCovered(this, coveringAnnotationType, coveredAnnotationType);
        // The returned map is the multimap's asMap view.
        return all.asMap();
    }

    public <T extends Element, S extends Element> Map<T, Collection<S>> findAllCovering(
            final Class<? extends T> coveredAnnotationType,
            final Class<? extends S> coveringAnnotationType) {

        if (cache == null)
            throw new UnsupportedOperationException("Find all covering operation cannot be used, because indexes isn't initialized.");

        SetMultimap<T, S> all = cache.getAllCovering(this, coveredAnnotationType, coveringAnnotationType);
        return all.asMap();
    }

    public void initializeCache(Collection<IndexData> indexData) {
        // Replaces any existing cache without cleaning it, and runs without the CAS lock.
        cache = new UimaElementCache();
        cache.initializeCache(this, indexData);
    }

    public void cleanCache() {
        // A second call does nothing, and afterwards findAllCovered and findAllCovering throw
        // until the cache is initialized again.
        if (cache != null) {
            cache.cleanCache();
            cache = null;
        }
    }

    /**
     * Acquires the Read Lock when the document is synchronized.
     * Fails if the current thread already holds the Write Lock.
     */
    protected void acquireCasReadLock() {
        // The interrupt flag is checked before waiting and again after, because lock() does not
        // react to interruption. If the thread was interrupted while waiting, the lock just taken
        // is released before the exception propagates, so no hold leaks.
        checkThreadState();
        if (isSynchronizedDocument) {
            // Only the write hold is checked here, so nested read locks are allowed, as when
            // findNext calls findAll.
            if (casAccessLock.isWriteLockedByCurrentThread()) {
                throw new IllegalThreadStateException(
                        "The thread is trying to acquire the Read lock while it's already holding the Write lock.");
            }

            casAccessLock.readLock().lock();
            try {
                checkThreadState();
            } catch (RuntimeException rae) {
                casAccessLock.readLock().unlock();
                throw rae;
            }
        }
    }

    /**
     * Releasing the Read Lock
     */
    protected void releaseCasReadLock() {
        if (isSynchronizedDocument) {
            casAccessLock.readLock().unlock();
        }
    }

    protected void acquireCasWriteLock() {
        checkThreadState();
        if (isSynchronizedDocument) {
            // getReadHoldCount counts this thread's read holds. A ReentrantReadWriteLock cannot
            // upgrade a read hold to a write hold, so waiting here would block forever, and the
            // code throws instead.
            if (casAccessLock.getReadHoldCount() > 0) {
                throw new IllegalThreadStateException(
                        "The thread is trying to acquire the Write lock while it's already holding the Read lock.");
            }

            casAccessLock.writeLock().lock();
            try {
                checkThreadState();
            } catch (RuntimeException rae) {
                casAccessLock.writeLock().unlock();
                throw rae;
            }
        }
    }

    protected void releaseCasWriteLock() {
        // Must pair with a successful acquire; unlocking a write lock this thread does not hold
        // throws IllegalMonitorStateException.
        if (isSynchronizedDocument) {
            casAccessLock.writeLock().unlock();
        }
    }

    /**
     * Check the current thread state, to avoid further processing if it is Interrupted
     */
    protected void checkThreadState() {
        // isInterrupted does not clear the flag, so every later check on this thread keeps failing
        // too.
        if (Thread.currentThread().isInterrupted())
            throw new IllegalStateException(
                    String.format("Current thread %s is interrupted!", Thread.currentThread()));
    }

    /**
     * Fails if the document is read only
     */
    private void checkWritable() {
        if (this.getMode().isReadOnly())
            throw new UnsupportedOperationException("Unsupported operation for Read Only Document");
    }

    /**
     * Hidden only when gold is not shown and the element's class is UimaGoldField, UimaGoldLabel
     * or a subclass of either.
     */
    private static boolean isVisible(Element element, boolean isShowGold) {
        if (isShowGold || !(UimaGoldField.class.isAssignableFrom(element.getClass())
               || (UimaGoldLabel.class.isAssignableFrom(element.getClass())))) {
           return true;
        } else {
            return false;
        }
    }
}
