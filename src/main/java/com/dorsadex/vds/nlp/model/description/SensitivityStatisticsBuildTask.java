/*
 * Type-level annotation holding one Task class as its value; it is retained at run time so
 * reflection can read it from the annotated type.
 */
package com.dorsadex.vds.nlp.model.description;

import com.dorsadex.spa.core.workflow.task.Task;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SensitivityStatisticsBuildTask {

    Class<? extends Task> value();
}
