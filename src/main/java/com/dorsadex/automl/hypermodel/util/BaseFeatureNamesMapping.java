/*
 * Builds a CSV that links each feature's name to its hash and to its column index in a trained
 * model's feature matrix. printFeatureNamesMapping drives the work. It unpacks model.jar into the
 * model folder and reads the hashing encoder's hash-to-index map from encoders.ser. It then asks
 * the subclass for the set of feature names, hashes each name to join it to that map, and writes
 * one row per encoder entry. Subclasses supply only getFeatureNames and a builder that sets
 * modelPath through the shared self-typed Builder.
 */
package com.dorsadex.automl.hypermodel.util;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.mlbridge.ml.codec.features.HashingFeatureEncoder;
import com.dorsadex.mlbridge.ml.codec.reader.EncodersReader;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import de.bwaldvogel.liblinear.FeatureNode;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFeatureNamesMapping {
    protected static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    protected static final String FEATURES_MAPPING_FILE_NAME = "features_mapping.csv";

    protected static final String FEATURE_NAME = "FEATURE_NAME";
    protected static final String FEATURE_HASH = "HASH";
    protected static final String FEATURE_INDEX = "MATRIX_INDEX";
    protected static final List<String> MAPPING_HEADERS = Collections.unmodifiableList(Arrays.asList(FEATURE_NAME, FEATURE_HASH, FEATURE_INDEX));

    protected static final String MODEL_JAR_FILENAME = "model.jar";

    /**
     * Folder that holds model.jar. The jar is unpacked into this folder and encoders.ser is read
     * from it, so the process must be able to write here.
     */
    protected final Path modelPath;

    protected BaseFeatureNamesMapping(Builder<?> builder) {
        this.modelPath = builder.modelPath;
    }


    /**
     * Returns the distinct feature names that are hashed and matched against the encoder keys. A
     * name whose hash matches no encoder key adds nothing to the report.
     */
    protected abstract Set<String> getFeatureNames() throws IOException;

    public void printFeatureNamesMapping(Path outputPath) throws IOException {
        // Extraction runs before the encoder is read. Both work on modelPath, because the jar's
        // parent folder is modelPath itself.
        extractModel(modelPath.resolve(MODEL_JAR_FILENAME));
        Long2IntOpenHashMap encoderMapping = getEncoderMapping();
        // The entry keyed 1 is removed here, so it never gets a row in the report.
        encoderMapping.remove(1L);
        Set<String> featureNames = getFeatureNames();
        Map<Long, String> hashToNameMapper = connectFeatureHashAndFeatureName(featureNames);
        List<FeatureMappingRecord> records = createFeatureMappingRecords(hashToNameMapper, encoderMapping);
        printFeaturesMapping(outputPath.resolve(FEATURES_MAPPING_FILE_NAME), records);
    }

    /**
     * Unpacks every entry into the jar's own folder, resolving each entry name against that folder
     * and normalizing the result. An entry that lands outside the folder, such as ../x, aborts the
     * run with IOException, and entries already written stay on disk. Existing files are
     * overwritten, because FileOutputStream truncates them.
     */
    private void extractModel(Path path) throws IOException {
        logger.info("extracting model");
        try (ZipFile zipFile = new ZipFile(path.toFile())) {
            Path targetFolder = path.getParent().toAbsolutePath().normalize();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path entryPath = targetFolder.resolve(entry.getName()).normalize();
                if (!entryPath.startsWith(targetFolder)) {
                    throw new IOException("Zip entry is outside of the target folder: " + entry.getName());
                }
                File entryDestination = entryPath.toFile();
                if (entry.isDirectory()) {
                    entryDestination.mkdirs();
                } else {
                    // Parent folders are created first, since a zip need not list directory
                    // entries before the files inside them.
                    entryDestination.getParentFile().mkdirs();
                    try (
                            InputStream in = zipFile.getInputStream(entry);
                            OutputStream out = new FileOutputStream(entryDestination)
                    ) {
                        IOUtils.copy(in, out);
                    }
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Long2IntOpenHashMap getEncoderMapping() {
        logger.info("getting encoder");
        EncodersReader<Object, Object, FeatureNode[]> encodersReader = new EncodersReader<>(modelPath.resolve("encoders.ser").toFile());
        // The features encoder must be a HashingFeatureEncoder; any other type fails this cast
        // with ClassCastException.
        HashingFeatureEncoder encoder = (HashingFeatureEncoder) encodersReader.getFeaturesEncoder();
        return encoder.getMapping();
    }

    /**
     * Hashes every name with the feature extractor's hash function so that names can be matched to
     * encoder keys. If two names share a hash, the one visited last in the set's iteration order
     * wins.
     */
    private Map<Long, String> connectFeatureHashAndFeatureName(Set<String> featureNames) {
        logger.info("connecting feature names and feature hashes");
        Map<Long, String> hashToNameMapping = new HashMap<>();
        featureNames.forEach(name -> {
            long hash = FeatureExtractorHashUtils.generateHash(name);
            hashToNameMapping.put(hash, name);
        });
        return hashToNameMapping;
    }

    /**
     * Makes one record per encoder entry, sorted by matrix index. For example, entries h1→5 and
     * h2→2 give the row for h2 first, then the row for h1. Hash and index become decimal strings,
     * and the name is null when no feature name hashed to that key.
     */
    private List<FeatureMappingRecord> createFeatureMappingRecords(Map<Long, String> featureNameHashToName, Long2IntOpenHashMap encoderMapping) {
        logger.info("creating feature mapping records");
        return encoderMapping.long2IntEntrySet().stream()
                .sorted(Comparator.comparingInt(Long2IntMap.Entry::getIntValue))
                .map(entry -> new FeatureMappingRecord(featureNameHashToName.get(entry.getLongKey()), String.valueOf(entry.getLongKey()), String.valueOf(entry.getIntValue())))
                .collect(Collectors.toList());

    }

    /**
     * Writes an RFC 4180 CSV with a header row and one row per record, replacing any existing
     * file. An IOException is rethrown as SdkException naming the file.
     */
    private void printFeaturesMapping(Path outputFile, List<FeatureMappingRecord> featureMappingRecords) {
        logger.info("printing report");
        // Parent folders are created only when the file is absent, since an existing file already
        // has its folder.
        if (!outputFile.toFile().exists()) {
            outputFile.getParent().toFile().mkdirs();
        }
        try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(outputFile, StandardCharsets.UTF_8),
                CSVFormat.RFC4180.withHeader(MAPPING_HEADERS.toArray(new String[0])))) {
            for (FeatureMappingRecord feature : featureMappingRecords) {
                printer.printRecord(feature.getFeatureName(), feature.getFeatureNameHash(), feature.getFeatureIndex());
            }
        } catch (IOException e) {
            throw new SdkException("Feature mapping cannot be saved in file: " + outputFile, e);
        }
    }

    /**
     * Self-typed builder: T is the concrete subclass, so modelPath(...) returns that type and the
     * subclass's own setters can still be chained after it.
     */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<T extends Builder<T>> {
        private Path modelPath;

        public T modelPath(Path modelPath) {
            this.modelPath = modelPath;
            return (T) this;
        }

        public abstract BaseFeatureNamesMapping build();
    }

    /**
     * One CSV row held as strings, in header order.
     */
    private static class FeatureMappingRecord {
        private final String featureName;
        private final String featureNameHash;
        private final String featureIndex;

        public FeatureMappingRecord(String featureName, String featureNameHash, String featureIndex) {
            this.featureName = featureName;
            this.featureNameHash = featureNameHash;
            this.featureIndex = featureIndex;
        }

        public String getFeatureName() {
            return featureName;
        }

        public String getFeatureNameHash() {
            return featureNameHash;
        }

        public String getFeatureIndex() {
            return featureIndex;
        }
    }
}
