package com.dorsadex.vds.nlp.model.configuration.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to associate a component method with one or more groups.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Group {

    /**
     * Group names.
     */
    String[] value() default {};
}
