/*
 * Splits each JSON document in the input folder into one JSON file per page, labelling each page
 * with goldValue. The label is the configured goldClass when the page number lies inside the
 * document's page range for that class, otherwise "garbage". Only the goldClass values "invoice"
 * and "cover_letter" can produce a non-garbage label. Each output holds a single-element textParts
 * list with the page text, and any failure ends the whole run as an SdkException.
 */
package com.dorsadex.nlp.uima.workflow.task.util;

import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrepareTrainingSetTask extends BaseTask {
    private static final Logger logger = LoggerFactory.getLogger(PrepareTrainingSetTask.class);

    public static final String OUTPUT_FOLDER = "outputFolder";
    public static final String INPUT_FOLDER = "inputFolder";
    public static final String GOLD_CLASS = "goldClass";

    @Parameter(OUTPUT_FOLDER)
    protected String outputFolder;

    @Parameter(GOLD_CLASS)
    protected String goldClass;

    @Parameter(INPUT_FOLDER)
    protected String inputFolder;

    @Override
    public void execute() {
        try {
            // Every file is accepted, and subdirectories are descended into only when they are not
            // hidden.
            Collection<File> files = FileUtils.listFiles(new File(inputFolder), FileFilterUtils.trueFileFilter(), HiddenFileFilter.VISIBLE);
            for (File file : files) {
                String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                Map<String, Object> map = GsonUtils.GSON.fromJson(json, GsonUtils.TYPE_MAP_STRING_OBJECT);
                Map<String, String> attributes = (Map<String, String>) map.get("attributes");
                // An empty value for any of the four bounds skips the whole document, even when
                // the empty bound belongs to the class that was not requested.
                if (attributes.get("cover_letter_start").equals("") || attributes.get("cover_letter_end").equals("") ||
                        attributes.get("invoice_start").equals("") || attributes.get("invoice_end").equals("")) {
                    logger.warn(file.getName() + " contains invalid page numbers " + attributes);
                    continue;
                }
                // A non-numeric bound throws here and, through the outer catch, stops the task for
                // every remaining file.
                int coverLetterStart = Integer.parseInt(attributes.get("cover_letter_start"));
                int coverLetterEnd = Integer.parseInt(attributes.get("cover_letter_end"));
                int invoiceStart = Integer.parseInt(attributes.get("invoice_start"));
                int invoiceEnd = Integer.parseInt(attributes.get("invoice_end"));

                // Only the first text part is split into pages; any further parts are ignored.
                String text = ((List<String>) map.get("textParts")).get(0);
                List<String> pages = PageUtils.parsePages(text);

                // Pages are numbered from 1 and ranges are inclusive: with invoice_start 2,
                // invoice_end 3 and four pages, pages 2 and 3 get "invoice" and pages 1 and 4 get
                // "garbage".
                int pageNumber = 1;
                for (String page : pages) {
                    Map<String, Object> result = new HashMap<>();
                    List<String> texts = Arrays.asList(page);
                    result.put("textParts", texts);

                    String pageClass = "garbage";
                    // goldClass is matched case-insensitively, but the value stored is goldClass
                    // exactly as configured.
                    if ("invoice".equalsIgnoreCase(goldClass) && pageNumber >= invoiceStart && pageNumber <= invoiceEnd) {
                        pageClass = goldClass;
                    } else if ("cover_letter".equalsIgnoreCase(goldClass) && pageNumber >= coverLetterStart && pageNumber <= coverLetterEnd) {
                        pageClass = goldClass;
                    }
                    result.put("goldValue", pageClass);

                    // The name is the input name with every ".json" removed, plus the page number,
                    // so "doc.json" page 2 becomes "doc_2.json".
                    FileUtils.writeStringToFile(new File(outputFolder, file.getName().replace(".json", "") + "_" + pageNumber + ".json"),
                            GsonUtils.GSON.toJson(result), Charsets.UTF_8);
                    pageNumber++;
                }
            }
        } catch (Exception e) {
            // Files already written for earlier documents or pages stay on disk after this
            // failure.
            throw new SdkException(e);
        }
    }

    /**
     * Builds the task descriptor; any value not set is passed to the descriptor as null.
     */
    public static class Builder {
        protected String outputFolder;
        protected String goldClass;
        protected String inputFolder;

        public Builder outputFolder(String outputFolder) {
            this.outputFolder = outputFolder;
            return this;
        }

        public Builder goldClass(String goldClass) {
            this.goldClass = goldClass;
            return this;
        }

        public Builder inputFolder(String inputFolder) {
            this.inputFolder = inputFolder;
            return this;
        }

        public TaskDescriptor<PrepareTrainingSetTask> build() {
            TaskDescriptor<PrepareTrainingSetTask> taskDescriptor = new TaskDescriptor<>(PrepareTrainingSetTask.class);
            taskDescriptor.parameter(OUTPUT_FOLDER, outputFolder);
            taskDescriptor.parameter(GOLD_CLASS, goldClass);
            taskDescriptor.parameter(INPUT_FOLDER, inputFolder);
            return taskDescriptor;
        }
    }
}
