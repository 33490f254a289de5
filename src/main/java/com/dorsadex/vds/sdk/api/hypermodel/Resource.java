package com.dorsadex.vds.sdk.api.hypermodel;

import java.io.InputStream;
import java.nio.file.Path;

/**
 * Provides access to the arbitrary data.
 * <p/>
 * It can be either a classpath or filesystem based data.
 */
public interface Resource {

  /**
   * Returns an input stream that reads from this abstract resource.
   * @return an input stream that reads from this abstract resource
   */
  InputStream openInputStream();

  /**
   * Returns a path that represents the resource on the filesystem.
   * @return a path that represents the resource on the filesystem
   */
  Path getPath();
}
