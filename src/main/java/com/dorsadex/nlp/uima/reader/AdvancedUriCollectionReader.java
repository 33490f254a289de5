package com.dorsadex.nlp.uima.reader;

import com.google.common.base.Strings;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.uima.UimaContext;
import org.apache.uima.collection.CollectionReader;
import org.apache.uima.collection.CollectionReaderDescription;
import org.apache.uima.fit.component.JCasCollectionReader_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.CollectionReaderFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.util.Progress;
import org.apache.uima.util.ProgressImpl;
import org.cleartk.util.ViewUriUtil;

/**
 *
 * This CollectionReader initializes a CAS with a View that contains its uri
 */
public class AdvancedUriCollectionReader extends JCasCollectionReader_ImplBase {

  static public final String PARAM_MAX_NUM_OF_DOCS = "maxNumOfDocs";
  static public final String PARAM_FILES = "files";

  static public final String PARAM_GOLD_COLUMN = "goldColumn";

  @ConfigurationParameter(
      name = PARAM_FILES,
      mandatory = false,
      description = "provides a list of files whose URI should be written to the default sofa within the CAS")
  private Collection<File> files = new ArrayList<>();

  static public final String PARAM_DIRECTORY = "directory";
  @ConfigurationParameter(
      name = PARAM_DIRECTORY,
      mandatory = false,
      description = "provides a directory containing files whose URIs should be written to the defaul sofa within the CAS")
  private String directory = null;

  static public final String PARAM_URIS = "uris";
  @ConfigurationParameter(
      name = PARAM_URIS,
      mandatory = false,
      description = "This parameter provides a list of URIs that should be written to the default sofa within the CAS.  Proper URI construction is the responsibility of the caller")
  private Collection<URI> uris = new ArrayList<>();

  static public final String PARAM_FILE_FILTER_CLASS = "fileFilterClass";
  /**
   * The default names the nested filter by its binary name with '$', as Class.forName needs;
   * renaming or moving the nested classes breaks this default.
   */
  @ConfigurationParameter(
      name = PARAM_FILE_FILTER_CLASS,
      defaultValue = "com.dorsadex.nlp.uima.reader.AdvancedUriCollectionReader$RejectSystemFiles",
      mandatory = false,
      description = "The class used for filtering files when PARAM_DIRECTORY is set")
  private String fileFilterClass;
  static public final String PARAM_DIRECTORY_FILTER_CLASS = "directoryFilterClass";
  @ConfigurationParameter(
      name = PARAM_DIRECTORY_FILTER_CLASS,
      defaultValue = "com.dorsadex.nlp.uima.reader.AdvancedUriCollectionReader$RejectSystemDirectories",
      mandatory = false,
      description = "The class used for filtering sub-directories when PARAM_DIRECTORY is set.  "
                  + "To disable recursion, pass in a directory filter that rejects all directory files")
  private String directoryFilterClass;

  /**
   * Values of 0 or below mean no limit; the default -1 reads every document found.
   */
  @ConfigurationParameter(
      name = PARAM_MAX_NUM_OF_DOCS,
      mandatory = false)
  private int maxNumOfDocs = -1;

  /**
   * When set, only inputs whose JSON content has a non-empty value under this key are kept; null
   * keeps every input.
   */
  @ConfigurationParameter(
      name = PARAM_GOLD_COLUMN,
      mandatory = false)
  private String goldColumn = null;

  protected Iterator<URI> uriIter;

  protected int numUrisCompleted = 0;
  protected int uriCount = 0;

  /**
   * Its accept(File) keeps visible regular files, so hidden files are never listed.
   */
  public static class RejectSystemFiles implements IOFileFilter {
    public boolean accept(File file) {
      if (FileFilterUtils.fileFileFilter().accept(file) && HiddenFileFilter.VISIBLE.accept(file)) {
        return true;
      } else {
        return false;
      }
    }

