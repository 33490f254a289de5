/*
 * Contract for parsing one file into a given document for a run; it may fail with IOException or
 * InvalidFileFormatException.
 */
package com.dorsadex.ml.statistics.service;

import com.dorsadex.ml.statistics.domain.Document;
import com.dorsadex.ml.statistics.domain.Run;
import com.dorsadex.ml.statistics.exception.InvalidFileFormatException;

import java.io.File;
import java.io.IOException;

public interface IParserService {
    void parseFile(Run run, File file, Document document) throws IOException, InvalidFileFormatException;
}
