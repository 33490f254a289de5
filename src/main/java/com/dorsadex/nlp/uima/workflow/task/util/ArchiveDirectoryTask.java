/*
 * Packs every regular file under an input folder into a zip archive at an output path, storing
 * each entry under its path relative to that folder. execute removes any existing archive first,
 * then zipFiles walks the tree and addToZipFile streams each file into its own entry. The Builder
 * produces the task descriptor that carries both paths. I/O failures are logged and rethrown as
 * SdkException.
 */
package com.dorsadex.nlp.uima.workflow.task.util;

import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveDirectoryTask extends BaseTask {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveDirectoryTask.class);

    public static final String INPUT_FOLDER = "inputFolder";
    public static final String OUTPUT_FILE = "outputFile";

    @Parameter(INPUT_FOLDER)
    protected String inputFolder;

    @Parameter(OUTPUT_FILE)
    protected String outputFile;

    @Override
    public void execute() {
        try {
            Path inputDirPath = Paths.get(inputFolder);
            Path outputZipPath = Paths.get(outputFile);

            // Needed because the zip stream opens the file in append mode; without the delete, the
            // new archive would be written after the bytes of an old one.
            AutoMlFileUtils.deleteFileIfExists(outputZipPath.toFile());
            zipFiles(inputDirPath, outputZipPath);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private void zipFiles(Path inputDirPath, Path outputZipPath) {
        File outputZipFile = outputZipPath.toFile();
        // try-with-resources closes the stream even on failure, and closing writes the end of the
        // archive.
        try (ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(outputZipFile, true))) {

            // visitFile is called only for files, so directories, including empty ones, get no
            // entries of their own.
            Files.walkFileTree(inputDirPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // For example, a/b/c.txt under input folder a becomes entry b/c.txt;
                    // Path.toString uses the platform's separator.
                    Path relativePath = inputDirPath.relativize(file);
                    addToZipFile(file, relativePath, zipStream);
                    return FileVisitResult.CONTINUE;
                }
            });

            logger.info("Zip file created : {}", outputZipFile.getAbsolutePath());
        } catch (IOException e) {
            // I/O errors are logged and rethrown so the task fails. A partial archive may remain.
            logger.error("Error while zipping.", e);
            throw new SdkException(e);
        }
    }

    private void addToZipFile(Path file, Path relativePath, ZipOutputStream zipStream) throws IOException {
        String inputFileName = file.toFile().getPath();
        try (FileInputStream inputStream = new FileInputStream(inputFileName)) {
            // The entry is added only after the input file has opened, so an unreadable file fails
            // before an empty entry appears; putNextEntry also closes the previous entry.
            zipStream.putNextEntry(new ZipEntry(relativePath.toString()));
            // Copies in 2048-byte chunks until read returns -1 at end of file.
            byte[] readBuffer = new byte[2048];
            int amountRead;
            while ((amountRead = inputStream.read(readBuffer)) > 0) {
                zipStream.write(readBuffer, 0, amountRead);
            }
        }
    }

    /**
     * Any path left unset is passed to the descriptor as null.
     */
    public static class Builder {
        private String inputFolder;
        private String outputFile;

        public Builder inputFolder(String inputFolder) {
            this.inputFolder = inputFolder;
            return this;
        }

        public Builder outputFile(String outputFile) {
            this.outputFile = outputFile;
            return this;
        }

        public TaskDescriptor<ArchiveDirectoryTask> build() {
            TaskDescriptor<ArchiveDirectoryTask> taskDescriptor = new TaskDescriptor<>(ArchiveDirectoryTask.class);
            taskDescriptor.parameter(INPUT_FOLDER, inputFolder);
            taskDescriptor.parameter(OUTPUT_FILE, outputFile);
            return taskDescriptor;
        }


    }

}