    public boolean accept(File dir, String name) {
      File file = new File(dir, name);
      if (FileFilterUtils.directoryFileFilter().accept(file) && HiddenFileFilter.VISIBLE.accept(file) && accept(file)) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Its accept(File) keeps visible directories, so listing descends into every non-hidden
   * subdirectory.
   */
  public static class RejectSystemDirectories implements IOFileFilter {
    public boolean accept(File file) {
      if (FileFilterUtils.directoryFileFilter().accept(file) && HiddenFileFilter.VISIBLE.accept(file)) {
        return true;
      } else {
        return false;
      }
    }

    public boolean accept(File dir, String name) {
      File file = new File(dir, name);
      if (FileFilterUtils.directoryFileFilter().accept(file) && HiddenFileFilter.VISIBLE.accept(file) && accept(file)) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * This factory method returns a CollectionReaderDescription that can be used to read all files in a directory.
   *
   * @param directory the directory of files to read in
   * @return a CollectionReaderDescription that can be used to read all files in a directory.
   * @throws ResourceInitializationException
   */
  public static CollectionReaderDescription getDescriptionFromDirectory(String directory) throws ResourceInitializationException {
    // The directory is searched recursively with the default file and directory filters.
    return CollectionReaderFactory.createReaderDescription(
        AdvancedUriCollectionReader.class,
        null, // no type system required
        PARAM_DIRECTORY, directory);
  }

  public static CollectionReaderDescription getDescriptionFromDirectoryWithGoldColumn(String directory, String goldColumn) throws ResourceInitializationException {
    return CollectionReaderFactory.createReaderDescription(
        AdvancedUriCollectionReader.class,
        null, // no type system required
        PARAM_DIRECTORY, directory,
        PARAM_GOLD_COLUMN, goldColumn);
  }

  /**
   * This factory method returns a CollectionReaderDescription that can be used to read all files in a directory.
   *
   * @param directory the directory of files to read in
   * @return a CollectionReaderDescription that can be used to read all files in a directory.
   * @throws ResourceInitializationException
   */
  public static CollectionReaderDescription getDescriptionFromDirectory(String directory, int maxNumOfDocs) throws ResourceInitializationException {
    return CollectionReaderFactory.createReaderDescription(
        AdvancedUriCollectionReader.class,
        null, // no type system required
        PARAM_DIRECTORY, directory,
        PARAM_MAX_NUM_OF_DOCS, maxNumOfDocs);
  }

  /**
   * This factory method returns a CollectionReaderDescription that can be used to read all files in a directory.
   *
   * @param directory           the directory of files to read in
   * @param fileFilterClass     Class to filter files
   * @param directoryFilterClass Class to filter directories
   * @return a CollectionReaderDescription that can be used to read all files in a directory.
   * @throws ResourceInitializationException
   */
  public static CollectionReaderDescription getDescriptionFromDirectory(String directory, String fileFilterClass, String directoryFilterClass) throws ResourceInitializationException {
    return CollectionReaderFactory.createReaderDescription(
        AdvancedUriCollectionReader.class,
        null, // no type system required
        PARAM_DIRECTORY, directory,
        PARAM_FILE_FILTER_CLASS, fileFilterClass,
        PARAM_DIRECTORY_FILTER_CLASS, directoryFilterClass);
  }
  /**
   * This factory method returns a CollectionReader that can be used to read all files in a directory.
   *
   * @param directory the directory of files to read in
   * @return a CollectionReader that can be used to read all files in a directory.
   * @throws ResourceInitializationException
   */
  public static CollectionReader getCollectionReaderFromDirectory(String directory) throws ResourceInitializationException {
    return CollectionReaderFactory.createReader(getDescriptionFromDirectory(directory));
  }


  /**
   * This factory method returns a CollectionReader that can be used to read all files in a directory.
   *
   * @param directory           the directory of files to read in
   * @param fileFilterClass     Class to filter files
   * @param directoryFilterClass Class to filter directories
   * @return a CollectionReader that can be used to read all files in a directory.
   * @throws ResourceInitializationException
   */
  public static CollectionReader getCollectionReaderFromDirectory(String directory, String fileFilterClass, String directoryFilterClass) throws ResourceInitializationException {
    return CollectionReaderFactory.createReader(getDescriptionFromDirectory(directory, fileFilterClass, directoryFilterClass));
  }

  /**
   * This factor method returns a CollectionReaderDescription that creates URIs from a collection of filesnames.
   *
   * @param files file names you want to put URIs to in the default view of every cas
   * @return CollectionReaderDescription which creates URIs from a collection of filesnames.
   * @throws ResourceInitializationException
   */
  public static CollectionReaderDescription getDescriptionFromFiles(Collection<String> files) throws ResourceInitializationException {
    // File names are given as strings; uimaFIT converts them to File values for the files
    // parameter.
    return CollectionReaderFactory.createReaderDescription(
        AdvancedUriCollectionReader.class,
        null, // no type system required
        PARAM_FILES, files);
  }

  public static CollectionReaderDescription getDescriptionFromFiles(Collection<String> files, int maxDocNum) throws ResourceInitializationException {
    return CollectionReaderFactory.createReaderDescription(
        AdvancedUriCollectionReader.class,
        null, // no type system required
        PARAM_FILES, files,
        PARAM_MAX_NUM_OF_DOCS, maxDocNum);
  }

  public static CollectionReader getCollectionReaderFromFiles(Collection<String> files) throws ResourceInitializationException {
    return CollectionReaderFactory.createReader(getDescriptionFromFiles(files));
  }

  /**
   * This factory method returns a CollectionReaderDescription that will write the URIs needed to the CAS' default sofa.
   *
   * @param uris the of uris to write out, proper URI construction is the responsibility of the user
   * @return a CollectionReaderDescription that will write the URIs needed to the CAS' default sofa
   * @throws ResourceInitializationException
   */
  public static CollectionReaderDescription getDescriptionFromUris(Collection<URI> uris) throws ResourceInitializationException {
    return CollectionReaderFactory.createReaderDescription(
        AdvancedUriCollectionReader.class,
        null,
        PARAM_URIS, uris);
  }

  public static CollectionReader getCollectionReaderFromUris(Collection<URI> uris) throws ResourceInitializationException {
    return CollectionReaderFactory.createReader(getDescriptionFromUris(uris));
  }

  @Override
  public void initialize(UimaContext context) throws ResourceInitializationException {
    // At least one input source is required; the defaulted filter parameters do not count as one.
    if (directory == null && files.isEmpty() && uris.isEmpty()) {
      throw new ResourceInitializationException(new IllegalArgumentException("No directory, files or uris parameter was provided!"));
    }

    // fall back to the sibling "_all" location when the configured one does not exist
    Path fallbackDirectory;
    File directoryFile;
    // Example: a missing "/data/train" is replaced by the absolute path of "/data/_all" when that
    // exists; if neither exists, the missing path fails later in validateDirectory.
    if (directory != null
        && !(directoryFile = new File(directory)).exists()
        && (fallbackDirectory = Paths.get(directory).resolveSibling("_all")).toFile().exists()) {
      getLogger().info("No file/dir " + directory + " was fond. Switch to fallback file " + fallbackDirectory.toString());
      directory = fallbackDirectory.toAbsolutePath().toString();
    }

    // A directory parameter that names a regular file is read as a list of paths, one per line,
    // and the files and uris parameters are then ignored.
    if ((directoryFile = getDirectoryFile()) != null && directoryFile.exists() && directoryFile.isFile()) {
      initializeFromUriListFile();
    } else {
      // add the URIs from each component
      uriCount += uris.size() + files.size();
      List<URI> uriFromFiles = files.stream().map(File::toURI).collect(Collectors.toList());

      // Must run before the limit below, since it adds the directory entry count to uriCount.
      List<URI> uriFromDirectory = initializeUrisFromDirectoryFile(directoryFile);

      // A positive maxNumOfDocs replaces the counted total and caps the stream; e.g. 50 found with
      // a limit of 10 gives 10 URIs. URIs come in the order uris, files, directory entries.
      uriCount = maxNumOfDocs > 0 ? maxNumOfDocs : uriCount;
      uriIter =
          Stream
              .concat(uris.stream(), Stream.concat(uriFromFiles.stream(), uriFromDirectory.stream()))
              .limit(uriCount)
              .iterator();
    }
  }

  private void resolveFallbackDirectory() {
    File directoryFile;
    Path fallbackDirectory;
    if (directory != null
        && !(directoryFile = new File(directory)).exists()
        && (fallbackDirectory = Paths.get(directory).resolveSibling("_all")).toFile().exists()) {
      getLogger().info("No file/dir " + directory + " was fond. Switch to fallback file " + fallbackDirectory.toString());
      directory = fallbackDirectory.toAbsolutePath().toString();
    }
  }

  /**
   * Keeps a file only if its content parses to a string map with a non-empty goldColumn value; a
   * null map is rejected, and a read failure is logged and the file dropped.
   */
  private class GoldFileFilterPredicate implements Predicate<File> {
    @Override
    public boolean test(File file) {
      try {
        Map<String, String> attributes = GsonUtils.GSON.fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), GsonUtils.TYPE_MAP_STRING_STRING);
        return attributes != null && !Strings.isNullOrEmpty(attributes.get(goldColumn));
      } catch (IOException e) {
        getLogger().error(e.getMessage(), e);
      }
      return false;
    }
  }

  /**
   * Returns an empty list when no directory is set. The filter classes are loaded by name and need
   * a public no-argument constructor; load or instantiation failures become
   * ResourceInitializationException, and a class that is not an IOFileFilter fails on the cast.
   */
  protected List<URI> initializeUrisFromDirectoryFile(File directoryFile) throws ResourceInitializationException {

    List<URI> uris = new ArrayList<>();
    if (validateDirectory()) {
      try {
        IOFileFilter fileFilter = (IOFileFilter) Class.forName(this.fileFilterClass, true, getClass().getClassLoader()).newInstance();
        IOFileFilter directoryFilter = (IOFileFilter) Class.forName(this.directoryFilterClass, true, getClass().getClassLoader()).newInstance();
        if (directoryFile != null) {
          Collection<File> filesInDir = FileUtils.listFiles(directoryFile, fileFilter, directoryFilter);
          if (goldColumn != null) {
            uris = filesInDir.stream().filter(new GoldFileFilterPredicate()).map(File::toURI).collect(Collectors.toList());
          } else {
            uris = filesInDir.stream().map(File::toURI).collect(Collectors.toList());
          }
          // Adds to uriCount rather than setting it, so files counted earlier stay in the total.
          uriCount += uris.size();
        }
      } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
        throw new ResourceInitializationException(e);
      }
    }
    return uris;
  }

