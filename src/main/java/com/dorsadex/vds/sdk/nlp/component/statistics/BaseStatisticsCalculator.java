/*
 * Holds the printers and the output folder that statistics calculators share. Printers are added
 * fluently, and the folder comes from init's parameter map. calculate passes every document result
 * to every printer, in the order they were added. print creates the folder first and fails when
 * init set none. Subclasses can override calculate to send chosen printers to other folders.
 */
package com.dorsadex.vds.sdk.nlp.component.statistics;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.statistics.DocumentResult;
import com.dorsadex.vds.sdk.api.nlp.statistics.StatisticsCalculator;
import com.dorsadex.vds.sdk.nlp.component.statistics.printer.StatisticsPrinter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Base statistics calculator: each document gives a result, and all results are handed to the
 * printers, which write into the "outputDir" given on init.
 *
 * @param <D> document result type
 */
public abstract class BaseStatisticsCalculator<D extends DocumentResult> implements StatisticsCalculator<Document, D> {

    public static final String PARAM_OUTPUT_DIR = "outputDir";

    protected final List<StatisticsPrinter> printers = new ArrayList<>();
    /**
     * Null until init receives outputDir; printing before that throws SdkException.
     */
    protected Path outputFolder;

    public BaseStatisticsCalculator<D> printer(StatisticsPrinter printer) {
        printers.add(printer);
        return this;
    }

    @OnInit
    public void init(Map<String, Object> parameters) {
        // A null map or a missing key leaves any earlier folder in place; the value's toString
        // becomes the path, so a String or a Path both work.
        Object outputDir = parameters == null ? null : parameters.get(PARAM_OUTPUT_DIR);
        if (outputDir != null) {
            outputFolder = Paths.get(outputDir.toString());
        }
    }

    @Override
    public void calculate(Collection<D> results) {
        print(results, outputFolder);
    }

    protected void print(Collection<? extends DocumentResult> results, Path folder) {
        print(printers, results, folder);
    }

    protected void print(List<StatisticsPrinter> selectedPrinters, Collection<? extends DocumentResult> results, Path folder) {
        if (folder == null) {
            throw new SdkException("Statistics output folder is not set: the calculator must be initialized with " + PARAM_OUTPUT_DIR);
        }
        try {
            // Creates missing parent folders too, and succeeds when the folder already exists.
            Files.createDirectories(folder);
        } catch (IOException e) {
            throw new SdkException("Cannot create statistics folder " + folder, e);
        }
        selectedPrinters.forEach(printer -> printer.print(results, folder));
    }
}
