package com.dorsadex.automl.util;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.listener.RetryListenerSupport;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

public class RetryUtils {

    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private RetryUtils() {}

    /**
     * Builds a new template on each call: 3 attempts in total (the first call plus two
     * retries), with a fixed 5 second wait between them, so a call that keeps failing waits about
     * 10 seconds overall.
     */
    public static RetryTemplate getDefaultRetryTemplate() {
        final RetryTemplate defaultRetryTemplate = new RetryTemplate();
        final int maxAttempts = 3;
        final long backOffPeriodInMillis = 5_000L;
        final SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy();
        retryPolicy.setMaxAttempts(maxAttempts);
        final FixedBackOffPolicy backOffPolicy = new FixedBackOffPolicy();
        backOffPolicy.setBackOffPeriod(backOffPeriodInMillis);
        defaultRetryTemplate.setRetryPolicy(retryPolicy);
        defaultRetryTemplate.setBackOffPolicy(backOffPolicy);
        defaultRetryTemplate.registerListener(new RetryListenerSupport() {
            @Override
            public final <T, E extends Throwable> void onError(RetryContext context, RetryCallback<T, E> callback, Throwable th) {
                // Called after every failed attempt, including the last.
                log.warn("Retryable method threw exception: {}", th);
            }
        });
        return defaultRetryTemplate;
    }
}
