/*
 * A process-wide singleton that limits how many workflow branches run at once per semaphore id and
 * mirrors that state on disk so it can be reloaded. init must run first: it fixes the state folder
 * under the working directory, stores the Activiti ProcessEngine and rebuilds any saved
 * semaphores. On disk each semaphore is a folder holding a limit file plus one empty marker file
 * per process, named processId.waiting or processId.running, so the file name alone carries the
 * state. registerSemaphore queues branches as waiting, acquirePermission promotes one while a slot
 * is free, and releasePermission frees a slot and wakes the oldest waiting process by sending a
 * signal named after its id.
 */
package com.dorsadex.vds.workflow.semaphore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.activiti.engine.ProcessEngine;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SemaphoreService {
    private static final Logger logger = LoggerFactory.getLogger(SemaphoreService.class);

    /**
     * Created eagerly; semaphoresStateFolder and engine stay null until init is called.
     */
    private static final SemaphoreService service = new SemaphoreService();

    private static final String SEMAPHORE_STATE_SUBFOLDER = "process/.semaphore";

    private static final String LIMIT_FILENAME = "limit";
    private static final String STATE_WAITING = "waiting";
    private static final String STATE_RUNNING = "running";

    /**
     * Guarded by the synchronized methods below; getSemaphores hands out this same map.
     */
    private final Map<String, ProcessSemaphoreState> semaphores = new HashMap<>();

    private Path semaphoresStateFolder;
    private ProcessEngine engine;

    public static SemaphoreService getService() {
        return service;
    }

    /**
     * Not synchronized, so it is meant to run once before any other method; otherwise resolving
     * paths against a null folder throws NullPointerException.
     */
    public void init(Path workingDir, ProcessEngine engine) throws IOException {
        semaphoresStateFolder = workingDir.resolve(SEMAPHORE_STATE_SUBFOLDER);
        this.engine = engine;
        if (Files.exists(semaphoresStateFolder)) {
            readSempahoresState();
        } else {
            Files.createDirectories(semaphoresStateFolder);
        }
    }

    /**
     * Replaces any in-memory semaphore with the same id and overwrites its limit file. Marker
     * files that already exist are left as they are. Example: id "x" with 3 branches queues
     * semaphore_x_1, semaphore_x_2 and semaphore_x_3 as waiting, in that order.
     */
    public synchronized void registerSemaphore(String semaphoreId, int limit, int numBranches) throws IOException {
        ProcessSemaphoreState semaphore = new ProcessSemaphoreState(limit);
        semaphores.put(semaphoreId, semaphore);

        Path semaphoreFolder = semaphoresStateFolder.resolve(semaphoreId);
        Files.createDirectories(semaphoreFolder);
        Files.write(semaphoreFolder.resolve(LIMIT_FILENAME), String.valueOf(limit).getBytes(StandardCharsets.UTF_8));
        // Branches are numbered from 1; zero or a negative count queues nothing.
        for (int i = 1; i <= numBranches; i++) {
            String processId = buildProcessId(semaphoreId, i);
            semaphore.addWaiting(processId);
            writeProcessStatusFile(semaphoreId, processId, STATE_WAITING);
        }
    }

    /**
     * Throws IllegalArgumentException for an unregistered id. When the permission is granted, the
     * process's marker file changes from waiting to running.
     */
    public synchronized boolean acquirePermission(String semaphoreId, String processId) throws IOException {
        ProcessSemaphoreState semaphore = semaphores.get(semaphoreId);

        if (semaphore == null)
            throw new IllegalArgumentException("Semaphore with id '" + semaphoreId + "' is not registered");

        boolean acquired = semaphore.acquirePermission(processId);
        if (acquired) {
            updateProcessStateToRunning(semaphoreId, processId);
        }
        return acquired;
    }

    /**
     * Releasing first deletes the running marker and takes the next waiting id. The next process
     * is then signalled, its marker is set to running, and it is added to running here because
     * ProcessSemaphoreState.releaseAndGetNext leaves that to the caller.
     */
    public synchronized void releasePermission(String semaphoreId, String processId) throws IOException {

        Optional<String> next = releaseAngGetNext(semaphoreId, processId);
        if (next.isPresent()) {
            String nextProcessId = next.get();
            logger.info("Run next process {} ", nextProcessId);
            // The signal name is the process id itself, and signalEventReceivedAsync does not wait
            // for the woken process.
            engine.getRuntimeService().signalEventReceivedAsync(next.get());
            updateProcessStateToRunning(semaphoreId, nextProcessId);
            semaphores.get(semaphoreId).addRunning(nextProcessId);
        } else {
            logger.info("No more waiting processes in {}", semaphoreId);
        }
    }

    /**
     * Only signals the engine; no semaphore state or marker file changes.
     */
    public void sendPermissionAcquiredSignal(String processIdStr) {
        engine.getRuntimeService().signalEventReceivedAsync(processIdStr);
    }

    /**
     * Example: semaphore "x", branch 2 gives "semaphore_x_2". The same id is used as the signal
     * name and the marker file base name.
     */
    public String buildProcessId(String semaphoreId, int branchNumber) {
        return "semaphore_" +  semaphoreId + "_" + branchNumber;
    }

    public Map<String, ProcessSemaphoreState> getSemaphores() {
        return semaphores;
    }

    /**
     * Called from releasePermission while it already holds the lock, which Java's reentrant
     * monitors allow. Only the running marker is deleted; a waiting marker for the same id is
     * left.
     */
    private synchronized Optional<String> releaseAngGetNext(String semaphoreId, String processId) throws IOException {
        if (!semaphores.containsKey(semaphoreId)) {
            throw new IllegalArgumentException("Semaphore with id '" + semaphoreId + "' is not registered");
        }
        deleteProcessStatusFile(semaphoreId, processId, STATE_RUNNING);
        return semaphores.get(semaphoreId).releaseAndGetNext(processId);
    }

    /**
     * Renames the waiting marker when there is one, otherwise creates a running marker. Files.move
     * without options throws FileAlreadyExistsException if a running marker is already present.
     */
    private void updateProcessStateToRunning(String semaphoreId, String processId) throws IOException {
        Path oldStatus = getProcessStatusFile(semaphoreId, processId, STATE_WAITING);
        Path newStatus = getProcessStatusFile(semaphoreId, processId, STATE_RUNNING);
        if (Files.exists(oldStatus)) {
            Files.move(oldStatus, newStatus);
        } else {
            writeProcessStatusFile(semaphoreId, processId, STATE_RUNNING);
        }
    }

    /**
     * Every subdirectory is read as one semaphore; plain files at the top level are ignored.
     */
    private void readSempahoresState() throws IOException {
        try (Stream<Path> filesStream = Files.list(semaphoresStateFolder)) {
            List<Path> subfloders = filesStream.filter(path -> Files.isDirectory(path)).collect(Collectors.toList());
            for (Path semaphoreFolder : subfloders) {
                readSempahoreState(semaphoreFolder);
            }
        }
    }

    /**
     * Writes an empty marker only if none exists, so repeating a call does not fail.
     */
    private void writeProcessStatusFile(String semaphoreId, String processId, String status) throws IOException {
        Path processStateFile = getProcessStatusFile(semaphoreId, processId, status);
        if (!Files.exists(processStateFile))
            Files.write(processStateFile, new byte[0]);
    }

    private void deleteProcessStatusFile(String semaphoreId, String processId, String status) throws IOException {
        Path processStateFile = getProcessStatusFile(semaphoreId, processId, status);
        if (Files.exists(processStateFile))
            Files.delete(processStateFile);
    }

    /**
     * The folder name becomes the semaphore id. A folder without a limit file is skipped with a
     * warning and never registered.
     */
    private void readSempahoreState(Path semaphoreFolder) throws IOException {
        String semaphoreId = semaphoreFolder.getFileName().toString();

        Path semaphoreLimitFile = semaphoreFolder.resolve(LIMIT_FILENAME);
        if (!Files.exists(semaphoreLimitFile)) {
            logger.warn("Semaphore folder {} exists but does not contain limit file", semaphoreFolder);
            return;
        }

        // The whole file content must parse as an int, as written by registerSemaphore;
        // surrounding whitespace or a newline throws NumberFormatException.
        int limit = Integer.parseInt(new String(Files.readAllBytes(semaphoreLimitFile), StandardCharsets.UTF_8));
        ProcessSemaphoreState semaphore = new ProcessSemaphoreState(limit);

        semaphores.put(semaphoreId, semaphore);

        // Files.list gives no guaranteed order, so after a reload the waiting queue may not keep
        // its original order.
        try (Stream<Path> filesStream = Files.list(semaphoreFolder)) {
            List<Path> processesStateFiles = filesStream
                    .filter(file -> Files.isRegularFile(file) && !file.getFileName().toString().equals(LIMIT_FILENAME))
                    .collect(Collectors.toList());

            for (Path semaphoreFile : processesStateFiles) {
                readProcessState(semaphore, semaphoreFile);
            }
        }
    }

    /**
     * The extension after the last dot is the state and the rest is the id. Example:
     * "semaphore_x_2.running" adds semaphore_x_2 to running. Any other extension throws
     * IllegalStateException and aborts the whole reload.
     */
    private void readProcessState(ProcessSemaphoreState semaphore, Path semaphoreFile) {
        String fileName = semaphoreFile.getFileName().toString();
        String state = FilenameUtils.getExtension(fileName);
        String processId = FilenameUtils.getBaseName(fileName);
        switch (state) {
            case STATE_WAITING:
                semaphore.addWaiting(processId);
                break;
            case STATE_RUNNING:
                semaphore.addRunning(processId);
                break;
            default:
                throw new IllegalStateException("Unknown process state: " + state);
        }
    }

    /**
     * Marker path: state folder, then semaphore id, then processId.status.
     */
    private Path getProcessStatusFile(String semaphoreId, String processId, String status) {
        return semaphoresStateFolder.resolve(semaphoreId).resolve(processId + "." + status);
    }
}
