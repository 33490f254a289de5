/*
 * Static helpers used around the bridge. They read and write JSON and YAML files through one
 * shared Gson or a fresh Yaml, copy a classpath resource to disk, and get, set or remove values in
 * nested string-keyed maps by key path. They also parse LIBSVM-style sparse lines into dense
 * Records and zip or unzip flat directories. The Python heap size is read once from a system
 * property when the class loads. I/O failures in the file helpers are rethrown as SdkException.
 */
package com.dorsadex.automl.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorsadex.nlp.uima.python.vowpal.VowpalUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class CommonUtils {

    private static final Logger logger = LoggerFactory.getLogger(CommonUtils.class);
    /**
     * serializeNulls keeps null fields in the output, and complex map key serialization writes
     * maps with non-string keys as arrays of key/value pairs.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().enableComplexMapKeySerialization().create();

    /**
     * Stays null when the property is absent or not a number.
     */
    private static Double pythonHeapMB;
    public static final String PARAM_PYTHON_HEAP_MB = "python.heap";

    static {
        final String pythonHeap;
        if ((pythonHeap = System.getProperties().getProperty(PARAM_PYTHON_HEAP_MB)) != null) {
            try {
                pythonHeapMB = Double.parseDouble(pythonHeap);
            } catch (NumberFormatException e) {
                logger.warn("Failed to parse python.heap parameter: {}", pythonHeap);
            }
        }
    }

    private CommonUtils() {
    }

    /**
     * Builds a generic type for Gson. For example, getType(List.class, String.class) stands for
     * List<String>. The owner type is null, as for a top-level class.
     */
    public static Type getType(final Class<?> rawClass, final Class<?>... parameters) {
        return new ParameterizedType() {
            public Type[] getActualTypeArguments() {
                return Lists.newArrayList(parameters).toArray(new Type[0]);
            }

            public Type getRawType() {
                return rawClass;
            }

            public Type getOwnerType() {
                return null;
            }
        };
    }

    public static Double getPythonHeapMB() {
        return pythonHeapMB;
    }

    public static Path expandTilde(final String path) {
        // Only a "~" at the very start is replaced, so "~/data" becomes the home directory plus
        // "/data". Backslashes in the home path are turned into slashes because replaceFirst
        // treats a backslash in the replacement text as an escape.
        return Paths.get(path.replaceFirst("^~", System.getProperty("user.home").replace("\\", "/"))).toAbsolutePath();
    }

    public static <T> T loadFromJsonFile(Path path, Class<T> tClass) {
        // The reader uses the platform default charset, as does the writer in the save methods.
        try (final Reader reader = new InputStreamReader(new FileInputStream(path.toString()))) {
            return GSON.fromJson(reader, tClass);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    public static void saveToJsonFile(Object object, Path path) {
        try (final Writer fw = new OutputStreamWriter(new FileOutputStream(path.toString()))) {
            GSON.toJson(object, fw);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    public static <T> T loadFromYamlFile(Path path, Class<T> tClass) {
        try (final Reader reader = new InputStreamReader(new FileInputStream(path.toString()))) {
            return new Yaml().loadAs(reader, tClass);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    public static void saveToYamlFile(Object object, Path path) {
        try (final Writer fw = new OutputStreamWriter(new FileOutputStream(path.toString()))) {
            new Yaml().dump(object, fw);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    public static Path unpackResource(Path destination, String resourcePath, Class baseClass) {
        try {
            // The copy is named after the last segment of the resource path. The path is resolved
            // relative to baseClass's package unless it starts with "/".
            Path destinationPath = destination.resolve(Paths.get(resourcePath).getFileName());

            try (InputStream resourceAsStream = baseClass.getResourceAsStream(resourcePath);
                 OutputStream output = Files.newOutputStream(destinationPath)) {
                if (resourceAsStream == null) {
                    throw new IllegalStateException(
                            String.format("Resource was not found: class: %s, res: %s", baseClass.getName(), resourcePath));
                }

                IOUtils.copy(resourceAsStream, output);
            }
            return destinationPath;
        } catch (IOException | IllegalStateException e) {
            throw new SdkException(e);
        }
    }

    /**
     * Walks the path one key at a time, so getFromMap(m, "a", "b") returns m.get("a").get("b"). An
     * empty path returns the map itself. A missing key fails with IllegalArgumentException naming
     * its index, and a non-map value in the middle of the path fails with ClassCastException.
     */
    public static <T> T getFromMap(Map<String, Object> map, String... path) {
        Object parent = map;
        for (int i = 0; i < path.length; i++) {
            String key = path[i];
            Map<String, Object> current = (Map<String, Object>) parent;
            Preconditions.checkArgument(current.containsKey(key), "the key[%d](%s) is not in the map.", i, key);
            parent = current.get(key);
        }
        return (T) parent;
    }

    public static <T> T popFromMap(Map<String, Object> map, String... path) {
        // The path needs at least one key. With ("a", "b") the parent is m["a"], and "b" is
        // removed from it and returned.
        String[] parents = Arrays.copyOf(path, path.length - 1);
        String lastKey = path[path.length - 1];
        Map<String, T> parentMap = getFromMap(map, parents);
        Preconditions.checkArgument(parentMap.containsKey(lastKey), "the key[%d](%s) is not in the map.", path.length - 1, lastKey);
        return parentMap.remove(lastKey);
    }

    /**
     * Creates a HashMap for each missing intermediate key. For example, setToMap(m, 5, "a", "b")
     * on an empty m gives {a={b=5}}. An empty path changes nothing, and the same map is returned
     * for chaining.
     */
    public static Map<String, Object> setToMap(Map<String, Object> map, Object o, String... path) {
        Map<String, Object> current = map;
        for (int i = 0; i < path.length; i++) {
            String key = path[i];
            boolean isLast = i == path.length - 1;
            if (isLast) {
                current.put(key, o);
                break;
            } else {
                current = (Map<String, Object>) current.computeIfAbsent(key, k -> new HashMap<String, Object>());
            }
        }
        return map;
    }

    /**
     * Each line of the file must hold one record. A blank line makes label parsing fail with
     * NumberFormatException.
     */
    public static List<Record> loadSvm(Path path, boolean zeroBased) throws IOException {
        String fileName = expandTilde(path.toString()).toString();

        final List<Record> records = new ArrayList<>();
        try (final BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String line;
            while ((line = reader.readLine()) != null) {
                records.add(parseSvmRecord(line.trim(), zeroBased));
            }
        }

        return records;
    }

    public static Record parseSvmRecord(String line, boolean zeroBased) {
        String[] labelAndFeatures = line.split(" ");

        // The label must be an integer and is rewritten in canonical form, so "+1" becomes "1",
        // while "1.0" fails to parse.
        String label = String.valueOf(Integer.parseInt(labelAndFeatures[0]));

        List<Feature> features = new ArrayList<>();
        // Indices must rise strictly from 0 or 1. With zeroBased false, "1 2:0.5 4:1" yields
        // features 1=0.0, 2=0.5, 3=0.0, 4=1.0. Indices after the last one given are not padded, so
        // records can differ in length.
        int current = zeroBased ? 0 : 1;
        for (int i = 1; i < labelAndFeatures.length; i++) {
            String idFeature = labelAndFeatures[i];
            String[] idAndFeature = idFeature.split(":");
            int id = Integer.parseInt(idAndFeature[0]);
            double feature = Double.parseDouble(idAndFeature[1]);
            // A repeated or descending index fails here with IllegalStateException.
            Preconditions.checkState(id >= current, "Too small index: %s, expected: %s", id, current);
            if (id != current) {
                // fill indices skipped in the sparse record with zero-valued features
                while (current < id) {
                    features.add(new Feature(String.valueOf(current), 0.0));
                    current++;
                }
            }
            features.add(new Feature(String.valueOf(id), feature));
            current++;
        }

        return Record.builder()
                .features(features)
                .label(label)
                .build();
    }

    /**
     * Parses one Vowpal Wabbit line, "label | name:value ...", into a record (see
     * VowpalUtils.convertLineToRecord).
     */
    public static Record convertVWLineToRecord(String line) {
        return VowpalUtils.convertLineToRecord(line);
    }

    /**
     * Null passes through, enums are mapped by func, and other values are returned unchanged. T
     * must match the enum's type, or apply fails with ClassCastException.
     */
    public static <T> Object convertEnumToStringOrValue(Object value, Function<T, String> func) {
        if (value == null) {
            return null;
        }
        if (Enum.class.isAssignableFrom(value.getClass())) {
            return func.apply((T) value);
        }
        return value;
    }

    public static void packFiles(Path source, Path target) throws IOException {
        File sourceFile = source.toFile();
        Preconditions.checkArgument(sourceFile.isDirectory(), "Trying to get files list from non directory: %s", source);
        // An empty directory gives a zip with no entries. A null listing, which means the
        // directory could not be read, fails the check.
        File[] files = sourceFile.listFiles();
        Preconditions.checkArgument(files != null, "Trying to pack empty directory: %s", source);

        try (ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(target))) {
            for (File sf : files) {
                // Subdirectories are skipped, not recursed into, and entries carry only the file
                // name, so the archive is flat.
                if (sf.isDirectory()) {
                    continue;
                }

                try (InputStream fi = Files.newInputStream(sf.toPath())) {
                    ZipEntry zipEntry = new ZipEntry(sf.getName());
                    zo.putNextEntry(zipEntry);

                    IOUtils.copy(fi, zo);
                }
            }
        }
    }

    public static void unpackFiles(InputStream source, Path target) throws IOException {
        try (ZipInputStream inputStream = new ZipInputStream(source);) {
            ZipEntry entry = inputStream.getNextEntry();
            while (entry != null) {
                Path filePath = target.resolve(entry.getName());
                // Both paths are normalized before comparing, so an entry such as "../x" that
                // would land outside target is rejected.
                if (!filePath.normalize().startsWith(target.normalize())) {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                Files.createDirectories(filePath.getParent());
                if (!entry.isDirectory()) {
                    try (OutputStream outputStream = Files.newOutputStream(filePath)) {
                        // Reading from the ZipInputStream yields only the current entry's bytes,
                        // so each file receives exactly its own data.
                        IOUtils.copy(inputStream, outputStream);
                    }
                } else {
                    Files.createDirectory(filePath);
                }

                entry = inputStream.getNextEntry();
            }
            // Closing the ZipInputStream through try-with-resources also closes the source stream.
            inputStream.closeEntry();
        }
    }
}
