/*
 * Holds one counting semaphore's limit and the ordered ids of its waiting and running processes.
 * acquirePermission admits a process while fewer than limit are running, and releaseAndGetNext
 * frees a slot and hands back the oldest waiting id. The class does no locking of its own;
 * SemaphoreService calls its mutating methods from synchronized methods.
 */
package com.dorsadex.vds.workflow.semaphore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Stores permission semaphore state
 */
class ProcessSemaphoreState {
    private int limit;

    private List<String> waiting = new ArrayList<>();
    private List<String> running = new ArrayList<>();


    public ProcessSemaphoreState(int limit) {
        this.limit = limit;
    }

    public void addWaiting(String processId){
        waiting.add(processId);
    }

    public void addRunning(String processId){
        running.add(processId);
    }

    /**
     * Both getters return the live lists, so changes made through them alter the semaphore's
     * state.
     */
    public List<String> getWaiting() {
        return waiting;
    }

    public List<String> getRunning() {
        return running;
    }

    public int getLimit() {
        return limit;
    }


    /**
     * Moves the id from waiting to running. An id that was not waiting is still added, and calling
     * twice for the same id adds it to running twice.
     */
    public boolean acquirePermission(String processId) {
        if (running.size() < limit) {
            waiting.remove(processId);
            running.add(processId);
            return true;
        }
        return false;
    }

    /**
     * The returned id leaves waiting but is not added to running, so the caller must record it as
     * running itself.
     */
    public Optional<String> releaseAndGetNext(String processId) {
        running.remove(processId);
        return waiting.isEmpty() ? Optional.empty() : Optional.of(waiting.remove(0));
    }
}
