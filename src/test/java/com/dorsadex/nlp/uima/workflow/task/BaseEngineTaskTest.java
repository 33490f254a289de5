/*
 * Checks that waiting for a subprocess ends with an SdkException when the thread is already
 * interrupted, instead of polling until the process reports itself inactive.
 */
package com.dorsadex.nlp.uima.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorsadex.vds.sdk.api.exception.SdkException;

import org.junit.Test;

public class BaseEngineTaskTest {

    @Test
    public void interruptEndsTheWait() {
        int[] polls = {0};
        BaseEngineTask task = new BaseEngineTask() {
            @Override
            protected boolean checkIsActiveProcess(String processId) {
                // This would report the process as active for the first four polls, but the
                // assertion below expects the interrupted wait to stop after one.
                return ++polls[0] < 5;
            }

            @Override
            public void execute() {
            }
        };
        Thread.currentThread().interrupt();
        try {
            task.waitSubprocessComplete("1");
            fail("an interrupted wait must not end as if the subprocess completed");
        } catch (SdkException expected) {
            assertEquals(1, polls[0]);
        } finally {
            // Thread.interrupted clears the flag in every outcome, so the interrupt does not leak
            // into later code on this thread.
            Thread.interrupted();
        }
    }
}
