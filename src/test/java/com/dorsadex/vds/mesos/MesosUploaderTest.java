package com.dorsadex.vds.mesos;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.run.config.MarathonTrainingConfiguration;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A sync to a host whose SSH port does not answer fails to its caller instead of returning as if
 * the files were there.
 */
public class MesosUploaderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void clearSettings() {
        System.clearProperty("MESOS_SSH_PORT");
    }

    @Test(expected = SdkException.class)
    public void syncFailsWhenHostDoesNotAnswer() throws Exception {
        // Nothing listens on this local port.
        System.setProperty("MESOS_SSH_PORT", "18501");
        File source = temp.newFolder("lib");
        new File(source, "app.jar").createNewFile();

        MesosUploader uploader = new MesosUploader(new MesosProperties(MarathonTrainingConfiguration.builder("127.0.0.1").build()));

        uploader.sync(source.getAbsolutePath(), "/srv/eval/j-doe/e1/lib/");
    }
}
