/*
 * Moves a .txt file from a nested input path into the output folder under a suffix folder, keeping
 * its relative path. It checks that an existing file at the target is overwritten with the moved
 * content and that the source is gone afterwards.
 */
package com.dorsadex.nlp.uima.workflow.task.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class MoveFilesRecursivelyTaskTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * A file already at the target is replaced by the moved one.
     */
    @Test
    public void replacesExistingTargetFile() throws Exception {
        File input = temp.newFolder("in");
        File source = new File(input, "a/b.txt");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), Collections.singletonList("new"), StandardCharsets.UTF_8);
        File output = temp.newFolder("out");
        // in/a/b.txt is expected at out/s/a/b.txt: first the suffix folder, then the path relative
        // to the input folder.
        File target = new File(output, "s/a/b.txt");
        target.getParentFile().mkdirs();
        // The target is written beforehand with different content, so the assertion can tell a
        // replaced file from one that was kept.
        Files.write(target.toPath(), Collections.singletonList("old"), StandardCharsets.UTF_8);

        Map<String, Object> params = new HashMap<>();
        params.put(MoveFilesRecursivelyTask.INPUT_FOLDER, input.getAbsolutePath());
        params.put(MoveFilesRecursivelyTask.OUTPUT_FOLDER, output.getAbsolutePath());
        params.put(MoveFilesRecursivelyTask.OUTPUT_FOLDER_SUFFIX, "s");
        // The extension is given with its leading dot.
        params.put(MoveFilesRecursivelyTask.PARAM_EXTENSION, ".txt");
        MoveFilesRecursivelyTask task = new MoveFilesRecursivelyTask();
        task.init(params);
        task.execute();

        assertEquals(Collections.singletonList("new"), Files.readAllLines(target.toPath(), StandardCharsets.UTF_8));
        // A copy that left the source in place would fail here even if the target content were
        // right.
        assertFalse(source.exists());
    }
}
