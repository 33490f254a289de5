/*
 * Each test sets the MESOS_* system properties and builds MesosProperties from a default Marathon
 * training configuration for localhost. It then checks the key and folder it hands out. The key
 * file is generated fresh into the temporary folder, so no key on the machine is involved.
 */
package com.dorsadex.vds.mesos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dorsadex.vds.sdk.run.config.MarathonTrainingConfiguration;

import java.io.File;
import java.io.FileWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import net.schmizz.sshj.SSHClient;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SSH key and work folder MesosUploader gets from a Marathon training configuration built from
 * the settings: the key loads with sshj as MesosUploader loads it, unencrypted without a
 * passphrase setting, encrypted with one; the experiment folder lies under the work folder given.
 */
public class MesosPropertiesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The properties are JVM-wide, so they are cleared after every test to keep one test's
     * settings out of the next.
     */
    @After
    public void clearSettings() {
        System.clearProperty("MESOS_SSH_KEY");
        System.clearProperty("MESOS_SSH_KEY_PASSPHRASE");
        System.clearProperty("MESOS_SSH_USER");
        System.clearProperty("MESOS_EVAL_WORK_DIR");
    }

    @Test
    public void unencryptedKeyLoadsWithoutPassphraseAndWorkDirIsUsed() throws Exception {
        System.setProperty("MESOS_SSH_KEY", writeKey(null).getPath());
        System.setProperty("MESOS_SSH_USER", "j.doe");
        System.setProperty("MESOS_EVAL_WORK_DIR", "/srv/eval");

        // MesosProperties is built only after the properties are set, because the settings are
        // read from them.
        MesosProperties properties = new MesosProperties(MarathonTrainingConfiguration.builder("localhost").build());

        // A non-null private key shows that the key file and the passphrase MesosProperties
        // returns fit together when loaded the sshj way.
        assertNotNull(new SSHClient().loadKeys(properties.getSshKey(), properties.getSshKeyPassphrase()).getPrivate());
        // The user name becomes a path segment with its dot turned into a hyphen, and the result
        // ends in a slash: work dir /srv/eval plus experiment e1.
        assertEquals("/srv/eval/j-doe/e1/", properties.getExperimentWorkDir("e1"));
    }

    @Test
    public void encryptedKeyLoadsWithPassphrase() throws Exception {
        System.setProperty("MESOS_SSH_KEY", writeKey("secret").getPath());
        System.setProperty("MESOS_SSH_KEY_PASSPHRASE", "secret");

        MesosProperties properties = new MesosProperties(MarathonTrainingConfiguration.builder("localhost").build());

        assertNotNull(new SSHClient().loadKeys(properties.getSshKey(), properties.getSshKeyPassphrase()).getPrivate());
    }

    /**
     * Writes a new RSA key pair as PEM. With a passphrase the PEM is encrypted with AES-128-CBC;
     * without one it is written in clear.
     */
    private File writeKey(String passphrase) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();
        // newFile fails if id_rsa already exists, so each test can call writeKey only once.
        File keyFile = temp.newFile("id_rsa");
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(keyFile))) {
            // A null encryptor is passed for the unencrypted case, so the same writeObject call
            // serves both tests.
            writer.writeObject(keyPair, passphrase == null ? null
                    : new JcePEMEncryptorBuilder("AES-128-CBC").build(passphrase.toCharArray()));
        }
        return keyFile;
    }
}