  protected File getDirectoryFile() {
    return directory != null ? new File(directory) : null;
  }

  /**
   * Treats the directory path as a list file, each line one file path. Example: 10 lines, 4 with a
   * gold value, maxNumOfDocs 2 gives 2 URIs; with no limit, 4. Any failure, including reading the
   * list, is wrapped in ResourceInitializationException.
   */
  protected void initializeFromUriListFile() throws ResourceInitializationException {
    try {
      List<String> fileLines = FileUtils.readLines(new File(directory), StandardCharsets.UTF_8);
      List<File> files;
      if (goldColumn != null) {
        GoldFileFilterPredicate goldFileFilterPredicate = new GoldFileFilterPredicate();
        files = fileLines.stream().map(File::new).filter(goldFileFilterPredicate).collect(Collectors.toList());
      } else {
        files = fileLines.stream().map(File::new).collect(Collectors.toList());
      }
      uriCount = files.size();
      uriCount = maxNumOfDocs > 0 ? maxNumOfDocs : uriCount;
      List<URI> uris = files.stream().limit(uriCount).map(File::toURI).collect(Collectors.toList());
      uriIter = uris.iterator();
    } catch (Exception e) {
      throw new ResourceInitializationException(e);
    }
  }

  /**
   * Returns false only when directory is unset; a set directory that is missing or is not a
   * directory throws instead.
   */
  private boolean validateDirectory() throws ResourceInitializationException {
    File directoryFile = getDirectoryFile();
    if (directory != null) {

      if (!directoryFile.exists()) {
        String message = "Directory %s does not exist";
        throw new ResourceInitializationException(
            new IOException(String.format(message, directoryFile.getPath())));
      }

      if (!directoryFile.isDirectory()) {
        String message = "Directory %s is not a directory.  "
          + "For specific files set PARAM_FILES instead of PARAM_DIRECTORY.";
        throw new ResourceInitializationException(
            new IOException(String.format(message, directoryFile.getPath()))
        );
      }
      return true;
    }
    return false;
  }

  /**
   * Valid only after initialize has set uriIter.
   */
  @Override
  public boolean hasNext() {
    return uriIter.hasNext();
  }

  /**
   * Uses uriCount as the total, so it reflects maxNumOfDocs when a positive one is set.
   */
  @Override
  public Progress[] getProgress() {
    Progress progress;
    progress = new ProgressImpl(numUrisCompleted, uriCount, "entities");

    return new Progress[]{progress};
  }

  /**
   * Only the URI is stored in the CAS through ViewUriUtil; the document content is not read here.
   */
  @Override
  public void getNext(JCas jCas) {
    if (!hasNext()) {
      throw new SdkException("getNext(jCas) was called but hasNext() returns false");
    }

    ViewUriUtil.setURI(jCas, uriIter.next());
  }
}
