package com.dorsadex.vds.sdk.api.nlp.model;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Represents a document.
 */
@Api
@Experimental
public interface Document {

    /**
     * @return document unique id.
     */
    String getId();

    /**
     * @return the whole text of document.
     */
    String getText();

    /**
     * @return document content.
     */
    String getContent();

    /**
     * Indicates whether it is allowed to change the document.
     *
     * @return true if document is read-only.
     */
    boolean isReadOnly();

    /**
     * Adds new {@link Element} to this {@link Document}.
     *
     * @param descriptor {@link Element} descriptor
     * @param <T>        the type of an {@link Element}
     * @return new {@link Element} added to document
     */
    <T extends Element> T add(Element.ElementDescriptor descriptor);

    /**
     * Removes the target {@link Element} from this {@link Document}.
     *
     * @param target an {@link Element} to remove
     */
    void remove(Element target);

    /**
     * Removes all {@link Element}s from this {@link Document}.
     */
    void removeAll();

    /**
     * Finds all {@link Element}s of any type in this {@link Document}.
     *
     * @return a {@link Collection} of {@link Element}s
     */
    Collection<Element> findAll();

    /**
     * Finds all {@link Element}s of given type in this {@link Document}.
     *
     * @param type type of {@link Element} to search for
     * @param <T>  the type of an {@link Element}
     * @return a {@link Collection} of {@link Element}s
     */
    <T extends Element> Collection<T> findAll(Class<T> type);

    /**
     * Finds all {@link Element}s of given type completely covered by container.
     *
     * @param resultType type of {@link Element} of the result
     * @param container  {@link Element} container for result elements
     * @param <T>        the type of an {@link Element}
     * @return {@code List} of {@link Element}s covered by given container
     */
    <T extends Element> List<T> findCovered(Class<T> resultType, Element container);

    /**
     * Finds all {@link Element}s covered by given text boundaries.
     */
    <T extends Element> List<T> findCovered(Class<T> resultType, int begin, int end);

    /**
     * Finds all {@link Element}s of given type that contain given {@link Element}.
     *
     * @param resultType type of {@link Element} of the result
     * @param element    {@link Element} of interest that will be contained into result elements
     * @param <T>        the type of an {@link Element}
     * @return {@code List} of {@link Element}s that cover given element
     */
    <T extends Element> List<T> findCovering(Class<T> resultType, Element element);

    /**
     * Finds all {@link Element}s that cover given text boundaries.
     */
    <T extends Element> List<T> findCovering(Class<T> resultType, int begin, int end);

    /**
     * Finds {@link Element}s of given type that follow given element.
     *
     * @param resultType type of {@link Element} of the result
     * @param element    {@link Element} of interest
     * @param maxCount   maximum number of elements to return
     * @param <T>        the type of an {@link Element}
     * @return {@code List} of {@link Element}s that are closest from right to the given element
     */
    <T extends Element> List<T> findNext(Class<T> resultType, Element element, int maxCount);

    /**
     * Finds {@link Element}s of given type that precede given element.
     *
     * @param resultType type of {@link Element} of the result
     * @param element    {@link Element} of interest
     * @param maxCount   maximum number of elements to return
     * @param <T>        the type of an {@link Element}
     * @return {@code List} of {@link Element}s that are closest from left to given element
     */
    <T extends Element> List<T> findPrevious(Class<T> resultType, Element element, int maxCount);

    /**
     * Finds all {@link Element}s of one given type together with the {@link Element}s of another given type
     * that they cover.
     *
     * @param elementsType type of {@link Element Element}s used as keys
     * @param resultType   type of {@link Element} of the result
     * @return the {@link Map Map} where key is an entry of type {@code elementsType}, and the value is a collection of
     * {@link Element}s of type {@code resultType} covered by corresponding key.
     */
    <T extends Element, S extends Element> Map<T, Collection<S>> findAllCovered(Class<? extends T> elementsType, Class<? extends S> resultType);

    /**
     * Finds all {@link Element}s of one given type together with the {@link Element}s of another given type
     * that cover them.
     *
     * @param elementsType type of {@link Element Element}s used as keys
     * @param resultType   type of {@link Element} of the result
     * @return the {@link Map Map} where key is an entry of type {@code elementsType}, and the value is a collection of
     * {@link Element}s of type {@code resultType} covering corresponding key.
     */
    <T extends Element, S extends Element> Map<T, Collection<S>> findAllCovering(Class<? extends T> elementsType, Class<? extends S> resultType);
}
