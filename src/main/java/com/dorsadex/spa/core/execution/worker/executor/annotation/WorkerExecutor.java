/*
 * Marks an executor class with its task type. Runtime retention lets BepWorkerLauncher read
 * taskType from beans, and the @Component meta-annotation makes each marked class a Spring bean.
 */
package com.dorsadex.spa.core.execution.worker.executor.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Marks a {@code TaskExecutor} bean as the worker's executor for the tasks of one type.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface WorkerExecutor {

    String taskType();
}
