/*
 * An annotation for types, kept at runtime so reflection can read it. Its value names a
 * ModelResultBuilder subclass, and the annotation is marked deprecated.
 */
package com.dorsadex.vds.nlp.model.description;

import com.dorsadex.nlp.uima.result.builders.ModelResultBuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Deprecated
public @interface ResultBuilder {
    Class<? extends ModelResultBuilder> value();
}
