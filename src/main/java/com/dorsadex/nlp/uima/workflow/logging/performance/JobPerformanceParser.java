package com.dorsadex.nlp.uima.workflow.logging.performance;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.util.GsonUtils;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads folders of JSON-line JobPerformance files and reduces them, per job name, to peak memory
 * in MB, peak CPU in cores and the longest run time in ms.
 */
public class JobPerformanceParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final Pattern JOB_CREATION_LOG_FILE_NAME_REGEXP = Pattern.compile("job-\\d+-(?<creationTime>\\d{8}-\\d{6})\\.log");
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyyMMdd-HHmmss");

    private static final String PERFORMANCE_LOG_FILE_PREFIX = "job-";
    private static final int JOB_ID_LENGTH = 5;

    private static final String ROOT_JOB_NAME = "Root";
    private static final String ROOT_JOB_ID = "00000";

    /**
     * Finds log files of jobs and root logger under the performance subfolder of the provided folder,
     * extract information from them and aggregate it to {@link AggregatedJobPerformance}.
     *
     * @param dir folder whose performance subfolder contains log files
     *
     * @return map that contains job name as key and Job performances as value
     */
    public static Map<String, AggregatedJobPerformance> calculateAggregatedJobPerformance(Path dir) throws IOException {
        // The merge function never runs, because asMap keys are distinct.
        return getJobPerformances(dir)
                .asMap()
                .entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> {
                            Collection<List<JobPerformance>> jobPerformances = entry.getValue();

                            int maxMem = getMaxUsedMemory(jobPerformances);
                            double maxUsedCpu = getMaxUsedCpu(jobPerformances);
                            long maxTimeUsage = getTimeUsage(jobPerformances);

                            return new AggregatedJobPerformance()
                                    .memoryUsage(maxMem)
                                    .cpuUsage(maxUsedCpu)
                                    .timeUsage(maxTimeUsage);
                        },
                        (u, v) -> {
                            throw new IllegalStateException(String.format("Duplicate key %s", u));
                        },
                        LinkedHashMap::new));
    }

    /**
     * @param dir folder whose performance subfolder contains log files
     *
     * @return {@link ListMultimap} that contains job name as key and parsed log files as value,
     * there could be multiple parsed log files per one job name, if job were reran from workflow
     */
    private static ListMultimap<String, List<JobPerformance>> getJobPerformances(Path dir) throws IOException {
        // Files are read in creation-time order, so each job's lists follow run order. A rerun job
        // adds another list under the same name.
        List<Path> memLogFiles = getOrderedLogFilePaths(dir.resolve("performance"));
        ListMultimap<String, List<JobPerformance>> jobAggregatedPerformance = ArrayListMultimap.create();

        for (Path memLogFile : memLogFiles) {
            List<JobPerformance> jobPerformances = Files.readAllLines(memLogFile).stream()
                    .map(line -> GsonUtils.GSON.fromJson(line, JobPerformance.class))
                    .collect(Collectors.toList());

            String jobId = extractJobId(memLogFile);

            // A file whose id is not the root id and whose lines carry no non-empty job name is
            // dropped.
            findJobName(jobPerformances, jobId)
                    .ifPresent(jobName -> jobAggregatedPerformance.put(jobName, jobPerformances));
        }

        return jobAggregatedPerformance;
    }



    /**
     * Get all files that are located under provided directory
     * and ordered by timestamp in their file names
     *
     * @param dir folder that contains log files at it's root
     *
     * @return list of {@link Path} objects that represent job log files
     */
    private static List<Path> getOrderedLogFilePaths(Path dir) throws IOException {
        // A missing folder is an error, not an empty result.
        if (!dir.toFile().exists()) {
            throw new IllegalArgumentException(dir + " should contain root logger file");
        }

        // Every entry in the folder is taken, whatever its name. Closing the stream releases the
        // directory handle.
        try (Stream<Path> pathStream = Files.list(dir)) {
            return pathStream
                    .sorted(getFileCreationDateComparator())
                    .collect(Collectors.toList());
        }
    }

    /**
     * Should be used only for log file names that correspond next template job-${JOB_ID}-${CURRENT_TIMESTAMP}.log
     */
    private static Comparator<Path> getFileCreationDateComparator() {
        // The sort key is the yyyyMMdd-HHmmss part of the name, parsed in the default time zone.
        // Names that don't match get 0 and sort first, keeping their relative listing order
        // because the sort is stable.
        return Comparator.comparingLong(path -> {
            String fileName = path.getFileName().toString();

            Matcher matcher = JOB_CREATION_LOG_FILE_NAME_REGEXP.matcher(fileName);
            // find(), not matches(), so the pattern may sit inside a longer name.
            if (matcher.find()) {
                String creationTimeStr = matcher.group("creationTime");
                return DATE_TIME_FORMATTER.parseDateTime(creationTimeStr).getMillis();
            }

            LOGGER.error("Job performance log file should correspond following template: job-${JOB_ID}-${CURRENT_TIMESTAMP}.log");
            return 0L;
        });
    }

    /**
     * Returns the five characters after the "job-" prefix, e.g. "00042" of
     * "job-00042-20260101-100500.log". A name shorter than 9 characters throws
     * StringIndexOutOfBoundsException.
     */
    private static String extractJobId(Path memLogFile) {
        int memoryLogFilePrefixLength = PERFORMANCE_LOG_FILE_PREFIX.length();
        return memLogFile.getFileName().toString()
                .substring(memoryLogFilePrefixLength, memoryLogFilePrefixLength + JOB_ID_LENGTH);
    }

    private static Optional<String> findJobName(List<JobPerformance> jobPerformances, String jobId) {
        // The root file gets a fixed name whatever its lines contain.
        if (jobId.equals(ROOT_JOB_ID)) {
            return Optional.of(ROOT_JOB_NAME);
        }

        return findJobName(jobPerformances);
    }

    /**
     * Assumes all samples in one file carry the same job name, so any non-empty one will do.
     */
    private static Optional<String> findJobName(List<JobPerformance> jobPerformances) {
        return jobPerformances.stream()
                .map(JobPerformance::getJobName)
                .filter(StringUtils::isNotEmpty)
                .findAny();
    }

    private static int getMaxUsedMemory(Collection<List<JobPerformance>> jobPerformances) {
        int memoryAfterGc = getMaxUsedMemoryAfterGC(jobPerformances);

        // The after-GC peak is preferred. A 0 there is taken as "no GC seen", and the before-GC
        // peak is used instead.
        return memoryAfterGc != 0 ? memoryAfterGc : getMaxUsedMemoryBeforeGC(jobPerformances);
    }

    private static int getMaxUsedMemoryAfterGC(Collection<List<JobPerformance>> jobPerformances) {
        return Math.toIntExact(
                jobPerformances.stream()
                        .flatMap(Collection::stream)
                        .mapToLong(JobPerformance::getMemoryUsedAfterLatestGc)
                        .max()
                        .orElse(0L));
    }

    private static int getMaxUsedMemoryBeforeGC(Collection<List<JobPerformance>> jobPerformances) {
        return Math.toIntExact(
                jobPerformances.stream()
                        .flatMap(Collection::stream)
                        .mapToLong(JobPerformance::getMemoryUsedBeforeLatestGc)
                        .max()
                        .orElse(0L));
    }

    private static double getMaxUsedCpu(Collection<List<JobPerformance>> jobPerformances) {
        return jobPerformances.stream()
                .flatMap(Collection::stream)
                .mapToDouble(JobPerformance::getCpuUsage)
                .max()
                .orElse(0D);
    }

    /**
     * Time usage is calculated as time difference between first and last parsed logs of a log file,
     * the longest one across log files is taken
     */
    private static long getTimeUsage(Collection<List<JobPerformance>> jobPerformances) {
        // Each file must hold at least one line, and its lines must be in time order. Reruns are
        // not added together; only the longest single file counts.
        return jobPerformances.stream()
                .map(jobPerformancesPerFile -> {
                    int jobPerformancesLogsCount = jobPerformancesPerFile.size();

                    if (jobPerformancesLogsCount == 1) {
                        return 0L;
                    }
                    return jobPerformancesPerFile.get(jobPerformancesLogsCount - 1).getTimestamp() -
                            jobPerformancesPerFile.get(0).getTimestamp();
                })
                .max(Long::compareTo)
                .orElse(0L);
    }

    private static void processLogs(Path dir) throws IOException {
        Map<String, AggregatedJobPerformance> jobPerformances = calculateAggregatedJobPerformance(dir);

        for (Map.Entry<String, AggregatedJobPerformance> entry : jobPerformances.entrySet()) {
            String jobName = entry.getKey();

            AggregatedJobPerformance aggregatedJobPerformance = entry.getValue();

            // One pipe-separated row per job: name, memory in MB, CPU in cores, time in ms.
            LOGGER.info("{}", String.format("|%s|\t%d|\t%.2f|\t%d%n",
                    jobName,
                    aggregatedJobPerformance.getMemoryUsage(),
                    aggregatedJobPerformance.getCpuUsage(),
                    aggregatedJobPerformance.getTimeUsage()));
        }
    }

    /**
     * args[0] is a logs folder; the files are read from its performance subfolder.
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            LOGGER.error("Path to log folder should be specified in cmd args");
            return;
        }
        String dirName = args[0];
        Path dir = Paths.get(dirName);

        if (!Files.isDirectory(dir)) {
            LOGGER.error("Specified param for log dir isn't a dir");
            return;
        }

        // The argument must end with the separator plus "logs"; a trailing separator fails this
        // check.
        boolean logsFolderExist = dirName.endsWith(System.getProperty("file.separator") + "logs");

        if (!logsFolderExist) {
            LOGGER.error("Arg should provide path that has logs folder");
            return;
        }
        processLogs(dir);
    }
}
