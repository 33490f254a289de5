/*
 * Feeds the pipeline one CAS per file in an input directory, leaving out any file whose name also
 * appears in a cache directory. initialize lists both directories once and keeps an iterator over
 * the remaining file URIs, which hasNext and getNext then walk. getNext loads each file's UTF-8
 * text into a "rawSourceView" view and, if configured, adds experiment id views. getProgress
 * reports completed files against the filtered total.
 */
package com.dorsadex.nlp.uima.workflow.run;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.uima.UimaContext;
import org.apache.uima.cas.CASException;
import org.apache.uima.collection.CollectionException;
import org.apache.uima.collection.CollectionReaderDescription;
import org.apache.uima.fit.component.JCasCollectionReader_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.CollectionReaderFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.util.Progress;
import org.apache.uima.util.ProgressImpl;
import org.cleartk.util.ViewUriUtil;

public class ExtractionCollectionReader extends JCasCollectionReader_ImplBase {
    public static final String PARAM_DIRECTORY = "directory";
    @ConfigurationParameter(
            name = PARAM_DIRECTORY,
            description = "provides a directory containing files whose URIs should be written to the "
                    + "default sofa within the CAS"
    )
    private String directory = null;

    public static final String PARAM_CACHE_DIRECTORY = "cacheDir";
    @ConfigurationParameter(
            name = PARAM_CACHE_DIRECTORY,
            description = "provides a directory containing cached extraction results"
    )
    private String cacheDir = null;

    /**
     * Optional experiment identifiers; when left null, getNext creates no view for them.
     */
    @ConfigurationParameter(
            name = "experimentGroupId",
            mandatory = false
    )
    private String experimentGroupId;

    @ConfigurationParameter(
            name = "experimentId",
            mandatory = false
    )
    private String experimentId;

    /**
     * Set only in initialize, so hasNext and getNext assume initialize has already run. uriCount
     * is the size after cache filtering, and numUrisCompleted counts only files whose getNext
     * finished.
     */
    protected Iterator<URI> uriIter;
    protected int numUrisCompleted = 0;
    protected int uriCount = 0;

    public static CollectionReaderDescription getDescriptionFromDirectory(String directory, String cacheDir)
            throws ResourceInitializationException {
        return getDescriptionFromDirectory(directory, cacheDir, null, null);
    }

    public static CollectionReaderDescription getDescriptionFromDirectory(String directory, String cacheDir,
                                                                          String experimentGroupId, String experimentId)
            throws ResourceInitializationException {
        return CollectionReaderFactory.createReaderDescription(
                ExtractionCollectionReader.class,
                null,
                PARAM_DIRECTORY, directory,
                PARAM_CACHE_DIRECTORY, cacheDir,
                "experimentGroupId", experimentGroupId,
                "experimentId", experimentId
        );
    }

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);

        // Both listings are flat, since Files.list does not descend into subdirectories. A missing
        // or unreadable directory ends in a ResourceInitializationException.
        Path cacheDirPath = Paths.get(cacheDir);
        try (Stream<Path> fileStream = Files.list(cacheDirPath)) {
            Set<String> cachedFiles = fileStream
                    .map(p -> p.getFileName().toString())
                    .collect(Collectors.toSet());

            Path dirPath = Paths.get(this.directory);

            // skip input files that already have cached results
            try (Stream<Path> inputDirStream = Files.list(dirPath)) {
                // Matching is on the bare file name string only, so input "a.txt" is skipped only
                // when the cache holds exactly "a.txt". With 10 input files of which 3 have cached
                // names, uriCount becomes 7. The order comes from Files.list and is not sorted.
                List<URI> uriList = inputDirStream
                        .filter(p -> !cachedFiles.contains(p.getFileName().toString()))
                        .map(Path::toUri)
                        .collect(Collectors.toList());

                this.uriCount = uriList.size();
                this.uriIter = uriList.iterator();
            }
        } catch (IOException e) {
            throw new ResourceInitializationException(e);
        }
    }

    @Override
    public boolean hasNext() throws IOException, CollectionException {
        return uriIter.hasNext();
    }

    @Override
    public void getNext(JCas jCas) throws IOException, CollectionException {
        // Calling past the end throws IllegalStateException rather than NoSuchElementException.
        Preconditions.checkState(hasNext(), "getNext(jCas) was called but hasNext() returns false");

        URI nextUri = uriIter.next();
        // The URI is stored through ClearTK's ViewUriUtil before the file is read, so it is
        // already set on the CAS even if reading then fails.
        ViewUriUtil.setURI(jCas, nextUri);

        try {
            Path path = Paths.get(nextUri);
            String document = readDocumentFromFile(path);

            // Passing true creates the view when the CAS does not have it yet.
            JCas rawView = JCasUtil.getView(jCas, "rawSourceView", true);
            rawView.setDocumentText(document);

            setExperimentId(jCas);
            setExperimentGroupId(jCas);

            // Incremented last, so a file whose read or view setup throws is not counted in
            // progress.
            numUrisCompleted++;
        } catch (CASException e) {
            throw new CollectionException(e);
        }
    }

    @Override
    public Progress[] getProgress() {
        // For example, after 4 of 7 files this reports 4 completed out of 7, in the unit
        // "entities".
        Progress progress = new ProgressImpl(numUrisCompleted, uriCount, "entities");
        return new Progress[]{progress};
    }

    /**
     * The String constructor that takes a Charset replaces malformed UTF-8 byte sequences instead
     * of failing.
     */
    private String  readDocumentFromFile (Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    private void setExperimentGroupId(JCas jCas) throws CASException {
        if (experimentGroupId != null) {
            // The new view is named after the parameter and holds just the id as its document
            // text.
            JCas egView = jCas.createView("experimentGroupId");
            egView.setDocumentText(experimentGroupId);
        }
    }

    private void setExperimentId(JCas jCas) throws CASException {
        if (experimentId != null) {
            JCas enView = jCas.createView("experimentId");
            enView.setDocumentText(experimentId);
        }
    }
}
