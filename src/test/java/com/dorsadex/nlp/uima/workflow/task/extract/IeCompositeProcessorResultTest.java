/*
 * Checks that parsing a processor result from JSON keeps the version nested under metaInfo and
 * model reachable through its getters.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IeCompositeProcessorResultTest {

    @Test
    public void fromJsonKeepsTheModelCoreVersion() {
        // The JSON matches the annotator result test, so both result types are held to the same
        // nested layout.
        String json = "{\"finalScore\":0.0,\"sumScore\":0.0,\"tagsCounter\":0.0,\"tags\":[],\"group\":\"\","
                + "\"metaInfo\":{\"model\":{\"coreVersion\":\"2.1\"}}}";

        assertEquals("2.1", IeCompositeProcessorResult.fromJson(json).getMetaInfo().getModel().getCoreVersion());
    }
}
