/*
 * Coordinates a worker thread and a watchdog thread over one synchronized state. The worker calls
 * poll to get a component, runs it, and reports onCompleted or onError. Meanwhile the watchdog
 * periodically calls checkTimeout to measure the running call against the limit. Timeout counts
 * and bans persist across startOver, so a component banned in one run stays skipped in the next.
 */
package com.dorsadex.nlp.uima.util.timeout;

import com.dorsadex.nlp.uima.util.statistics.ComponentStatistics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the components of an executor one at a time (poll) and times each call: a call that
 * runs past the time limit counts as a timeout, and a component with numOfTimeoutsToBan timeouts
 * is banned, so poll skips it from then on. Completed calls go into the component statistics.
 */
public class TimeLimitComponentController<T> {

    private static final Logger logger = LoggerFactory.getLogger(TimeLimitComponentController.class);

    private final List<T> components;
    private final long timeLimitNanos;
    private final int numOfTimeoutsToBan;
    private final boolean interruptOnTimeout;
    private final ComponentStatistics statistics = new ComponentStatistics();

    private final Set<T> banned = new HashSet<>();
    /**
     * Timeouts are counted per component across all runs and are never reset.
     */
    private final Map<T, Integer> timedOutCounts = new HashMap<>();
    private int cursor;
    private T current;
    private long currentStart;
    private boolean currentTimedOut;
    private Thread worker;

    TimeLimitComponentController(Collection<? extends T> components, long timeLimit, TimeUnit timeUnit,
                                 int numOfTimeoutsToBan, boolean interruptOnTimeout) {
        // Copied, so later changes to the caller's collection do not alter the polling order.
        this.components = new ArrayList<>(components);
        this.timeLimitNanos = timeUnit.toNanos(timeLimit);
        this.numOfTimeoutsToBan = numOfTimeoutsToBan;
        this.interruptOnTimeout = interruptOnTimeout;
    }

    /**
     * The next component that is not banned, or empty when every component had its turn.
     */
    public synchronized Optional<T> poll() {
        while (cursor < components.size()) {
            T component = components.get(cursor++);
            if (!banned.contains(component)) {
                current = component;
                // Timing starts at poll, so the measured time also includes the task's own work
                // between poll and the component call.
                currentStart = System.nanoTime();
                currentTimedOut = false;
                return Optional.of(component);
            }
        }
        current = null;
        return Optional.empty();
    }

    /**
     * Starts handing out the components from the first one again.
     */
    public synchronized void startOver() {
        cursor = 0;
        current = null;
    }

    public void onCompleted(T component) {
        onCompleted(component, ComponentStatistics.Method.TOTAL);
    }

    public synchronized void onCompleted(T component, ComponentStatistics.Method method) {
        // Measured from the start of the last poll, whichever component is passed; toMillis
        // truncates, e.g. 1,999,999 ns counts as 1 ms.
        long execTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - currentStart);
        statistics.add(nameOf(component), method, execTime);
        endCall(component);
    }

    public synchronized void onError(T component) {
        endCall(component);
    }

    public synchronized int getTimedOutCount(T component) {
        return timedOutCounts.getOrDefault(component, 0);
    }

    public synchronized boolean isBanned(T component) {
        return banned.contains(component);
    }

    public ComponentStatistics getStatistics() {
        return statistics;
    }

    synchronized void attach(Thread worker) {
        this.worker = worker;
    }

    synchronized void detach() {
        this.worker = null;
        this.current = null;
        if (currentTimedOut) {
            // Clears a pending interrupt left by a timed-out call that was never reported through
            // onCompleted or onError.
            Thread.interrupted();
            currentTimedOut = false;
        }
    }

    /**
     * Called by the executor's watchdog: counts a timeout for the running call once it is over the
     * limit, bans the component after too many, and interrupts the worker if so configured.
     */
    synchronized void checkTimeout() {
        // currentTimedOut ensures each call counts at most one timeout, and only once the call is
        // strictly over the limit.
        if (current == null || currentTimedOut || System.nanoTime() - currentStart <= timeLimitNanos) {
            return;
        }
        currentTimedOut = true;
        int count = timedOutCounts.merge(current, 1, Integer::sum);
        logger.warn("Component {} exceeded its time limit ({} timeouts)", nameOf(current), count);
        // With a threshold of 3, the third timeout bans the component. The ban does not stop the
        // running call; it only makes later polls skip it.
        if (count >= numOfTimeoutsToBan) {
            banned.add(current);
            logger.warn("Component {} is banned after {} timeouts", nameOf(current), count);
        }
        // Without an attached worker, or with interrupts off, a timeout is only counted.
        if (interruptOnTimeout && worker != null) {
            worker.interrupt();
        }
    }

    private void endCall(T component) {
        // Compared by identity, so reporting a component other than the current one leaves current
        // set.
        if (component == current) {
            current = null;
        }
        // Thread.interrupted acts on the calling thread, which is the worker when the task reports
        // its calls from within execute.
        if (currentTimedOut) {
            // the interrupt was meant for the call that timed out, not for the next one
            Thread.interrupted();
            currentTimedOut = false;
        }
    }

    private static String nameOf(Object component) {
        // Statistics are keyed by simple class name, so instances of one class share an entry and
        // anonymous classes yield an empty name.
        return component.getClass().getSimpleName();
    }
}
