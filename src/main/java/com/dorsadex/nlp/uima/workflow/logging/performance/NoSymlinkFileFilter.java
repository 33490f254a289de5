/*
 * Rejects any file or directory entry that is a symbolic link, so a commons-io walk using it does
 * not descend into linked folders; one shared instance is exposed.
 */
package com.dorsadex.nlp.uima.workflow.logging.performance;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.filefilter.IOFileFilter;

class NoSymlinkFileFilter implements IOFileFilter {
    public static final NoSymlinkFileFilter INSTANCE = new NoSymlinkFileFilter();

    @Override
    public boolean accept(File file) {
        return !Files.isSymbolicLink(file.toPath());
    }

    @Override
    public boolean accept(File dir, String name) {
        return !Files.isSymbolicLink(dir.toPath().resolve(name));
    }
}
