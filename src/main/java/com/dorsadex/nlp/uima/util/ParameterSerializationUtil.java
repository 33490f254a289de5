/*
 * Saves and loads parameter maps as JSON through JsonSerializationUtil and wraps IOException in
 * SdkException. It also finds duplicate feature extractors by comparing a normalized JSON string
 * for each one. Extractors that differ only in the stripped fields, whitespace or commas count as
 * the same. getDuplicatedFeatureExtractors passes its picks through
 * removeDuplicatedFeatureExtractors, so its result has at most one extractor per normalized
 * string.
 */
package com.dorsadex.nlp.uima.util;

import com.dorsadex.vds.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParameterSerializationUtil {
    private ParameterSerializationUtil() {
    }

    public static void saveParameters(final String directory, final Map<String, Object> parameters) {
        try {
            // The file name is fixed, so a caller of loadParameters must pass the directory joined
            // with "parameters.json".
            final File file = new File(directory, "parameters.json");
            JsonSerializationUtil.writeObject(file, parameters);
        } catch (final IOException e) {
            throw new SdkException(e);
        }
    }

    public static Map<String, Object> loadParameters(final File file) {
        try {
            return JsonSerializationUtil.readObject(file);
        } catch (final IOException e) {
            throw new SdkException(e);
        }
    }

    public static List<FeatureExtractor> removeDuplicatedFeatureExtractors(final List<FeatureExtractor> featureList) throws IOException {
        final List<FeatureExtractor> newList = new ArrayList<>();
        final Set<String> featureSet = new HashSet<>();
        for (final FeatureExtractor featureElement : featureList) {
          // Order matters here. "@ref" numbers are removed while a space may still follow the
          // colon. All whitespace is then removed, including whitespace inside string values, so
          // the later patterns need no spaces. Quoted or null values of extractorId, category,
          // featureName, description, name and ordinal are dropped next, and commas go last.
          String featureString = JsonSerializationUtil.writeObjectToString(featureElement).replaceAll("\"@ref\":\\s*\\d+", "")
              .replaceAll("\\s", "").replaceAll("\"extractorId\":((\".*?\")|(null))", "").replaceAll("\"category\":((\".*?\")|(null))", "")
              .replaceAll("\"featureName\":((\".*?\")|(null))", "").replaceAll("\"description\":((\".*?\")|(null))", "")
              .replaceAll("\"name\":((\".*?\")|(null))", "").replaceAll("\"ordinal\":((\".*?\")|(null))", "").replaceAll(",", "");
          // The first extractor with a given key is kept and later ones are skipped, so the input
          // order is preserved.
          if(!featureSet.contains(featureString)) {
              newList.add(featureElement);
              featureSet.add(featureString);
          }
        }
        return newList;
      }

      public static List<FeatureExtractor> getDuplicatedFeatureExtractors(final List<FeatureExtractor> featureList, final int exceptNumber) throws IOException {
        final List<FeatureExtractor> newList = new ArrayList<>();
        final Map<String, Integer> featureMap = new HashMap<>();
        for (final FeatureExtractor featureElement : featureList) {
          String featureString = JsonSerializationUtil.writeObjectToString(featureElement).replaceAll("\"@ref\":\\s*\\d+", "")
              .replaceAll("\\s", "").replaceAll("\"extractorId\":((\".*?\")|(null))", "").replaceAll("\"category\":((\".*?\")|(null))", "")
              .replaceAll("\"featureName\":((\".*?\")|(null))", "").replaceAll("\"description\":((\".*?\")|(null))", "")
              .replaceAll("\"name\":((\".*?\")|(null))", "").replaceAll("\"ordinal\":((\".*?\")|(null))", "").replaceAll(",", "");
          // featureNumber is this key's occurrence count: 1 for the first, 2 for the second, and
          // so on. With exceptNumber 2, the first copy is skipped and the second and later copies
          // are kept. The final dedup then leaves each repeated key's second occurrence. An
          // exceptNumber of 1 or less keeps one extractor per key.
          int featureNumber = 1;
          if (featureMap.containsKey(featureString)) {
            featureNumber = featureMap.get(featureString);
          }
          featureMap.put(featureString, featureNumber+1);
          if(featureNumber >= exceptNumber) {
              newList.add(featureElement);
          }
        }
        return removeDuplicatedFeatureExtractors(newList);
      }
}
