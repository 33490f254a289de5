/*
 * Moves files to and from a remote host over SSH, using the local rsync binary when it can be
 * started and falling back to SFTP when it cannot. Each public operation opens its own SSH
 * connection through getSshClient and closes it when done, so no connection state is shared
 * between calls. Uploads run in parallel, sync copies a directory's top-level files up to an
 * optional count, and the other public methods run a single SFTP or shell operation. The nested
 * listener logs progress of large SFTP transfers.
 */
package com.dorsadex.vds.mesos;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.upload.UploadSpec;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.StreamCopier;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.xfer.TransferListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.util.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MesosUploader {

    /**
     * 10 minutes, or 600,000 ms, applied to the SSH connection of every client built here.
     */
    private static final int SSH_CONNECTION_TIMEOUT_MS = 10 * 60 * 1000;
    private static final Logger logger = LoggerFactory.getLogger(MesosUploader.class);

    private MesosProperties mesosProperties;

    public MesosUploader(MesosProperties mesosProperties) {
        this.mesosProperties = mesosProperties;
    }

    /**
     * The transport is chosen again on every call by probing for rsync, so the same list may go by
     * rsync on one call and by SFTP on another.
     */
    public void upload(List<UploadSpec> uploads) throws IOException {
        if (isRsyncAvailable()) {
            uploadViaRsync(uploads);
        } else {
            uploadViaSftp(uploads);
        }
    }

    private void uploadViaRsync(List<UploadSpec> uploads) {
        // Each pair becomes its own rsync process, and these run concurrently; a failing pair
        // throws SdkException from executeRsync, which ends the stream and leaves upload.
        uploads.parallelStream().forEach(uploadPair -> executeRsync(uploadPair.getSource(),
                uploadPair.getDestination(), "-rvh"));
    }

    private void uploadViaSftp(List<UploadSpec> uploads) throws IOException {
        try (SSHClient ssh = getSshClient()) {
            SFTPClient sftpClient = getSftpClient(ssh);

            // All parallel tasks share one SFTPClient over one connection.
            uploads.parallelStream().forEach(uploadPair -> {
                try {
                    sftpClient.getFileTransfer().setTransferListener(new FileTransferListener());

                    String source = uploadPair.getSource();
                    String destination = uploadPair.getDestination();
                    // The destination must contain '/', or lastIndexOf gives -1 and substring
                    // throws; for example "/data/in/a.txt" gives the folder "/data/in".
                    String destFolder = destination.substring(0, destination.lastIndexOf('/'));

                    logger.info("Uploading {} -> {}", source, destination);

                    // Only directory creation is serialized on the shared client; the puts that
                    // follow run concurrently.
                    synchronized (sftpClient) {
                        sftpClient.mkdirs(destFolder);
                    }
                    sftpClient.put(source, destination);
                    logger.info("Finished uploading {} -> {}", source, destination);
                } catch (Exception e) {
                    // Checked exceptions cannot leave the lambda, so they are wrapped in the
                    // unchecked SdkException, which stops the stream and propagates out of upload.
                    throw new SdkException(e);
                }
            });
        }
    }

    public void delete(String path) throws IOException {
        try (SSHClient ssh = getSshClient()) {
            SFTPClient sftpClient = getSftpClient(ssh);
            logger.info("Deleting {}", path);

            // statExistence gives null for a missing path, so deleting something absent is only
            // logged and not treated as an error.
            FileAttributes attributes = sftpClient.statExistence(path);

            if (attributes != null) {
                try (Session session = ssh.startSession()) {
                    // the path is single-quoted so the remote shell treats it literally
                    Session.Command cmd = session.exec("rm -rf '" + path.replace("'", "'\\''") + "'");
                    cmd.join();
                    // A remote error is only logged, so delete neither throws nor skips the
                    // "deleted" message that follows.
                    if (cmd.getExitErrorMessage() != null) {
                        logger.error("Error during delete '{}': {}'", path, cmd.getExitErrorMessage());
                    }
                    logger.info("{} deleted", path);
                }
            } else {
                logger.info("Path '{}' was not found", path);
            }
        }
    }

    public void sync(String source, String destination) {
        sync(source, destination, 0);
    }

    /**
     * A positive limitNumDocs caps how many files are taken from source; zero or a negative value
     * takes them all.
     */
    public void sync(String source, String destination, int limitNumDocs) {
        if (isRsyncAvailable()) {
            syncViaRsync(source, destination, limitNumDocs);
        } else {
            syncViaSftp(source, destination, limitNumDocs);
        }
    }

    public void mkdir(String dirPath) throws IOException {
        // The existence check uses its own connection, and an existing directory keeps its current
        // permissions because chmod is skipped.
        if (!isPathExists(dirPath)) {
            try (SSHClient ssh = getSshClient()) {
                SFTPClient sftpClient = getSftpClient(ssh);

                sftpClient.mkdirs(dirPath);
                // 0777 is an octal literal that gives read, write and execute to everyone.
                sftpClient.chmod(dirPath, 0777);
            }
        }
    }

    public Integer exec(String command) throws IOException {
        try (SSHClient ssh = getSshClient()) {
            try (Session session = ssh.startSession()) {
                Session.Command cmd = session.exec(command);
                cmd.join();
                if (cmd.getExitErrorMessage() != null) {
                    logger.error("Error during execution command '{}': {}", command, cmd.getExitErrorMessage());
                }

                return cmd.getExitStatus();
            }
        }
    }

    /**
     * File names are appended directly to destination, so destination is expected to end with '/';
     * "/data/docs/" gives the folder "/data/docs" and remote files such as "/data/docs/a.txt".
     */
    private void syncViaSftp(String source, String destination, int limitNumDocs) {
        try (SSHClient ssh = getSshClient()) {
            SFTPClient sftpClient = getSftpClient(ssh);
            sftpClient.getFileTransfer().setTransferListener(new FileTransferListener());

            String destFolder = destination.substring(0, destination.lastIndexOf('/'));
            sftpClient.getFileTransfer().setTransferListener(new FileTransferListener());
            // When the folder exists, each file is compared with its remote copy, and only missing
            // or changed files are sent.
            if (sftpClient.statExistence(destFolder) != null) {
                logger.info("Start sync {} -> {}", source, destination);
                int i = 0;
                // Only the top-level entries of source are visited, and source must be a
                // directory.
                for (File localFile : new File(source).listFiles()) {
                    String localFilePath = localFile.getAbsolutePath();
                    String destinationFilePath = destination + localFile.getName();

                    long localSize = localFile.length();
                    FileAttributes attributes = sftpClient.statExistence(destinationFilePath);
                    if (attributes == null) {
                        logger.info("Uploading {} -> {}", localFilePath, destinationFilePath);
                        sftpClient.put(localFilePath, destinationFilePath);
                    } else {
                        // Only size is compared, so a changed file of the same length is skipped.
                        if (localSize != attributes.getSize()) {
                            logger.info("Uploading (with replace) {} -> {}", localFilePath, destinationFilePath);
                            sftpClient.rm(destinationFilePath);
                            sftpClient.put(localFilePath, destinationFilePath);
                        } else {
                            logger.info("Skip {} processing", localFile.getName());
                        }
                    }
                    // Skipped files count too, so with limitNumDocs 2 the loop stops after two
                    // files are examined, even if neither was uploaded.
                    i++;
                    if (limitNumDocs > 0 && i >= limitNumDocs) {
                        break;
                    }
                }
            } else {
                // The folder was missing, so every file is uploaded without checking for remote
                // copies.
                logger.info("Creating {}", destination);
                sftpClient.mkdirs(destFolder);
                logger.info("Uploading all files {} -> {}", source, destination);
                int i = 0;
                for (File file : new File(source).listFiles()) {

                    logger.info("Uploading {} -> {}{}", file.getAbsolutePath(), destination, file.getName());
                    sftpClient.put(file.getAbsolutePath(), destination + file.getName());
                    i++;

                    if (limitNumDocs > 0 && i >= limitNumDocs) {
                        break;
                    }
                }
            }
            logger.info("Finished syncing {} -> {}", source, destination);
        } catch (IOException e) {
            logger.error("Error during sync files. ", e);
            throw new SdkException(e);
        }
    }

    /**
     * The remote parent folder is created over SFTP first, and rsync then copies a symlinked batch
     * of at most limitNumDocs files.
     */
    private void syncViaRsync(String source, String destination, int limitNumDocs) {
        File limitedBatch = null;
        try (SSHClient ssh = getSshClient()) {
            SFTPClient sftpClient = getSftpClient(ssh);

            String destFolder = destination.substring(0, destination.lastIndexOf('/'));
            if (sftpClient.statExistence(destFolder) == null) {
                logger.info("Creating {}", destination);
                sftpClient.mkdirs(destFolder);
            }

            limitedBatch = createLimitedBatch(source, limitNumDocs);
            // The trailing "/" makes rsync copy the batch directory's contents rather than the
            // directory itself, and -L sends the files the symlinks point to instead of the links.
            executeRsync(limitedBatch.getAbsolutePath()+ "/", destination, "-rvhL");
        } catch (IOException e) {
            logger.error("Error during sync files. ", e);
            throw new SdkException(e);
        } finally {
            // The temporary batch directory is removed whether or not rsync succeeded.
            if (limitedBatch != null) {
                FileUtils.deleteRecursive(limitedBatch);
            }
        }
    }

    private void executeRsync(String source, String destination, String rsyncOptions) {
        try {
            logger.info("Uploading {} -> {}", source, destination);

            // The arguments go straight to the process with no shell in between, and the remote
            // target takes the form user@host:destination.
            String[] cmd = {"rsync", rsyncOptions, source, buildRsyncServerUrl() + ":" + destination};
            Process process = new ProcessBuilder(cmd).start();

            // Standard output is read to the end and logged line by line before waitFor, while
            // standard error is not read.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    logger.info(line);
                }
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IOException("Exception during RSync; return code = " + exitCode);
            }
            logger.info("Finished syncing {} -> {}", source, destination);
        } catch (IOException e) {
            logger.error("Error during sync file. ", e);
            throw new SdkException(e);
        } catch (InterruptedException e) {
            logger.error("Error during sync file. ", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Creates a temporary directory next to source, in its parent, holding symlinks to the first
     * batchSize non-hidden entries; with 10 files and batchSize 3 it holds 3 links, and batchSize
     * 0 or less links all of them.
     */
    private File createLimitedBatch(String source, int batchSize) throws IOException {

        Path batchDirectory = Files.createTempDirectory(Paths.get(source).getParent(), "temp");
        int i = 0;
        for (File file : new File(source).listFiles(pathFile -> !pathFile.isHidden())) {

            Files.createSymbolicLink(batchDirectory.resolve(file.getName()), file.toPath());
            i++;

            if (batchSize > 0 && i >= batchSize) {
                break;
            }
        }
        return batchDirectory.toFile();
    }

    /**
     * The client is set up in this order: timeout, known hosts, connect, then authenticate. The
     * host must appear in known_hosts, and the caller owns and must close the returned client.
     */
    private SSHClient getSshClient() throws IOException {
        SSHClient ssh = new SSHClient();

        ssh.getConnection().setTimeoutMs(SSH_CONNECTION_TIMEOUT_MS);
        ssh.loadKnownHosts();

        ssh.connect(mesosProperties.getMesosHead(), mesosProperties.getSshPort());

        // A configured key file is loaded with its passphrase; otherwise authentication falls back
        // to the client's default keys.
        if (StringUtils.isNotBlank(mesosProperties.getSshKey())) {
            KeyProvider kp = ssh.loadKeys(mesosProperties.getSshKey(), mesosProperties.getSshKeyPassphrase());
            ssh.authPublickey(mesosProperties.getUsername(), kp);
        } else {
            ssh.authPublickey(mesosProperties.getUsername());
        }

        return ssh;
    }

    private SFTPClient getSftpClient(SSHClient ssh) throws IOException {
        SFTPClient client = ssh.newSFTPClient();
        // Each SFTP request waits at most 300,000 ms.
        client.getSFTPEngine().setTimeoutMs(5 * 60 * 1000); //5 min
        return client;
    }

    public boolean isPathExists(String path) throws IOException {
        try (SSHClient ssh = getSshClient()) {
            SFTPClient sftpClient = getSftpClient(ssh);

            FileAttributes fileAttributes = sftpClient.statExistence(path);
            return (fileAttributes != null);
        }
    }

    public void getFile(String remote, String local) throws IOException {
        try (SSHClient ssh = getSshClient()) {
            SFTPClient sftpClient = getSftpClient(ssh);
            sftpClient.get(remote, local);
        }
    }

    private String buildRsyncServerUrl() {
        return mesosProperties.getUsername() + "@" + mesosProperties.getMesosHead();
    }

    /**
     * Success only means the rsync binary could be started; the started process is neither waited
     * for nor checked.
     */
    private boolean isRsyncAvailable() {
        try {
            Runtime.getRuntime().exec("rsync");
            return true;
        } catch (IOException ignore) {
        }
        return false;
    }

    public static class FileTransferListener implements TransferListener {

        private static final int MIN_SIZE_TO_SHOW_PROGRESS = 1024 * 1024;

        /**
         * The value is kept across every file this listener reports on and is never reset.
         */
        private double lastPercent = 0;

        @Override
        public TransferListener directory(String name) {
            // Files inside a directory are reported to this same listener.
            return this;
        }

        @Override
        public StreamCopier.Listener file(String name, long size) {
            return transferred -> {
                // Files under 1 MiB never log progress.
                if (size >= MIN_SIZE_TO_SHOW_PROGRESS) {
                    double percent = 100d * transferred / size;
                    // Progress is logged at most once per percentage point; for a 10 MiB file, a
                    // log at 10% is followed by the next one only once 11% is reached.
                    if (percent - lastPercent >= 1) {
                        lastPercent = percent;
                        if (logger.isInfoEnabled()) {
                            logger.info(String.format("File %s: %d Kb / %d Kb (%.2f%%)", name, transferred / 1024, size / 1024, percent));
                        }
                    }
                }
            };
        }
    }
}
