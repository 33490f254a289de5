/*
 * Writes two performance logs and checks the aggregate for each job: lines without a jobName go to
 * "Root", the others to their jobName. The expected values show memory and CPU as the maximum over
 * the lines, and time as the gap between the first and last timestamp. For example, Root runs from
 * 1000 to 5000, giving 4000, with CPU 0.9 and memory 90.
 */
package com.dorsadex.nlp.uima.workflow.logging.performance;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JobPerformanceParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aggregatesRootAndJobLogsByJobName() throws Exception {
        Path performance = folder.newFolder("performance").toPath();
        write(performance.resolve("job-00000-20260101-100000.log"),
                "{\"cpuUsage\":0.5,\"memoryUsedAfterLatestGc\":80,\"timestamp\":1000}",
                "{\"cpuUsage\":0.9,\"memoryUsedAfterLatestGc\":90,\"timestamp\":5000}");
        write(performance.resolve("job-00042-20260101-100500.log"),
                "{\"jobName\":\"train\",\"cpuUsage\":1.5,\"memoryUsedBeforeLatestGc\":300,\"timestamp\":2000}",
                "{\"jobName\":\"train\",\"cpuUsage\":1.2,\"memoryUsedBeforeLatestGc\":350,\"timestamp\":4000}");

        // The parser is given the parent folder and finds the performance subfolder itself.
        Map<String, AggregatedJobPerformance> result =
                JobPerformanceParser.calculateAggregatedJobPerformance(folder.getRoot().toPath());

        assertEquals(new HashSet<>(Arrays.asList("Root", "train")), result.keySet());
        assertEquals("AggregatedJobPerformance{memoryUsage=90, cpuUsage=0.9, timeUsage=4000}", result.get("Root").toString());
        assertEquals("AggregatedJobPerformance{memoryUsage=350, cpuUsage=1.5, timeUsage=2000}", result.get("train").toString());
    }

    private static void write(Path file, String... lines) throws Exception {
        Files.write(file, Arrays.asList(lines), StandardCharsets.UTF_8);
    }
}
