/*
 * Serializes work on named keys inside the process and, in cluster runs, across processes through
 * ZooKeeper mutexes via Curator. acquireLockAndExecute first takes an in-process lock for the key,
 * and under Mesos it also takes a ZooKeeper mutex at a hashed path. acquireJobLock guards a whole
 * Marathon app with a mutex that the caller frees through the returned JobLock. Every path sits
 * under /vds/locks/ plus the EVAL_EGID environment value ("default" if unset), and the clean-up
 * methods delete those subtrees.
 */
package com.dorsadex.nlp.uima.util;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.util.zk.ZookeeperClient;
import com.dorsadex.vds.util.cluster.ClusterUtil;
import com.dorsadex.vds.util.cluster.ExecutionType;

import de.jkeylockmanager.manager.KeyLockManager;
import de.jkeylockmanager.manager.KeyLockManagers;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;

public class LockUtils {

    private static final Logger logger = LoggerFactory.getLogger(LockUtils.class);

    private static final String LOCKS_PREFIX = "/vds/locks/";
    private static final String LOCK_TYPE_RESOURCE = "res";
    private static final String LOCK_TYPE_JOB = "job";

    /**
     * Read once when the class loads and shared by every call. When it is empty, job locking is
     * skipped and shared resource locking throws IllegalStateException.
     */
    private static Optional<CuratorFramework> zkClient = ZookeeperClient.getZkClient();
    /**
     * executeLocked runs a block while holding the in-process lock for the given key.
     */
    private static final KeyLockManager lockManager = KeyLockManagers.newLock();

    private LockUtils() {
    }

    /**
     * Runs the code block under a local lock on the key; under Mesos execution it also holds
     * a ZooKeeper mutex at /vds/locks/&lt;egid&gt;/res/&lt;md5 prefix&gt;/&lt;md5 rest&gt; of the key.
     */
    public static void acquireLockAndExecute(String lockKey, Runnable codeBlock) throws Exception {
        ExecutionType executionType = ClusterUtil.getExecutionType();
        logger.debug("Acquiring lock {}", lockKey);
        try {
            lockManager.executeLocked(lockKey, () -> {
                try {
                    if (executionType == ExecutionType.MESOS) {
                        executeWithSharedLock(lockKey, codeBlock);
                    } else {
                        executeLocally(lockKey, codeBlock);
                    }
                } catch (Exception e) {
                    // The lambda cannot throw checked exceptions, so failures are wrapped here and
                    // unwrapped once the lock is left. The caller then receives the original
                    // exception.
                    throw new ExecutionInLockException(e);
                }
            });
        } catch (ExecutionInLockException e) {
            throw unwrapException(e);
        }
        // Logged only on success, because an exception leaves the method before this line.
        logger.debug("Released lock {}", lockKey);
    }

    /**
     * Returns EMPTY_LOCK, whose release does nothing, when the app id or the ZooKeeper client is
     * missing. Otherwise it waits up to one hour for the mutex at the job lock path followed
     * directly by the app id. The caller must call release on the returned lock.
     */
    public static JobLock acquireJobLock() throws Exception {
        Optional<String> marathonAppId = ClusterUtil.getMarathonAppId();
        logger.info("Acquiring job lock for job {}", marathonAppId.orElse("<unknown>"));
        if (!marathonAppId.isPresent()) {
            logger.info("No environment variable for marathon appId. Skip locking.");
            return JobLock.EMPTY_LOCK;
        }
        if (!zkClient.isPresent()) {
            logger.info("No environemt variable for zookeeper master. Skip locking.");
            return JobLock.EMPTY_LOCK;
        }
        CuratorFramework client = zkClient.get();
        String lockPath = getLockPath(LOCK_TYPE_JOB) + marathonAppId.get();
        JobLock lock;
        lock = new JobLock(client, lockPath);
        lock.acquireLock();
        return lock;
    }

    public static void cleanUpJobLockData() {
        Optional<String> marathonAppId = ClusterUtil.getMarathonAppId();
        if (!marathonAppId.isPresent()) {
            return;
        }
        // Deletes the subtree named after the app id up to its last '/'. Example: app id
        // "/grp/app1" gives "<locks root>/job/grp".
        String lockSubtree = getLockPath(LOCK_TYPE_JOB) + marathonAppId.get().substring(0, marathonAppId.get().lastIndexOf('/'));
        cleanUpLockSubtree(lockSubtree);
    }

