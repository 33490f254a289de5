/*
 * Uploads a built bundle file to a remote server as a multipart HTTP POST, authenticating with
 * Basic credentials taken from the Maven settings. The server map supplies an id and a base url,
 * and the id selects the matching server entry in settings for the username and password. The goal
 * refuses to run when Maven is offline or the bundle file is absent, and both checks happen before
 * any request is sent. A non-2xx response, or any protocol or I/O error, becomes a build failure.
 */
package com.dorsadex.odf.dorsadex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;

/**
 * Mojo which deploys bundle using a multipart http query.
 */

@Mojo( name = "publish", defaultPhase = LifecyclePhase.NONE )
public class DorsaDexPublishingMojo extends AbstractMojo {

      /**
       * Relative path appended to the configured base url with no separator added.
       */
      private static final String API_V2_DORSADEX_BUNDLE_IMPORT = "api/v2/dorsadex/bundle/import";

      /**
       * Expected keys are "id" and "url"; no other key is read.
       */
      @Parameter(required = true)
      private Map<String, String> server;

      @Parameter(defaultValue = "target/${project.build.finalName}.zip", required = true)
      private File bundle;

      @Parameter(defaultValue = "BASIC", required = true)
      private String authentication;

      @Parameter( defaultValue = "${settings}", readonly = true )
      private Settings settings;

      @Parameter( defaultValue = "${project.build.directory}", readonly = true )
      private File target;

      @Parameter( defaultValue = "${settings.offline}", readonly = true )
      private boolean offline;

    public void execute() throws MojoExecutionException, MojoFailureException {

        final String serverId = server.get("id");
        // The base url must end with a slash: a base ending in "/ctx/" gives
        // "/ctx/api/v2/dorsadex/bundle/import", while "/ctx" would give
        // "/ctxapi/v2/dorsadex/bundle/import".
        final String serverUrl = server.get("url") + API_V2_DORSADEX_BUNDLE_IMPORT;
        // A server entry with this id must exist in settings, because its username and password
        // are read unconditionally below.
        final Server serverCredentials = settings.getServer(serverId);

        getLog().info("Here I'll deploy bundle to ControlTower");
        getLog().info("Server: " + serverId);
        getLog().info("URL: " + serverUrl);
        getLog().info("Login: " + serverCredentials.getUsername());
        getLog().info("File: " + bundle.getAbsolutePath());

        // Runs after the log lines, so offline mode still logs the target before failing, and it
        // raises a MojoFailureException rather than an execution exception.
        failIfOffline();

        if (!bundle.exists()) {
          throw new MojoExecutionException(bundle.getPath() + " not found.");
        }

        String auth = serverCredentials.getUsername() + ":"
            + serverCredentials.getPassword();
        // Credentials are joined as user:password, taken as ISO-8859-1 bytes and Base64 encoded,
        // as the Basic scheme expects; for example "a:b" becomes "YTpi".
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.ISO_8859_1));
        String authHeader = "Basic " + new String(encodedAuth);

        HttpClient client = HttpClientBuilder.create().build();
        HttpPost httppost = new HttpPost(serverUrl);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Authorization", authHeader);

        // Besides the file part named bundleFile, sent as octet-stream, the form carries a fixed
        // conflictResolution value of REPLACE.
        HttpEntity httpEntity = MultipartEntityBuilder.create()
            .addTextBody("conflictResolution", "REPLACE")
            .addPart("bundleFile", new FileBody(bundle, ContentType.APPLICATION_OCTET_STREAM))
            .setContentType(ContentType.MULTIPART_FORM_DATA).build();

        httppost.setEntity(httpEntity);

        // Only a 2xx HTTP status counts as success; protocol and I/O errors also fail the build, and
        // the body is logged as UTF-8 text.
        try {
          HttpResponse response = client.execute(httppost);
          // Reading the body before the status check means the text of a failure response still
          // reaches the log.
          String respString = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
          getLog().info("Response: " + respString);
          int status = response.getStatusLine().getStatusCode();
          // For example 204 passes, while 301 or 404 fail.
          if (status < 200 || status >= 300) {
            throw new MojoExecutionException("Upload file failed with HTTP status " + status);
          }
        } catch (ClientProtocolException e) {
          // Both catch blocks keep only the exception message, not the original cause.
          throw new MojoExecutionException("Upload file failed: " + e.getLocalizedMessage());
        } catch (IOException e) {
          throw new MojoExecutionException("Upload file failed: " + e.getLocalizedMessage());
        }
    }

  private void failIfOffline()
      throws MojoFailureException
  {
    // Bound from settings.offline, so it reflects the -o flag or the offline setting in
    // settings.xml.
    if ( offline )
    {
      throw new MojoFailureException( "Cannot deploy artifacts when Maven is in offline mode" );
    }
  }
}
