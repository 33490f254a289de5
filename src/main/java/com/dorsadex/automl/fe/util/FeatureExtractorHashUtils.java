/*
 * Turns feature names into 64-bit hashes and stores hash lists as text with one decimal number per
 * line. writeFeatureHashes and readComponentHashes use the same format, and both rethrow I/O
 * failures as UncheckedIOException.
 */
package com.dorsadex.automl.fe.util;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class FeatureExtractorHashUtils {

    /**
     * The fixed seed 0 gives the same hash for a name on every run, so hashes written to disk
     * match ones computed later.
     */
    public static final HashFunction HASH_FUNCTION = Hashing.murmur3_128(0);

    private FeatureExtractorHashUtils() {
        // Prevent to instantiate this class
    }

    public static List<Long> generateHashes(Collection<String> names) {
        return names.stream()
                .map(FeatureExtractorHashUtils::generateHash)
                .collect(Collectors.toList());
    }

    public static Long generateHash(String name) {
        // asLong keeps only the first eight bytes of the 128-bit murmur3 hash, so two distinct
        // names can map to the same long.
        return HASH_FUNCTION.hashString(name, StandardCharsets.UTF_8)
                .asLong();
    }

    public static void writeFeatureHashes(Collection<Long> hashes, Path outputPath) {
        List<String> hashesToWrite = hashes.stream()
                .map(String::valueOf)
                .collect(Collectors.toList());

        try {
            Files.createDirectories(outputPath.getParent());
            Files.write(outputPath, hashesToWrite, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Collection<Long> readComponentHashes(Path path) {
        try {
            // Each line goes through Long.parseLong, so a blank or non-numeric line throws
            // NumberFormatException.
            return Files.readAllLines(path)
                    .stream()
                    .map(Long::parseLong)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
