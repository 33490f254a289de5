/*
 * Resolves a resource's URI against a base path. The base is the training-mode directory when one
 * is set, otherwise the path of the resource metadata's source URL. The result is an absolute file
 * URL.
 */
package com.dorsadex.nlp.uima.external;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.uima.resource.DataResource;

public class OutputRepository implements Repository {

	private String trainingModeDir;

	public OutputRepository(String trainingModeDir) {
		this.trainingModeDir = trainingModeDir;
	}

	@Override
	public URL getURL(DataResource resource) throws IOException {
		URL sourceUrl = resource.getMetaData().getSourceUrl();
		Path path;
		if (trainingModeDir != null) {
			path = Paths.get(trainingModeDir);
		} else {
			// With neither a training directory nor a source URL there is no base, so the result
			// is null.
			if (sourceUrl == null) {
				return null;
			}
			path = getPath(sourceUrl);
		}
		path = path.resolve(resource.getUri().toString());
		return path.toAbsolutePath().toUri().toURL();
	}

	public String getTrainingModeDir() {
		return trainingModeDir;
	}

	public void setTrainingModeDir(String trainingModeDir) {
		this.trainingModeDir = trainingModeDir;
	}

	protected Path getPath(URL url) throws IOException {
		try {
			// A URL that cannot become a URI is reported as an IOException wrapping the syntax
			// error.
			return Paths.get(url.toURI());
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

}
