/*
 * Column names and CSV routines for heuristic data files. readIeDocumentFeResult gathers
 * IeFeatureExtractorResult rows from every regular file under a path. saveHeuristicStatistics and
 * readHeuristicStatistics write and read HeuristicResult rows under STATISTIC_HEADERS. Each parser
 * names its columns from the shown header list by position and skips the file's first line, so
 * files must keep that column order.
 */
package com.dorsadex.automl.search.heuristic.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.dorsadex.automl.search.heuristic.HeuristicResult;
import com.dorsadex.automl.search.heuristic.ie.IeFeatureExtractorResult;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

public class HeuristicUtils {
  public static final String FE_ID = "fe_id";
  public static final String FEATURE_NAME = "fname";
  public static final String CLASS_NAME = "class_name";

  public static final String FEATURE_VALUE = "fvalue";
  public static final String TP = "tp";
  public static final String FP = "fp";

  public static final String SCORE = "score";

  /**
   * Column order for IE feature result files, shared with IeFeatureResultsPrinter so that files it
   * writes parse back here.
   */
  public static final ImmutableList<String> IE_HEADERS = ImmutableList.of(
          FE_ID, FEATURE_NAME, TP, FP);

  public static final ImmutableList<String> BINARY_CLASS_HEADERS = ImmutableList.of(
          FE_ID, FEATURE_NAME, FEATURE_VALUE, CLASS_NAME);

  public static final ImmutableList<String> STATISTIC_HEADERS = ImmutableList.of(
          FE_ID, FEATURE_NAME, SCORE
  );

  private HeuristicUtils() {
  }

  /**
   * Files.walk descends recursively and also yields the start path itself, so a path to a single
   * file is read as that one file. Rows from all files go into one list, in walk order.
   */
  public static List<IeFeatureExtractorResult> readIeDocumentFeResult(Path getDocuments) {
    List<IeFeatureExtractorResult> featureExtractorResults = new ArrayList<>();
    try (Stream<Path> files = Files.walk(getDocuments)) {
      files
              .filter(Files::isRegularFile)
              .forEach(fstDoc -> {
                // fname is parsed with Long.parseLong, and tp and fp with Integer.valueOf. A
                // non-numeric cell throws NumberFormatException, which is not caught here and
                // stops the walk.
                try (CSVParser parser = new CSVParser(FeatureFileUtils.createReader(fstDoc), CSVFormat.RFC4180.withHeader(Iterables.toArray(IE_HEADERS, String.class)).withSkipHeaderRecord())){
                      for (CSVRecord record : parser) {
                        featureExtractorResults.add(new IeFeatureExtractorResult.Builder()
                                .featureExtractorId(record.get(FE_ID))
                                .featureNameHash(Long.parseLong((record.get(FEATURE_NAME))))
                                .tp(Integer.valueOf(record.get(TP)))
                                .fp(Integer.valueOf(record.get(FP)))
                                .build());
                      }
                    } catch (IOException e) {
                      // An IOException on any one file ends the whole read, and rows already
                      // collected are dropped along with the thrown SdkException.
                      throw new SdkException(String.format("Error reading file %s.", fstDoc), e);
                    }
                  });
        } catch (IOException e) {
      throw new SdkException(String.format("Error getting files from path %s.", getDocuments), e);
    }
    return featureExtractorResults;
  }

  public static void saveHeuristicStatistics(Collection<HeuristicResult> heuristicResults, Path path) {
    // Files.newBufferedWriter writes UTF-8 and creates or truncates the file. The header row is
    // written once, when the printer is created.
    try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(path, StandardCharsets.UTF_8),
            CSVFormat.RFC4180.withHeader(Iterables.toArray(STATISTIC_HEADERS, String.class)))) {
      for (HeuristicResult heuristicResult : heuristicResults) {
        // Rows follow the collection's iteration order. The columns are component id, feature hash
        // and score, matching STATISTIC_HEADERS.
        printer.printRecord(
                heuristicResult.getComponentId(),
                heuristicResult.getFeatureHash(),
                heuristicResult.getScore()
        );
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Reads rows in the layout written by saveHeuristicStatistics, through
   * FeatureFileUtils.createReader. fname is parsed as a long and score as a double, and a
   * non-numeric cell throws NumberFormatException.
   */
  public static List<HeuristicResult> readHeuristicStatistics(Path getStatistics) {
    try (CSVParser parser = new CSVParser(FeatureFileUtils.createReader(getStatistics), CSVFormat.RFC4180.withHeader(Iterables.toArray(STATISTIC_HEADERS, String.class)).withSkipHeaderRecord())) {
      List<HeuristicResult> results = new ArrayList<>();
      for (CSVRecord record : parser) {
        results.add(new HeuristicResult.Builder()
                .componentId(record.get(FE_ID))
                .featureHash(Long.parseLong(record.get(FEATURE_NAME)))
                .score(Double.valueOf(record.get(SCORE)))
                .build());
      }
      return results;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
