/*
 * Writes converted feature data with a GenericPythonOutcomeDataWriter instead of the data writer
 * of the LibLinear converter it extends. All constructor arguments still go to the parent, and the
 * preferred class order is also kept here so the writer can get it.
 */
package com.dorsadex.nlp.uima.python.generic;

import com.dorsadex.vds.nlp.liblinear.ConvertJSON2LibLinearProcessor;

import java.io.File;
import java.io.FileNotFoundException;

import org.cleartk.ml.DataWriter;

/**
 * Processor for {@link ConvertJSON2GenericPythonAnnotator}.
 */
public class ConvertJSON2GenericPythonProcessor extends ConvertJSON2LibLinearProcessor {

    /**
     * Kept here so createDataWriter can hand the same class-order JSON to the new writer.
     */
    private String preferredClassOrderJson;

    public ConvertJSON2GenericPythonProcessor(String modelFolderPath, String normalizersFolderPath,
                                              String preferredClassOrderJson, String l2NormFilePath) {
        super(modelFolderPath, normalizersFolderPath, preferredClassOrderJson, l2NormFilePath);
        this.preferredClassOrderJson = preferredClassOrderJson;
    }

    @Override
    protected DataWriter<String> createDataWriter(File modelFolder) throws FileNotFoundException {
        return new GenericPythonOutcomeDataWriter(modelFolder, preferredClassOrderJson);
    }
}