    public static void cleanUpRootJobLockData() {
        cleanUpLockSubtree(getLocksRoot());
    }

    /**
     * Runs only when the client exists and is started. Errors are logged instead of thrown, so
     * clean-up does not fail its caller.
     */
    private static void cleanUpLockSubtree(String lockSubtree) {
        if (zkClient.isPresent() && zkClient.get().getState() == CuratorFrameworkState.STARTED) {
            try {
                logger.info("Clean up lock subtree {}", lockSubtree);
                zkClient.get().delete().deletingChildrenIfNeeded().forPath(lockSubtree);
            } catch (Exception e) {
                logger.error("Error during clean-up job lock data", e);
            }
        }
    }

    /**
     * Peels off plain RuntimeException and ExecutionInLockException wrappers until it reaches a
     * more specific exception or a cause that is not an Exception. The self-cause check stops an
     * endless loop.
     */
    private static Exception unwrapException(Exception e) {
        while ((e.getClass() == RuntimeException.class || e.getClass() == ExecutionInLockException.class)
                && e.getCause() != e && e.getCause() instanceof Exception) {
            e = (Exception) e.getCause();
        }
        return e;
    }

    private static void executeLocally(String lockKey, Runnable codeBlock) {
        logger.debug("Local execution - no shared lock is required for {}", lockKey);
        codeBlock.run();
    }

    private static void executeWithSharedLock(String lockKey, Runnable codeBlock) throws Exception {
        if (zkClient.isPresent()) {
            CuratorFramework client = zkClient.get();
            // Hashing keeps arbitrary key text out of the node path, and the first two hex digits
            // become a parent node that spreads keys over subfolders.
            String fullLockPath = getLockPath(LOCK_TYPE_RESOURCE) + "/" + getHashedPath(lockKey);
            InterProcessMutex lock = new InterProcessMutex(client, fullLockPath);
            try {
                lock.acquire();
                codeBlock.run();
            } finally {
                try {
                    lock.release();
                    // The mutex node is deleted after release. A failure in either step is only
                    // logged, so it does not replace an exception thrown by the code block.
                    client.delete().forPath(fullLockPath);
                } catch (Exception e) {
                    logger.error("Error during releasing shared lock", e);
                }
            }
        } else {
            throw new IllegalStateException("zkClient was not initialized");
        }
    }

    private static String getEgid() {
        return System.getenv().getOrDefault("EVAL_EGID", "default");
    }

    private static String getLockPath(String lockType) {
        return getLocksRoot() + "/" + lockType;
    }

    private static String getLocksRoot() {
        return LOCKS_PREFIX + getEgid();
    }

    /**
     * Example: an MD5 hex digest starting "3f" yields "3f/" followed by its remaining 30 hex
     * characters.
     */
    private static String getHashedPath(String s) {
        String path = DigestUtils.md5DigestAsHex(s.getBytes(Charsets.UTF_8));
        return path.substring(0, 2) + "/" + path.substring(2, path.length());
    }


    public static class JobLock {

        private static final Logger logger = LoggerFactory.getLogger(JobLock.class);

        /**
         * Shared placeholder with no client or path, returned whenever job locking is skipped.
         */
        private static final JobLock EMPTY_LOCK = new JobLock(null, null);

        private CuratorFramework client;
        private InterProcessMutex lock;
        private String lockPath;

        private JobLock(CuratorFramework client, String lockPath) {
            this.client = client;
            this.lockPath = lockPath;
        }

        /**
         * Does nothing for EMPTY_LOCK, for a stopped client, or on a second call, because lock is
         * cleared after a successful release. A failed release is only logged.
         */
        public void release() {
            if (client != null && client.getState() == CuratorFrameworkState.STARTED && lock != null) {
                try {
                    lock.release();
                    lock = null;
                } catch (Exception e) {
                    logger.warn("Could not release shared job lock");
                }
            }
        }

        private void acquireLock() throws Exception {
            if (client != null) {
                lock = new InterProcessMutex(client, lockPath);
                // Acquisition gives up after 1 hour.
                if (!lock.acquire(1, TimeUnit.HOURS)) {
                    throw new IllegalStateException("Cannot acquire lock '" + lockPath + "' within 1 hour.");
                }
                logger.info("Acquired job lock '{}'", lockPath);
            }
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("lockPath", lockPath)
                    .toString();
        }
    }
}
