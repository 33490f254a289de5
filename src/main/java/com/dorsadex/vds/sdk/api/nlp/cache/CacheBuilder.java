package com.dorsadex.vds.sdk.api.nlp.cache;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

/**
 * Cache is an optimized storage of stories, typically a superset of documents (see {@link com.dorsadex.vds.sdk.api.nlp.model.Document}).
 */
@Api
@Experimental
public interface CacheBuilder {
    /**
     * Registers two stories as bidirectional.
     * Bidirectional linked elements contains each other as linked elements.
     *
     * @param elementType1 first element type to link
     * @param elementType2 second element type to link
     * @return itself
     */
    CacheBuilder bidirectional(Class<? extends Element> elementType1, Class<? extends Element> elementType2);

    /**
     * Registers two elements:
     * - the first element <i>covered</i> the second one,
     * - the second element <i>covering</i> the first one.
     *
     * <i>Covered</i> means that a covered story is located inside a coving one.
     *
     * @param covered  a covered elements type
     * @param covering a coving elements type
     * @return itself
     */
    CacheBuilder covered(Class<? extends Element> covered, Class<? extends Element> covering);

    /**
     * Registers two elements:
     * - the first element <i>covered</i> the second one,
     * - the second element <i>covering</i> the first one.
     *
     * <i>Covered</i> means that a covered story is located inside a coving one.
     *
     * @param covering a coving elements type
     * @param covered  a covered elements type
     * @return itself
     */
    CacheBuilder covering(Class<? extends Element> covering, Class<? extends Element> covered);
}
