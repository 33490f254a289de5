/*
 * Limits a type to the rest-execution-local Spring profile; runtime retention lets Spring read it.
 */
package com.dorsadex.vds.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Profile;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Profile("rest-execution-local")
public @interface RestExecutionLocalProfile {
}
