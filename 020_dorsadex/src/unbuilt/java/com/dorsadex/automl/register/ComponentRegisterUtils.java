/*
 * Builds content-derived ids for registry components and converts between those ids, their JSON
 * file names and plain-text id lists. An id is an abbreviated class name, then '@', then the hex
 * form of a seeded Murmur3 128-bit hash of the component's JSON. The same class with the same JSON
 * always yields the same id. generateId(Object) serialises the object and delegates to
 * generateId(Object, String), which callers that already hold the JSON can call directly.
 */
package com.dorsadex.automl.register;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.dorsadex.nlp.uima.fe.context.ContextFeatureExtractor;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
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
   * The fixed seed 0 keeps ids and hashes stable across runs and JVMs, which matters because the
   * ids name files on disk.
   */
  private static final HashFunction HASH_FUNCTION = Hashing.murmur3_128(0);

  /**
   * Target length passed to ClassUtils.getAbbreviatedName, which shortens package segments toward
   * this length and keeps the simple class name whole.
   */
  private static final int CLASS_DESIRED_LENGTH = 40;

  private ComponentRegisterUtils() {
  }

  public static String generateId(Object object) {
    try {
      String json = JsonSerializationUtil.writeObjectToString(object);
      return generateId(object, json);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static String generateId(Object object, String json) {
    StringBuilder builder = new StringBuilder();
    // Context extractors get the wrapper class name, '$' and the class returned by
    // FeatureExtractorUtil.getFeatureExtractorClass. Two wrappers around different extractors
    // therefore differ in prefix as well as in hash.
    if(object instanceof ContextFeatureExtractor) {
      builder.append(abbreviateClassName(ContextFeatureExtractor.class));
      builder.append('$');
      builder.append(abbreviateClassName(FeatureExtractorUtil.getFeatureExtractorClass((ContextFeatureExtractor) object)));

    } else {
      builder.append(abbreviateClassName(object.getClass()));
    }

    builder.append('@');
    // HashCode.toString gives 32 lowercase hex digits for the 128-bit hash, so every id ends in
    // '@' followed by those digits.
    builder.append(HASH_FUNCTION.hashString(json, StandardCharsets.UTF_8).toString());

    return builder.toString();
  }

  public static List<String> generateIds(Object... object) {
    return Arrays.stream(object).map(ComponentRegisterUtils::generateId).collect(Collectors.toList());
  }

  /**
   * Uses the same seeded hash of the same JSON as generateId, but asLong keeps only the first
   * eight bytes, in little-endian order.
   */
  public static long generateHash(Object component) {
    try {
      return HASH_FUNCTION.hashString(JsonSerializationUtil.writeObjectToString(component), StandardCharsets.UTF_8).asLong();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static String createFileName(String featureExtractorId) {
    return featureExtractorId + ".json";
  }

  public static String restoreComponentId(Path path) {
    return restoreComponentId(path.getFileName().toString());
  }

  public static String restoreComponentId(String fileName) {
    if(FilenameUtils.isExtension(fileName, "json")) {
      return FilenameUtils.removeExtension(fileName);
    } else {
      return fileName;
    }
  }

  /**
   * Files.write creates or truncates the file and puts each id on its own line, the form that
   * readComponentIds reads back.
   */
  public static void writeComponentIds(Iterable<String> componentIds, Path path) {
    try {
      Files.write(path, componentIds, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static Collection<String> readComponentIds(Path path) {
    try {
      return Files.readAllLines(path);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static String abbreviateClassName(Class<?> clazz) {
    return ClassUtils.getAbbreviatedName(clazz, CLASS_DESIRED_LENGTH);
  }

}
