/*
 * Runs historical tasks locally without a workflow engine. main sets up one date-format task keyed
 * on the lowercased raw text of the "vendor" tag, with dates parsed as dd-MM-yyyy.
 * runHistoricalTasks builds the same parameter map a workflow would supply, then calls init and
 * execute on a HistoricalDataTask.
 */
package com.dorsadex.nlp.uima.workflow.task.historical;

import com.dorsadex.nlp.uima.util.JsonSerializationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoricalTaskRunner {

    public static void main(String[] args) throws Exception {
        String input = "/Users/jdoe/Documents/ct/ca/train/";
        String output = "/Users/jdoe/Downloads/historical-data/ca/";

        HistoricalDataKey key = new HistoricalDataKey.Builder()
                .addKeyTag("vendor", new TextBasedStrategy(), new ToLowerCaseNormalizer())
                .build();

        // The third argument replaces the default MM/dd/yyyy pattern used to parse the corrected
        // date text.
        BaseDateFormatHistoricalTask dateHistoircalTask = new BaseDateFormatHistoricalTask(key, "inovice_date", "dd-MM-yyyy");

        HistoricalTask[] tasks = {
                dateHistoircalTask
        };

        runHistoricalTasks(
                "/Users/jdoe/Documents/ct/ca/train/",
                "/Users/jdoe/Downloads/historical-data/ca/",
                tasks
        );
    }

    public static void runHistoricalTasks(String inputPath, String lookupPath, HistoricalTask ... tasks) throws Exception {
        HistoricalDataTask historicalDataTask = new HistoricalDataTask();
        Map<String, Object> params = new HashMap<>();
        params.put(HistoricalDataTask.PARAM_INPUT_DIR, inputPath);
        params.put(HistoricalDataTask.PARAM_LOOKUP_PATH, lookupPath);

        List<HistoricalTask> historicalTasks = new ArrayList<>();
        Collections.addAll(historicalTasks, tasks);
        // The tasks reach execute only through this JSON string, which it reads back into a list.
        params.put(HistoricalDataTask.PARAM_CONFIGURATION, JsonSerializationUtil.writeObjectToString(historicalTasks));
        // init deletes and recreates lookupPath, so earlier contents there are lost.
        historicalDataTask.init(params);
        historicalDataTask.execute();
    }

}
