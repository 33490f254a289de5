/*
 * Runs a task while holding a per-key lock: one that serializes tasks on the same key inside this
 * JVM and, when the cluster execution type is REMOTE, also a ZooKeeper mutex shared across
 * processes. acquireLockAndExecute always takes the in-process key lock first. The ZooKeeper
 * branch runs inside it. The ZooKeeper lock node is built from an environment-scoped root plus an
 * MD5 hash of the key. Checked exceptions thrown inside the lock are carried out wrapped and then
 * unwrapped, so callers see the original cause.
 */
package com.dorsadex.nlp.uima.util;

import com.google.common.base.Charsets;
import com.dorsadex.nlp.uima.util.zk.ZookeeperClient;
import com.dorsadex.spa.core.workflow.execution.ExecutionType;
import com.dorsadex.vds.util.cluster.ClusterUtil;

import de.jkeylockmanager.manager.KeyLockManager;
import de.jkeylockmanager.manager.KeyLockManagers;

import java.util.Optional;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;

public class LockUtils {

    private static final Logger logger = LoggerFactory.getLogger(LockUtils.class);

    private static final String LOCKS_PREFIX = "/vds/locks/";
    private static final String LOCK_TYPE_RESOURCE = "res";
    /**
     * Resolved once at class initialization. If it is empty, every REMOTE call fails in
     * runWithZkLock.
     */
    private static Optional<CuratorFramework> zkClient = ZookeeperClient.getZkClient();

    public static void acquireLockAndExecute(String key, Runnable runnable) throws Exception {
        final ExecutionType executionType = ClusterUtil.getExecutionType();
        logger.debug("Acquiring lock {}", key);
        try {
            // The lambda cannot throw checked exceptions, so any failure is wrapped in
            // ExecutionInLockException and unwrapped after the lock is released.
            lockManager.executeLocked(key, () -> {
                try {
                    if (executionType == ExecutionType.REMOTE) {
                        runWithZkLock(key, runnable);
                    } else {
                        runLocally(key, runnable);
                    }
                } catch (Exception e) {
                    throw new ExecutionInLockException(e);
                }
            });
        } catch (ExecutionInLockException e) {
            throw unwrap(e);
        }
        logger.debug("Released lock {}", key);

    }

    // Strips generic wrapper exceptions to surface the original cause
    private static Exception unwrap(Exception e) {
        // Unwraps only exact RuntimeException or ExecutionInLockException wrappers, not their
        // subclasses, and stops at a self-cause or a non-Exception cause. For example,
        // ExecutionInLockException(RuntimeException(IOException)) yields the IOException.
        while ((e.getClass() == RuntimeException.class || e.getClass() == ExecutionInLockException.class)
                && e.getCause() != e && e.getCause() instanceof Exception) {
            e = (Exception) e.getCause();
        }
        return e;
    }

    private static void runLocally(String key, Runnable runnable) {
        logger.debug("Local execution - no shared lock is required for {}", key);
        runnable.run();
    }

    private static void runWithZkLock(String key, Runnable runnable) throws Exception {
        if (zkClient.isPresent()) {
            final CuratorFramework zkClient = LockUtils.zkClient.get();
            // The resulting path looks like /vds/locks/<EVAL_EGID or "default">/res/<2 hex
            // chars>/<30 hex chars>.
            final String lockPath = lockPath(hashedKey(key));
            final InterProcessMutex lock = new InterProcessMutex(zkClient, lockPath);
            try {
                lock.acquire();
                runnable.run();
            } finally {
                try {
                    lock.release();
                    // The lock node is removed after release. Errors from either step are only
                    // logged, so they never replace an exception thrown by the runnable.
                    zkClient.delete().forPath(lockPath);
                } catch (Exception e) {
                    logger.error("Error during releasing shared lock", e);
                }
            }
        } else {
            throw new IllegalStateException("zkClient was not initialized");
        }
    }

    private static String getEvalEgid() {
        return System.getenv().getOrDefault("EVAL_EGID", "default");
    }

    private static String lockPath(String hashedKey) {
        return locksRoot() + "/" + hashedKey;
    }

    private static String locksRoot() {
        return LOCKS_PREFIX + getEvalEgid() + "/" + LOCK_TYPE_RESOURCE;
    }

    private static String hashedKey(String key) {
        final String hashedKey = DigestUtils.md5DigestAsHex(key.getBytes(Charsets.UTF_8));
        // The 32-character MD5 hex string is split after two characters, which spreads lock nodes
        // across sub-nodes named by their first two hex characters.
        return hashedKey.substring(0, 2) + "/" + hashedKey.substring(2, hashedKey.length());
    }

    private LockUtils() {
    }

    /**
     * Static initialization completes before any method runs, so declaring this field after its
     * use in acquireLockAndExecute is harmless.
     */
    private static final KeyLockManager lockManager = KeyLockManagers.newLock();
}
