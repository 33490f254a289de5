package com.dorsadex.vds.sdk.api.nlp.fe.annotation;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotate your feature extractor with this annotation to index elements.
 * <p>
 * The annotation hints the layers in which {@link Element}s are indexed in a document.
 * It can be repeated, see {@link Indexes}.
 */
@Api
@Experimental
@Repeatable(Indexes.class)
@Retention(RetentionPolicy.RUNTIME)
public @interface Index {

    /**
     * Type of the covered elements.
     */
    Class<? extends Element> covered() default Element.class;

    /**
     * Type of the covering elements.
     */
    Class<? extends Element> covering() default Element.class;

    /**
     * Direction of the index.
     */
    IndexType type() default IndexType.BIDIRECTIONAL;
}
