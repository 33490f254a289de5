/*
 * Runs the mojo's publish goal against a local server, started on a free port before each test and
 * stopped after it, which stores imported bundles under the imported folder. A shared helper sets
 * private mojo fields by reflection: a server entry, the bundle, BASIC authentication, Maven
 * settings with credentials under the same id, and the offline flag. The tests cover a byte-exact
 * upload, offline mode, a missing bundle and a server that rejects the upload.
 */
package com.dorsadex.odf.dorsadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the "publish" goal against the local ControlTower stand-in.
 */
public class DorsaDexPublishingMojoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ControlTowerStandIn controlTower;
    private int port;

    @Before
    public void startControlTower() throws Exception {
        // Port 0 lets the server pick a free port; start returns the real port, which the server
        // url uses.
        controlTower = new ControlTowerStandIn(0, folder.newFolder("imported").toPath());
        port = controlTower.start();
    }

    @After
    public void stopControlTower() {
        controlTower.stop();
    }

    @Test
    public void publishPostsTheBundleToControlTower() throws Exception {
        File bundle = folder.newFile("app-1.0.zip");
        // The bytes include 0xff, CR and LF, so any text decoding or line-ending change during
        // upload would break the array comparison.
        byte[] content = {'P', 'K', 3, 4, 0, 1, 2, 3, (byte) 0xff, '\r', '\n', 42};
        Files.write(bundle.toPath(), content);

        mojo(bundle, false).execute();

        // The server stores the upload under the bundle's file name.
        assertArrayEquals(content, Files.readAllBytes(folder.getRoot().toPath().resolve("imported/app-1.0.zip")));
    }

    @Test(expected = MojoFailureException.class)
    public void offlineMavenFailsTheBuild() throws Exception {
        // Offline mode must raise MojoFailureException, not the MojoExecutionException the other
        // failures raise; the bundle here is an empty file.
        mojo(folder.newFile("app-1.0.zip"), true).execute();
    }

    @Test
    public void missingBundleFailsWithoutUpload() throws Exception {
        try {
            mojo(new File(folder.getRoot(), "absent.zip"), false).execute();
        } catch (MojoExecutionException expected) {
            // Nothing may be stored under the missing bundle's name.
            assertFalse(new File(folder.getRoot(), "imported/absent.zip").exists());
            return;
        }
        // Reached only if execute returned normally.
        throw new AssertionError("no MojoExecutionException");
    }

    @Test(expected = MojoExecutionException.class)
    public void uploadRejectedByTheServerFailsTheBuild() throws Exception {
        DorsaDexPublishingMojo mojo = mojo(folder.newFile("app-1.0.zip"), false);
        // no import endpoint under this url: the server answers 404 and stores nothing
        Map<String, String> server = new HashMap<>();
        server.put("id", "control-tower");
        // The id still matches the credentials in the settings; only the path differs from the
        // working url.
        server.put("url", "http://localhost:" + port + "/elsewhere/");
        set(mojo, "server", server);
        mojo.execute();
    }

    private DorsaDexPublishingMojo mojo(File bundle, boolean offline) throws Exception {
        Server credentials = new Server();
        // This id links the credentials to the server entry below, which carries the same id.
        credentials.setId("control-tower");
        credentials.setUsername("publisher");
        credentials.setPassword("secret");
        Settings settings = new Settings();
        settings.addServer(credentials);
        Map<String, String> server = new HashMap<>();
        server.put("id", "control-tower");
        server.put("url", "http://localhost:" + port + "/");

        DorsaDexPublishingMojo mojo = new DorsaDexPublishingMojo();
        set(mojo, "server", server);
        set(mojo, "bundle", bundle);
        set(mojo, "authentication", "BASIC");
        set(mojo, "settings", settings);
        set(mojo, "offline", offline);
        return mojo;
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones;
     * setAccessible lets private fields be written.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
