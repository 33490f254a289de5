/*
 * Checks that an IeModelResult with an empty group is serialized to JSON and read back with a
 * group that is empty and not null, since isEmpty would throw on null.
 */
package com.dorsadex.vds.nlp.util;

import static org.junit.Assert.assertTrue;

import com.dorsadex.vds.nlp.component.IeModelResult;

import java.util.TreeSet;

import org.junit.Test;

public class IeModelResultUtilsTest {

    @Test
    public void anEmptyGroupStaysEmptyAfterAJsonRoundTrip() {
        IeModelResult result = new IeModelResult().setGroup(new TreeSet<>());

        assertTrue(IeModelResultUtils.fromJson(IeModelResultUtils.toJson(result)).getGroup().isEmpty());
    }
}
