/*
 * Checks that JobStatusUtil.waitForStatusFileSync gives up on an interrupted thread instead of
 * waiting for a file that never appears.
 */
package com.dorsadex.vds.mesos;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

public class JobStatusUtilTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * An interrupted wait for a missing status file returns and keeps the interrupt flag.
     */
    @Test(timeout = 10000)
    public void waitForStatusFileSyncReturnsWhenInterrupted() {
        // The flag is set before the call, so the wait sees it at once. The timeout fails the test
        // if it keeps waiting.
        Thread.currentThread().interrupt();
        try {
            JobStatusUtil.waitForStatusFileSync(new File(temp.getRoot(), "status.json").toPath(), 3);
            assertTrue(Thread.currentThread().isInterrupted());
        } finally {
            // Clears the flag so it does not leak into later tests on this thread.
            Thread.interrupted();
        }
    }
}
