/*
 * Reads a classification feature-extraction CSV into ClassificationFeResult rows, one for each
 * data line whose feature hash passes the filter. The document id comes from the file name. Class
 * names and extractor ids are interned in sets that persist across readResults calls on the same
 * reader, so repeated strings share one instance.
 */
package com.dorsadex.automl.search.fe.reader;

import com.dorsadex.automl.search.heuristic.classification.ClassificationFeResult;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FilenameUtils;

public class ClassificationFeResultsReader implements FeResultsReader<ClassificationFeResult> {

  /**
   * Accepts every hash, so the no-argument constructor keeps all rows.
   */
  private static final Predicate<Long> DEFAULT_INCLUDE_ALL_PREDICATE = featureHash -> true;

  private final ObjectOpenHashSet<String> feIdSet;
  private final ObjectOpenHashSet<String> classNameSet;
  private final Predicate<Long> featureHashFilter;

  public ClassificationFeResultsReader() {
    this(DEFAULT_INCLUDE_ALL_PREDICATE);
  }

  public ClassificationFeResultsReader(Predicate<Long> featureHashFilter) {
    this.featureHashFilter = featureHashFilter;
    this.classNameSet = new ObjectOpenHashSet<>();
    this.feIdSet = new ObjectOpenHashSet<>();
  }

  @Override
  public List<ClassificationFeResult> readResults(Path filePath) {
    // Base name without directory or last extension, so /data/doc42.csv gives doc42; every row of
    // the file gets this id.
    String docId = FilenameUtils.getBaseName(filePath.toString());
    try (CSVParser csvParser = new CSVParser(FeatureFileUtils.createReader(filePath),
        CSVFormat.RFC4180.withFirstRecordAsHeader().withSkipHeaderRecord())) {
      List<ClassificationFeResult> resultList = new ArrayList<>();
      for (CSVRecord record : csvParser) {
        // fname must hold a numeric hash, and a non-numeric value throws an uncaught
        // NumberFormatException. Rows the filter rejects skip parsing of their other columns.
        long featureHash = Long.parseLong(record.get("fname"));
        if (featureHashFilter.test(featureHash)) {
          resultList.add(new ClassificationFeResult()
              .className(classNameSet.addOrGet(record.get("class_name")))
              .documentId(docId)
              .featureNameHash(featureHash)
              .featureValue(Double.parseDouble(record.get("fvalue")))
              .featureExtractorId(feIdSet.addOrGet(record.get("fe_id")))
          );
        }
      }
      return resultList;
    } catch (IOException e) {
      throw new UncheckedIOException(String.format("Error reading file %s.", filePath), e);
    }
  }
}
