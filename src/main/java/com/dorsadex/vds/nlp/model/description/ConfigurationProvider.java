/*
 * Type-level annotation, marked deprecated, whose single value names an IConfigurationsProvider
 * implementation class; runtime retention keeps it readable through reflection.
 */
package com.dorsadex.vds.nlp.model.description;

import com.dorsadex.nlp.uima.workflow.model.IConfigurationsProvider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Deprecated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigurationProvider {

    Class<? extends IConfigurationsProvider> value();
}
