/*
 * Turns pipe-separated task lines from every taskPerformanceLog.log into a timeline page, a
 * pie-chart page and a CSV, all under workingDir/output/performance. generateGraphs finds the
 * files, parses them once into a ParseResult and hands that to the three writers. Each writer
 * catches and logs its own errors, so one failed output does not stop the others; the outer catch
 * covers search and parse failures. The HTML pages are made by replacing $-placeholders in
 * classpath templates with JSON.
 */
package com.dorsadex.nlp.uima.workflow.logging.performance;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.dorsadex.nlp.uima.util.GsonUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceGraphGenerator {

    private static final Logger logger = LoggerFactory.getLogger(PerformanceGraphGenerator.class);

    public static final String PERFORMANCE_LOG_FILE = "taskPerformanceLog.log";

    /**
     * Only static members are used, so instances are never created.
     */
    private PerformanceGraphGenerator() {
    }

    public static void generateGraphs(File workingDir) {
        try {
            List<File> logFiles = PerformanceAggregatorUtils.findLogFiles(workingDir, PERFORMANCE_LOG_FILE);
            // Returning here means none of the three outputs is written.
            if (logFiles.isEmpty()) {
                logger.warn("No performance log files were found under:"+workingDir.getAbsolutePath()+". Skip performance graphs generation.");
                return;
            }

            ParseResult result = parseLogFiles(logFiles);

            // The HTML writers go through FileUtils, which creates missing parent folders, so
            // output/performance exists by the time the CSV's plain FileWriter opens its file.
            generateTimeLine(result, workingDir);
            generatePieCharts(result, workingDir);
            generatePerformanceCSV(result, workingDir);

        } catch (Exception e) {
            logger.error("Error during performance graphs generation", e);
        }
    }

    private static void generatePerformanceCSV(ParseResult result, File workingDir) {
        //generate performance list csv
        File performanceLogCsv = new File(workingDir, "output/performance/performanceLog.csv");
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(performanceLogCsv));
            CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.RFC4180.withSkipHeaderRecord())) {
            csvPrinter.printRecords(result.getCsvItems());
        } catch (Exception e) {
            logger.error("Error during performance csv file generation", e);
        }
    }

    /**
     * Generates pie charts html page based on log files and template under resource folder
     */
    protected static void generatePieCharts(ParseResult result, File workingDir) {
        try {
            String pieChartSrc = Resources.toString(PerformanceGraphGenerator.class.getClassLoader().getResource("visualization/piecharts.html"), Charsets.UTF_8);
            // One JSON entry per component class; HashMap gives no set order.
            pieChartSrc = pieChartSrc.replace("$piechart_json_data", GsonUtils.GSON.toJson(result.getPieChartItems().values()));
            // Filled with the h:mm:ss string from formatTime.
            pieChartSrc = pieChartSrc.replace("$piechart_overal_time", result.getOverallTime());

            FileUtils.writeStringToFile(new File(workingDir, "output/performance/piecharts.html"), pieChartSrc);
        } catch (Exception e) {
            logger.error("Error during piecharts graph generation", e);
        }
    }

    /**
     * Generates timeline html page based on log files and template under resource folder
     */
    protected static void generateTimeLine(ParseResult result, File workingDir) {
        try {
            String timelineSrc = Resources.toString(PerformanceGraphGenerator.class.getClassLoader().getResource("visualization/timeline.html"), Charsets.UTF_8);
            timelineSrc = timelineSrc.replace("$timeline_json_data", GsonUtils.GSON.toJson(result.getTimeLineItems()));

            FileUtils.writeStringToFile(new File(workingDir, "output/performance/timeline.html"), timelineSrc);
        } catch (Exception e) {
            logger.error("Error during timeline graph generation", e);
        }
    }

    /**
     * Parse log text to list of TimeLineItems and Map<String, PieChartItem>
     */
    protected static ParseResult parseLogFiles(List<File> logFiles) throws IOException {
        List<TimeLineItem> items = new ArrayList<>();

        Map<String, PieChartItem> pieChartItems = new HashMap<>();

        List<List<String>> csvItems = new ArrayList<>();

        for (File performanceLog : logFiles) {
            for (String line : FileUtils.readLines(performanceLog)) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                // Fields: 0 is the fallback experiment id, 1 the experiment id, 2 an optional task
                // prefix, 3 the task name, 4 start, 5 end, 6 component class. A line with fewer
                // than seven fields throws, ending the whole parse.
                String[] task = line.split("\\|");
                csvItems.add(Arrays.asList(task));

                // E.g. "a||stage|Tok|1000|4000|X" gives experiment "a", task "stage/Tok" and
                // duration 3000; with field 2 blank the task is just "Tok".
                String experimentId = StringUtils.isBlank(task[1]) ? task[0] : task[1];
                String taskName = StringUtils.isBlank(task[2]) ? task[3] : task[2] + "/" + task[3];

                // A non-numeric value throws NumberFormatException, which the outer catch in
                // generateGraphs logs.
                long start = Long.parseLong(task[4]);
                long end = Long.parseLong(task[5]);
                long taskDuration = end - start;

                items.add(new TimeLineItem(experimentId, taskName, start, end));

                fillInPieChartItem(pieChartItems, task[6], taskDuration);
            }
        }
        // Sorting by start makes the first item the earliest start; overall time runs from there
        // to the end of the task that started last.
        items.sort(Comparator.comparingLong(item -> item.start));

        //overall time calcs
        long overallTime = items.get(items.size() - 1).end - items.get(0).start;

        return new ParseResult(csvItems, items, pieChartItems, formatTime(overallTime));
    }

    private static void fillInPieChartItem(Map<String, PieChartItem> pieChartItems, String componentClass, long taskDuration) {
        // The first sighting of a class creates its entry with one call; later ones add their
        // duration and count.
        if (pieChartItems.containsKey(componentClass)) {
            PieChartItem item = pieChartItems.get(componentClass);
            item.addDuration(taskDuration);
            item.incrementCallAmount();
        } else {
            pieChartItems.put(componentClass, new PieChartItem(componentClass, taskDuration, 1));
        }
    }

    /**
     * E.g. 3,909,000 ms gives 1 hour, 65 % 60 = 5 minutes and 3909 % 60 = 9 seconds, so "1:05:09";
     * hours do not wrap at 24.
     */
    protected static String formatTime(long millis) {
        long second = (millis / 1000) % 60;
        long minute = (millis / (1000 * 60)) % 60;
        long hour = millis / (1000 * 60 * 60);

        return String.format("%d:%02d:%02d", hour, minute, second);
    }

    /**
     * Running total of duration and call count for one component class, built up by
     * fillInPieChartItem.
     */
    static class PieChartItem {
        protected String className;
        protected long duration;
        protected long callAmount;

        public PieChartItem(String className, long duration, long callAmount) {
            this.className = className;
            this.duration = duration;
            this.callAmount = callAmount;
        }

        public void addDuration(long duration) {
            this.duration += duration;
        }

        public void incrementCallAmount() {
            callAmount++;
        }

    }

    /**
     * One task's span, placed on the timeline under its experiment id.
     */
    static class TimeLineItem {
        protected String experimentId;
        protected String taskName;
        protected long start;
        protected long end;

        public TimeLineItem(String experimentId, String taskName, long start, long end) {
            this.experimentId = experimentId;
            this.taskName = taskName;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Getters return the collections built in parseLogFiles themselves, not copies.
     */
    static class ParseResult {

        protected List<TimeLineItem> items;
        protected Map<String, PieChartItem> pieChartItems;
        protected List<List<String>> csvItems;
        protected String overallTime;

        public ParseResult(List<List<String>> csvItems, List<TimeLineItem> items, Map<String, PieChartItem> pieChartItems, String overallTime) {
            this.csvItems = csvItems;
            this.items = items;
            this.pieChartItems = pieChartItems;
            this.overallTime = overallTime;

        }

        public List<TimeLineItem> getTimeLineItems() {
            return items;
        }

        public Map<String, PieChartItem> getPieChartItems() {
            return pieChartItems;
        }

        public String getOverallTime() {
            return overallTime;
        }

        public List<List<String>> getCsvItems() {
            return csvItems;
        }
    }


}
