/*
 * Reads a feature result CSV into IeFeatureExtractorResult objects that hold a feature hash, an
 * extractor id and tp and fp counts, keeping only rows whose hash passes the filter. Extractor ids
 * are interned in a set kept for the life of the reader.
 */
package com.dorsadex.automl.search.fe.reader;

import com.dorsadex.automl.search.heuristic.ie.IeFeatureExtractorResult;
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

public class IeFeResultReader implements FeResultsReader<IeFeatureExtractorResult> {

  private static final Predicate<Long> DEFAULT_INCLUDE_ALL_PREDICATE = featureHash -> true;
  /**
   * Grows with each distinct fe_id seen across all files read; addOrGet returns the stored equal
   * string, so duplicates share one instance.
   */
  private ObjectOpenHashSet<String> feIdSet;
  private Predicate<Long> featureHashFilter;

  public IeFeResultReader() {
    this(DEFAULT_INCLUDE_ALL_PREDICATE);
  }
  public IeFeResultReader(Predicate<Long> featureHashFilter) {
    this.featureHashFilter = featureHashFilter;
    this.feIdSet = new ObjectOpenHashSet<>();
  }

  @Override
  public List<IeFeatureExtractorResult> readResults(Path filePath) {
    try (CSVParser csvParser = new CSVParser(FeatureFileUtils.createReader(filePath),
        CSVFormat.RFC4180.withFirstRecordAsHeader().withSkipHeaderRecord())) {
      List<IeFeatureExtractorResult> resultList = new ArrayList<>();
      for (CSVRecord record : csvParser) {
        // The header columns fname, fe_id, tp and fp are required; a missing column or an
        // unparsable number throws an unchecked exception that the IOException handler does not
        // catch.
        long featureHash = Long.parseLong(record.get("fname"));
        if (featureHashFilter.test(featureHash)) {
          resultList.add(new IeFeatureExtractorResult.Builder()
              .featureNameHash(featureHash)
              .featureExtractorId(feIdSet.addOrGet(record.get("fe_id")))
              .tp(Integer.parseInt(record.get("tp")))
              .fp(Integer.parseInt(record.get("fp")))
              .build());
        }
      }
      return resultList;
    } catch (IOException e) {
      throw new UncheckedIOException(String.format("Error reading file %s.", filePath), e);
    }
  }
}
