/*
 * Builds a controller from the Builder settings, plus a single daemon watchdog thread that calls
 * checkTimeout at a fixed rate. execute runs the caller's task in the current thread, with that
 * thread registered as the worker to interrupt. The watchdog runs from construction until destroy,
 * including between executions.
 */
package com.dorsadex.nlp.uima.util.timeout;

import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Runs a task over a set of components (feature extractors, annotators) in the calling thread,
 * while a watchdog thread enforces a time limit on each component call through the controller the
 * task polls its components from.
 */
public class TimeLimitComponentExecutor<T> {

    private final TimeLimitComponentController<T> controller;
    private final ScheduledExecutorService watchdog;
    private final boolean logStatistics;

    private TimeLimitComponentExecutor(Builder<T> builder) {
        // The check period doubles as the per-call time limit handed to the controller.
        this.controller = new TimeLimitComponentController<>(builder.components, builder.checkPeriod, builder.timeUnit,
                builder.numOfTimeoutsToBan, builder.interruptOnTimeout);
        this.logStatistics = builder.logStatistics;
        this.watchdog = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "time-limit-watchdog");
            // As a daemon thread, the watchdog does not keep the JVM alive when destroy is never
            // called.
            thread.setDaemon(true);
            return thread;
        });
        // The watchdog checks ten times per period, but not more often than every 10 ms: 60 s
        // gives 6000 ms, and 50 ms gives 10 ms.
        long checkRateMillis = Math.max(10L, builder.timeUnit.toMillis(builder.checkPeriod) / 10);
        watchdog.scheduleAtFixedRate(controller::checkTimeout, checkRateMillis, checkRateMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the task, which polls the components from the controller and reports each call's end.
     */
    public void execute(Consumer<TimeLimitComponentController<T>> task) {
        // Resetting first lets each execution see every non-banned component again.
        controller.startOver();
        controller.attach(Thread.currentThread());
        try {
            task.accept(controller);
        } finally {
            // Runs even when the task throws, so a pending interrupt from a timed-out call is
            // cleared before execute returns.
            controller.detach();
        }
    }

    public void onDocumentCompleted() {
        controller.getStatistics().onDocumentEnd();
    }

    public TimeLimitComponentController<T> getController() {
        return controller;
    }

    public void destroy() {
        // After this, no further timeouts are detected.
        watchdog.shutdownNow();
        if (logStatistics) {
            controller.getStatistics().logStatistics();
        }
    }

    public static class Builder<T> {
        private final Collection<? extends T> components;
        /**
         * Defaults: 60 seconds per call, a ban after 3 timeouts, no interrupts and no statistics
         * logging.
         */
        private long checkPeriod = 60;
        private TimeUnit timeUnit = TimeUnit.SECONDS;
        private int numOfTimeoutsToBan = 3;
        private boolean interruptOnTimeout;
        private boolean logStatistics;

        public Builder(Collection<? extends T> components) {
            this.components = components;
        }

        public Builder<T> checkPeriod(long checkPeriod, TimeUnit timeUnit) {
            this.checkPeriod = checkPeriod;
            this.timeUnit = timeUnit;
            return this;
        }

        public Builder<T> numOfTimeoutsToBan(int numOfTimeoutsToBan) {
            this.numOfTimeoutsToBan = numOfTimeoutsToBan;
            return this;
        }

        public Builder<T> interruptOnTimeout(boolean interruptOnTimeout) {
            this.interruptOnTimeout = interruptOnTimeout;
            return this;
        }

        public Builder<T> logStatistics(boolean logStatistics) {
            this.logStatistics = logStatistics;
            return this;
        }

        /**
         * The executor is typed as its callers hold it, e.g. a builder over a list of some
         * FeatureExtractor subtype builds a TimeLimitComponentExecutor of FeatureExtractor.
         */
        @SuppressWarnings("unchecked")
        public <R> TimeLimitComponentExecutor<R> build() {
            // R is not checked against T; a type the components do not share only fails later,
            // with a ClassCastException where a component is used.
            return (TimeLimitComponentExecutor<R>) new TimeLimitComponentExecutor<>(this);
        }
    }
}
