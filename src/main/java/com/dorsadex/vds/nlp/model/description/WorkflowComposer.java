/*
 * Runtime-retained, type-level annotation naming a composer class; the value type is fully
 * qualified because its simple name clashes with this annotation's own.
 */
package com.dorsadex.vds.nlp.model.description;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WorkflowComposer {

	Class<? extends com.dorsadex.spa.core.workflow.composer.WorkflowComposer> value();
}
