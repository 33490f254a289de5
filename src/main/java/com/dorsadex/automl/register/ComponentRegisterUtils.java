/*
 * Derives string ids for components from their JSON form: an abbreviated class name, then '@',
 * then the hex of a seed-0 murmur3 128-bit hash of the serialized text. Equal serializations of
 * the same class therefore give equal ids. For feature extractor adapters the wrapped extractor's
 * class is named instead, prefixed by ContextFE's abbreviated name and '$' when the extractor is a
 * ContextFE. The remaining helpers map ids to ".json" file names and back, and write or read id
 * lists as UTF-8 text with one id per line.
 */
package com.dorsadex.automl.register;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.dorsadex.nlp.uima.fe.adapter.FeatureExtractorAdapter;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.nlp.fe.context.ContextFE;
import com.dorsadex.vds.nlp.fe.util.FeatureExtractorUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ClassUtils;

public class ComponentRegisterUtils {

    /**
     * This is the maximum length passed to ClassUtils.getAbbreviatedName. Longer names have their
     * package parts shortened to initials, while the simple class name is kept whole.
     */
    private static final int CLASS_DESIRED_LENGTH = 40;
    private static final HashFunction HASH_FUNCTION = Hashing.murmur3_128(0);

    private ComponentRegisterUtils() {
    }

    public static String generateId(Object component) {
        try {
            return generateId(component, JsonSerializationUtil.writeObjectToString(component));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String generateId(Object component, String serializedComponent) {
        StringBuilder builder = new StringBuilder();

        // Adapters are named after the extractor class they wrap, so different extractors behind
        // the same adapter type get distinct prefixes.
        if (component instanceof FeatureExtractorAdapter) {
            if (((FeatureExtractorAdapter) component).getFeatureExtractor() instanceof ContextFE) {
                builder.append(abbreviateClassName(ContextFE.class));
                builder.append('$');
            }
            Class<?> clazz = FeatureExtractorUtil.getFeatureExtractorClass((FeatureExtractorAdapter) component);
            builder.append(abbreviateClassName(clazz));
        } else {
            builder.append(abbreviateClassName(component.getClass()));
        }

        builder.append('@');
        // HashCode.toString gives 32 lowercase hex digits for the 128-bit hash.
        builder.append(HASH_FUNCTION.hashString(serializedComponent, StandardCharsets.UTF_8).toString());
        return builder.toString();
    }

    public static List<String> generateIds(Object... components) {
        return Arrays.stream(components)
                .map(ComponentRegisterUtils::generateId)
                .collect(Collectors.toList());
    }

    public static long generateHash(Object component) {
        try {
            String serializedComponent = JsonSerializationUtil.writeObjectToString(component);
            // asLong keeps only the first eight bytes of the 128-bit hash, so for the same
            // serialization this is a shorter form of the hash used in generateId.
            return HASH_FUNCTION.hashString(serializedComponent, StandardCharsets.UTF_8).asLong();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String createFileName(String componentId) {
        return componentId + ".json";
    }

    public static String restoreComponentId(Path filePath) {
        return restoreComponentId(filePath.getFileName().toString());
    }

    public static String restoreComponentId(String filename) {
        if (FilenameUtils.isExtension(filename, "json")) {
            return FilenameUtils.removeExtension(filename);
        } else {
            return filename;
        }
    }

    public static void writeComponentIds(Iterable<String> ids, Path filePath) {
        try {
            Files.write(filePath, ids, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Collection<String> readComponentIds(Path filePath) {
        try {
            return Files.readAllLines(filePath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String abbreviateClassName(Class<?> clazz) {
        return ClassUtils.getAbbreviatedName(clazz, CLASS_DESIRED_LENGTH);
    }
}
