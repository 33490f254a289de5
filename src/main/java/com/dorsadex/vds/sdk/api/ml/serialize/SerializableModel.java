/*
 * Runtime-retained, type-only annotation, read reflectively from a classifier's concrete class to
 * find its settings serializer.
 */
package com.dorsadex.vds.sdk.api.ml.serialize;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model class and names the serializer of its settings.
 */
@Api
@Experimental
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SerializableModel {

    Class<? extends ModelSerializer> value();
}
