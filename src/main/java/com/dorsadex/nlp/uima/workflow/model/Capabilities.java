/*
 * Runtime-retained type annotation whose array of Capability entries can be read by reflection.
 */
package com.dorsadex.nlp.uima.workflow.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Capabilities of a hypermodel, its composer or its configuration; collected by
 * Hypermodel.buildCapabilities.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Capabilities {
    Capability[] value();
}
