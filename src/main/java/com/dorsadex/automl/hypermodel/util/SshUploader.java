/*
 * Copies local files to a remote host over SFTP and changes remote permissions, using the host,
 * port, user and key settings from SshProperties. Each public call opens its own SSH connection
 * and SFTP session and closes both when it returns, so calls share no connection state.
 */
package com.dorsadex.automl.hypermodel.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshUploader {
    private static final Logger logger = LoggerFactory.getLogger(SshUploader.class);
    /**
     * Ten minutes, in milliseconds.
     */
    private static final int SSH_CONNECTION_TIMEOUT_MS = 600000;

    private SshProperties properties;


    public SshUploader(SshProperties properties) {
        this.properties = properties;
    }


    public void chmod(String path, int perms) throws IOException {
        try (SSHClient ssh = getSshClient();
             SFTPClient sftpClient = ssh.newSFTPClient()) {
            sftpClient.chmod(path, perms);
        }
    }

    public void uploadDir(String sourceDir, String destDir) throws IOException {
        try (SSHClient ssh = getSshClient();
             SFTPClient sftpClient = ssh.newSFTPClient()) {
            logger.info("Creating {}", destDir);
            sftpClient.mkdirs(destDir);
            logger.info("Uploading all files {} -> {}", sourceDir, destDir);
            // Only the direct entries of sourceDir are listed, and each goes to destDir under the
            // same name.
            for (File file : new File(sourceDir).listFiles()) {
                logger.info("Uploading {} -> {}/{}", file.getAbsolutePath(), destDir, file.getName());
                sftpClient.put(file.getAbsolutePath(), destDir + '/' + file.getName());
            }
            logger.info("Finished syncing {} -> {}", sourceDir, destDir);
        }
    }

    public void uploadFile(String source, String dest) throws IOException {
        try (SSHClient ssh = getSshClient();
             SFTPClient sftpClient = ssh.newSFTPClient()) {
            // Paths uses the local separator, so on Windows the parent comes back with
            // backslashes, which are turned into slashes for the remote side; for example, dest
            // /opt/m/a.jar gives /opt/m.
            String destDir = Paths.get(dest).getParent().toString().replace("\\", "/");
            if (sftpClient.statExistence(destDir) == null) {
                sftpClient.mkdirs(destDir);
            }
            logger.info("Uploading file {} -> {}", source, dest);
            sftpClient.put(source, dest);

        }
    }

    private SSHClient getSshClient() throws IOException {
        SSHClient ssh = new SSHClient();
        ssh.getConnection().setTimeoutMs(SSH_CONNECTION_TIMEOUT_MS);
        // Known hosts are loaded before connect so that the server's host key is checked against
        // them.
        ssh.loadKnownHosts();
        ssh.connect(properties.getHost(), properties.getPort());
        // A configured key file, with its passphrase, is used when set; otherwise sshj tries the
        // user's default keys.
        if (StringUtils.isNotBlank(properties.getSshKey())) {
            final KeyProvider kp = ssh.loadKeys(properties.getSshKey(), properties.getSshKeyPassphrase());
            ssh.authPublickey(properties.getUsername(), kp);
        } else {
            ssh.authPublickey(properties.getUsername());
        }
        return ssh;
    }

}
