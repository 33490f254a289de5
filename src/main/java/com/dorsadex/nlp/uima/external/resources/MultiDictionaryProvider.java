/*
 * Loads named word lists into one map as a UIMA shared resource, keyed by dictionary name. The
 * load step reads configuration parameters to choose a source. From the file system, each visible
 * regular file becomes a list of trimmed lines named after the file without its extension. From a
 * datastore, each comma-separated name is fetched over HTTPS as JSON, and its label values become
 * a set. Unreadable datastores and missing or empty directories only log a message, while a
 * failing file read aborts initialization. Callers read the result through getDictionaries after
 * load.
 */
package com.dorsadex.nlp.uima.external.resources;

import com.google.common.base.Enums;
import com.google.common.io.Files;
import com.dorsadex.nlp.uima.util.GsonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.uima.resource.DataResource;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.SharedResourceObject;
import org.apache.uima.resource.metadata.ConfigurationParameterSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiDictionaryProvider implements SharedResourceObject {
    private final static Logger logger = LoggerFactory.getLogger(MultiDictionaryProvider.class);

    // fields related to getting data from datastore
    private static final String HTTP_PARAM_DATASTORE = "datastore";
    /**
     * Query parameter sent with an empty value on every datastore request.
     */
    private static final String HTTP_PARAM_FRAGMENT = "fragment";

    // log messages
    private static final String WARNING_MESSAGE_DIRECTORY_IS_EMPTY = "Directory '%s' is empty.";
    private static final String WARNING_MESSAGE_CANNOT_READ_DATASTORE = "Cannot read DataStore with name '%s'.";
    private static final String WARNING_MESSAGE_DIRECTORY_DOES_NOT_EXISTS = "Directory '%s' does not exist.";
    private static final String HTTPS_CONSTANT = "https";
    /**
     * Splits dataStoreNames on commas and drops surrounding whitespace, so "a , b" gives "a" and
     * "b".
     */
    private static final String SPLIT_DATASTORE_NAMES_REGEX = "\\s*,\\s*";

    public static final String RESOURCE_KEY = "multiDictionaryProvider";

    private static final String CONSTANT_LABEL = "label";
    /**
     * Request path on the dictionaryLocation host that returns a datastore's entries.
     */
    private static final String DATA_STORE_PATH = "/mturk-web/public/datastore/getDataByFragment";

    public enum DictionarySource {
        DATASTORE, FILE_SYSTEM
    }

    /**
     * Maps dictionary name to entries. File dictionaries keep line order and duplicates, while
     * datastore ones are sets of labels. A later dictionary with the same name replaces the
     * earlier one.
     */
    private final Map<String, Collection<String>> dictionaries = new HashMap<>();

    public static final String PARAM_DICTIONARY_SOURCE = "dictionarySource";
    public static final String PARAM_DICTIONARY_LOCATION = "dictionaryLocation";
    public static final String PARAM_DATASTORE_NAMES = "dataStoreNames";
    public static final String PARAM_DICTIONARY_PATH = "multiDictionaryPath";

    private DictionarySource dictionarySource;
    private String dictionaryLocation;
    private String dataStoreNames;

    @Override
    public void load(DataResource dataResource) throws ResourceInitializationException {
        ConfigurationParameterSettings settings = dataResource.getMetaData().getConfigurationParameterSettings();
        this.dictionaryLocation = (String) settings.getParameterValue(PARAM_DICTIONARY_LOCATION);
        // An unrecognized source name falls back to FILE_SYSTEM. Matching is by exact constant
        // name, so a lower-case "datastore" also falls back.
        this.dictionarySource = Enums
                .getIfPresent(DictionarySource.class, (String) settings.getParameterValue(PARAM_DICTIONARY_SOURCE))
                .or(DictionarySource.FILE_SYSTEM);
        // Datastore names are read only for the DATASTORE source.
        if (DictionarySource.DATASTORE.equals(this.dictionarySource)) {
            this.dataStoreNames = (String) settings.getParameterValue(PARAM_DATASTORE_NAMES);
        }
        if (this.dictionarySource == DictionarySource.FILE_SYSTEM) {
            // In this branch dictionaryLocation is a directory path; in the datastore branch it is
            // a host name.
            File dictionariesDir = new File(this.dictionaryLocation);
            if (dictionariesDir.exists() && dictionariesDir.isDirectory()) {
                // The visible directory filter makes the listing descend into visible
                // subdirectories too, not just the top level.
                Collection<File> files = FileUtils.listFiles(dictionariesDir, FileFileFilter.FILE, HiddenFileFilter.VISIBLE);
                if (files.isEmpty()) {
                    logger.warn(formatMessage(dictionariesDir, WARNING_MESSAGE_DIRECTORY_IS_EMPTY));
                } else {
                    readDictionaryFiles(files);
                }
            } else {
                // A path that exists but is not a directory is ignored silently; a missing path
                // logs only at info level.
                if (!dictionariesDir.exists()) {
                    logger.info(formatMessage(dictionariesDir, WARNING_MESSAGE_DIRECTORY_DOES_NOT_EXISTS));
                }
            }
        } else {
            loadFromDatastores();
        }
    }

    private void loadFromDatastores() {
        // Each name is fetched with its own client and error handling, so one failed datastore
        // does not stop the rest.
        for (String dataStoreName : dataStoreNames.split(SPLIT_DATASTORE_NAMES_REGEX)) {
            URIBuilder uriBuilder = new URIBuilder();
            // The request goes over HTTPS to the host named by dictionaryLocation, with the
            // datastore name and an empty fragment as query parameters.
            uriBuilder.setScheme(HTTPS_CONSTANT).setHost(this.dictionaryLocation)
                    .setPath(DATA_STORE_PATH)
                    .setParameter(HTTP_PARAM_DATASTORE, dataStoreName)
                    .setParameter(HTTP_PARAM_FRAGMENT, "");
            try (DefaultHttpClient httpClient = new DefaultHttpClient()){
                CloseableHttpResponse response = httpClient.execute(new HttpGet(uriBuilder.build()));
                // The body is read as a JSON array of string maps, and only each map's label value
                // is kept. Collecting into a set drops duplicate labels and order, and a map
                // without a label contributes null.
                List<Map<String, String>> responseListMap = GsonUtils.GSON.fromJson(EntityUtils.toString(response.getEntity()), GsonUtils.TYPE_LIST_MAP_STRING_STRING);
                Collection<String> list = responseListMap.stream().map(obj -> obj.get(CONSTANT_LABEL)).collect(Collectors.toSet());
                dictionaries.put(dataStoreName, list);
            } catch (URISyntaxException | IOException e) {
                // URI and I/O failures only log a warning, so that datastore's name is simply
                // absent from the map.
                logger.warn(String.format(WARNING_MESSAGE_CANNOT_READ_DATASTORE, dataStoreName));
            }
        }
    }

    /**
     * Repeats the file-system branch of load, using the dictionaryLocation already stored in the
     * field.
     */
    private void loadFromFileSystem() throws ResourceInitializationException {
        File dictionariesDir = new File(dictionaryLocation);
        if (dictionariesDir.exists() && dictionariesDir.isDirectory()) {
            Collection<File> files = FileUtils.listFiles(dictionariesDir, FileFileFilter.FILE, HiddenFileFilter.VISIBLE);
            if (files.isEmpty()) {
                logger.warn(formatMessage(dictionariesDir, WARNING_MESSAGE_DIRECTORY_IS_EMPTY));
            } else {
                readDictionaryFiles(files);
            }
        } else {
            if (!dictionariesDir.exists()) {
                logger.info(formatMessage(dictionariesDir, WARNING_MESSAGE_DIRECTORY_DOES_NOT_EXISTS));
            }
        }
    }

    /**
     * Fills the file's absolute path into the message's single placeholder.
     */
    private static String formatMessage(File file, String message) {
        return String.format(message, file.getAbsolutePath());
    }

    /**
     * Names each dictionary by its file name without the extension, so "cities.txt" becomes
     * "cities". When files in different subdirectories share a base name, the last one read wins.
     */
    private void readDictionaryFiles(Collection<File> files) throws ResourceInitializationException {
        for (File file : files) {
            String name = file.getName();
            List<String> lines = readLines(file);
            dictionaries.put(FilenameUtils.removeExtension(name), lines);
        }
    }

    /**
     * Reads UTF-8 lines with surrounding whitespace trimmed, keeping order and keeping blank lines
     * as empty strings. An I/O error becomes a ResourceInitializationException, which aborts load.
     */
    private static List<String> readLines(File dictionary) throws ResourceInitializationException {
        try (BufferedReader reader = Files.newReader(dictionary, StandardCharsets.UTF_8)) {
            List<String> entries = new ArrayList<>();

            String entry = reader.readLine();
            while (entry != null) {
                entries.add(entry.trim());
                entry = reader.readLine();
            }
            return entries;
        } catch (IOException e) {
            throw new ResourceInitializationException(e);
        }
    }

    /**
     * Applies the same parameter parsing as the start of load, but from settings passed in
     * directly, and loads no data.
     */
    private void configure(ConfigurationParameterSettings aConfigParams) {
        this.dictionaryLocation = (String) aConfigParams.getParameterValue(PARAM_DICTIONARY_LOCATION);
        this.dictionarySource = Enums
                .getIfPresent(DictionarySource.class, (String) aConfigParams.getParameterValue(PARAM_DICTIONARY_SOURCE))
                .or(DictionarySource.FILE_SYSTEM);
        if (DictionarySource.DATASTORE.equals(this.dictionarySource)) {
            this.dataStoreNames = (String) aConfigParams.getParameterValue(PARAM_DATASTORE_NAMES);
        }
    }

    /**
     * Returns the internal map itself rather than a copy, so any changes a caller makes are seen
     * by every user of this provider.
     */
    public Map<String, Collection<String>> getDictionaries() {
        return dictionaries;
    }
}
