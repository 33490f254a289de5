package com.dorsadex.automl.search.custom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface CustomPipeline {

    /**
     * The name of the pipeline.
     */
    String name() default "";

    /**
     * Name of the pipeline files' resource.
     */
    String resourceName();

    /**
     * Name of the entry point.
     */
    String entryPoint() default "";

    /**
     * Document metadata writers.
     */
    Class<? extends DocumentMetadataWriter>[] documentMetadata() default {};


}
