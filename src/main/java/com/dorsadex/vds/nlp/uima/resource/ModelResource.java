package com.dorsadex.vds.nlp.uima.resource;

import com.google.common.base.MoreObjects;
import com.dorsadex.vds.nlp.uima.model.lifecycle.ComponentContext;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * Basic implementation of {@link Resource} interface that returns resource as {@link InputStream}.
 * <p>
 * Model resource is specified by its path relative to resources directory in the model.
 */
public class ModelResource implements Resource {
	private String path;

	private ModelResource(String path) {
		this.path = path;
	}

	/**
	 * The caller owns the returned stream and must close it. I/O failures are rethrown as
	 * SdkException naming the relative path.
	 */
	public InputStream openInputStream() {
		Path resourcePath = getPath();
		try {
			return resourcePath.toUri().toURL().openStream();
		} catch (IOException e) {
			throw new SdkException(String.format("Unable to open input stream for %s.", path), e);
		}
	}

	/**
	 * Resolved on every call against the current "resourcesPath" context parameter, so a resource
	 * can be created before that parameter is set. Throws IllegalStateException while the
	 * parameter is still missing.
	 */
	public Path getPath() {
		return ((Path) ComponentContext.getInstance().getParameter("resourcesPath")
				.orElseThrow(() -> new IllegalStateException("Resources path is not initialized.")))
				.toAbsolutePath()
				.resolve(path);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("path", path)
				.toString();
	}

	/**
	 * Creates a resource with given {@code path} relative to the resources folder.
	 *
	 * @param path resource path
	 */
	public static ModelResource from(String path) {
		return new ModelResource(path);
	}
}
