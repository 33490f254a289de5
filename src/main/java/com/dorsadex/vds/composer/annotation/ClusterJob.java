package com.dorsadex.vds.composer.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation used by {@link ClusterJobsConfiguration} class
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ClusterJob {
	/**
	 * Logical name of cluster job
	 */
	String name();

	/**
	 * Memory allocated to cluster job
	 */
	int memory();

	/**
	 * CPUs allocated to cluster job
	 */
	double cpu();

	/**
	 * If true, cluster job will also run other tasks
	 */
	boolean allInOneJob() default false;
}
