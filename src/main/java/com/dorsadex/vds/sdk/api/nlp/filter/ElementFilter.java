package com.dorsadex.vds.sdk.api.nlp.filter;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;

/**
 * Filters out {@link Element}s from {@link Document} based on particular condition.
 * */
@Api
@Experimental
public interface ElementFilter<S extends Element, F extends Element> {
    /**
     * Filters out elements of type {@code F} based on {@code document} and base element.
     * @param document document from which elements is filtered out.
     * @param element base element for filtering
     * @return collection of {@code F} elements filtered out based on {@code document} and  {@code element}.
     * */
    Collection<F> filter(Document document, S element);
}
