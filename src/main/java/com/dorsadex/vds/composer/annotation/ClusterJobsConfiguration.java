package com.dorsadex.vds.composer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to configure cluster jobs that are used by tasks.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClusterJobsConfiguration {
	/**
	 * Each entry describes one cluster job, with its name, memory, CPUs and all-in-one flag.
	 */
	ClusterJob[] jobs();
}
