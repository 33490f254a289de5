/*
 * Computes per-feature L2 norms over the features kept by an earlier selection step. Each file in
 * featuresFolder is read line by line, and every line is parsed as a JSON unified instance. Each
 * of its features becomes a ClassificationFeResult keyed by the hash of the feature name, with the
 * file's base name as document id. Only results whose hash appears in the bestFeatureHashes file
 * are passed to FeaturesL2Norm, whose norms are written to l2NormFile. The three paths are
 * injected through @Parameter and set with the nested Descriptor.
 */
package com.dorsadex.automl.search.classify.task;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.normalizer.FeaturesL2Norm;
import com.dorsadex.automl.search.heuristic.classification.ClassificationFeResult;
import com.dorsadex.automl.util.RetryUtils;
import com.dorsadex.nlp.uima.api.UnifiedConstants;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

public class CalculateL2NormTask extends BaseTask {

  private static final String PARAM_L2_NORM_FILE = "l2NormFile";
  private static final String PARAM_BEST_FEATURE_HASHES = "bestFeatureHashes";

  @Parameter("featuresFolder")
  private String featuresFolder;
  @Parameter(PARAM_BEST_FEATURE_HASHES)
  private String bestFeatureHashesFile;
  @Parameter(PARAM_L2_NORM_FILE)
  private String l2NormFile;

  public void execute() {
    Path featuresDir = Paths.get(featuresFolder);

    // Files.list returns only the direct entries of the folder. try-with-resources closes the
    // directory stream once iteration ends.
    try (Stream<Path> feFiles = Files.list(featuresDir)) {
      Iterator<Path> filesIterator = feFiles.iterator();

      List<ClassificationFeResult> feResults = new ArrayList<>();
      // Every feature of every file is held in memory before any filtering happens.
      while (filesIterator.hasNext()) {
        feResults.addAll(readFeFile(filesIterator.next()));
      }

      // Copying the hashes into a HashSet gives constant-time lookups in the filter below.
      Set<Long> bestHashes = new HashSet<>(FeatureExtractorHashUtils.readComponentHashes(Paths.get(bestFeatureHashesFile)));
      Collection<ClassificationFeResult> filteredResults = feResults.stream()
          .filter(feResult -> bestHashes.contains(feResult.getFeatureNameHash()))
          .collect(Collectors.toList());

      Map<Long, Double> featureNameToNorm = FeaturesL2Norm.calculateL2Norm(filteredResults);
      FeaturesL2Norm.saveL2Norms(featureNameToNorm, Paths.get(l2NormFile));

    } catch (Exception e) {
      throw new SdkException(e);
    }
  }

  private List<ClassificationFeResult> readFeFile(Path feFile) throws IOException {
    // getBaseName strips the path and the last extension, so "/f/doc42.json" gives "doc42" and
    // "doc42.json.gz" gives "doc42.json".
    String docId = FilenameUtils.getBaseName(feFile.toString());
    List<ClassificationFeResult> resultList = new ArrayList<>();
    // The results leave the retry callback through the captured resultList, not through its return
    // value.
    RetryUtils.getDefaultRetryTemplate().execute(context -> {
      // A retry runs the callback again, so clearing drops features appended by a failed attempt.
      // Without it, lines read before the failure would be duplicated.
      resultList.clear();
      try (BufferedReader reader = FeatureFileUtils.createReader(feFile)) {
        reader.lines().forEach(line -> {
          UnifiedInstance feResult = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(line,
              UnifiedConstants.TYPE_UNIFIED_INSTANCE);
          // Every feature of every instance in the file gets the same docId.
          feResult.getFeatures().forEach(feature -> resultList.add(
              new ClassificationFeResult()
                  .featureNameHash(FeatureExtractorHashUtils.generateHash(feature.getName()))
                  .featureValue(feature.getValue())
                  .documentId(docId)
          ));
        });
        return true;
      } catch (Exception e) {
        // Failures inside an attempt reach the retry template as SdkException.
        throw new SdkException(e);
      }
    });
    return resultList;
  }

  /**
   * A fluent builder for the task's parameters. parameter is overridden with a Descriptor return
   * type so the named setters can be chained.
   */
  public static class Descriptor extends TaskDescriptor<CalculateL2NormTask> {

    public Descriptor() {
      super(CalculateL2NormTask.class);
    }

    @Override
    public Descriptor parameter(String name, Object value) {
      return (Descriptor) super.parameter(name, value);
    }

    public Descriptor featuresFolder(String featuresFolder) {
      return parameter("featuresFolder", featuresFolder);
    }

    public Descriptor l2NormFile(String l2NormFile) {
      return parameter(PARAM_L2_NORM_FILE, l2NormFile);
    }

    public Descriptor bestFeatureHashesFile(String bestFeatureHashesFile) {
      return parameter(PARAM_BEST_FEATURE_HASHES, bestFeatureHashesFile);
    }

  }
}
