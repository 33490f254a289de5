/*
 * Splits a labelled training set into groups of categories ranked by how many files each category
 * has, and builds a chained hybrid model configuration over those groups. init must run first: it
 * creates the category mapper and the root model entry. execute then maps input files to
 * categories, sizes the buckets, and for each bucket writes a sub-model training directory and
 * appends a sub-model entry. Every bucket except the last also receives the files of all other
 * categories, relabelled 'other'. Finally the hybrid YAML and a JSON file mapping groups to
 * classes are written to the output path.
 */
package com.dorsadex.automl.search.hybrid;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.dorsadex.nlp.uima.docparser.json.JsonDocument;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.task.cv.GoldCategoryFilesMapper;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.automl.dto.HybridModel;
import com.dorsadex.spa.automl.dto.HybridModelConnection;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;

public class SplitTrainingSetByFrequencyAndSaveHybridConfigurationTask extends BaseTask {

    public static final String PARAMETER_INPUT_PATH = "inputPath";
    public static final String PARAMETER_OUTPUT_PATH = "outputPath";
    public static final String PARAMETER_BUCKET_SIZE = "bucketSize";
    public static final String PARAMETER_HYBRID_SUB_MODEL_CLASS = "hybridSubModelClass";
    public static final String PARAMETER_ROOT_DIR = "rootDir";
    /**
     * Column index handed to the category mapper; in CSV relabelling the text is read from the
     * column just before it.
     */
    public static final String PARAMETER_GOLD_COLUMN = "goldColumnIndex";

    public static final String ROOT_MODEL_ID = "root";

    public static final String GROUP_SUB_MODEL_PREFIX = "group";
    /**
     * Both templates are filled with the 'other' label: the positive condition hands over to the
     * next group and the negative one returns to root.
     */
    public static final String CONDITION_POS_TEMPLATE = "category == '%s'";
    public static final String CONDITION_NEG_TEMPLATE = "category != '%s'";

    public static final String OTHER_CLASS_DEFAULT_NAME = "other";

    public static final String HYBRID_MODEL_FILE_NAME = "hybrid.yml";
    public static final String GROUP_MAPPING_FILE_NAME = "group-mapping.json";

    @Parameter(PARAMETER_INPUT_PATH)
    private String inputPath;

    @Parameter(PARAMETER_ROOT_DIR)
    private String rootDir;

    @Parameter(PARAMETER_OUTPUT_PATH)
    private String outputPath;

    @Parameter(PARAMETER_BUCKET_SIZE)
    private int bucketSize;

    /**
     * Defaults to 1, so for CSV input the text sits in column 0.
     */
    @Parameter(PARAMETER_GOLD_COLUMN)
    private int goldColumnIndex = 1;

    @Parameter(PARAMETER_HYBRID_SUB_MODEL_CLASS)
    private Class<? extends Hypermodel> hybridSubModelClass;

    private GoldCategoryFilesMapper goldCategoryFilesMapper;
    /**
     * Category to file paths, filled by execute and read by every copy step.
     */
    private ListMultimap<String, String> categoryFilesMap;
    /**
     * Root entry whose model list gains one sub-model per bucket, in bucket order.
     */
    private HybridModel hybridModel;
    private String egid;
    /**
     * Size of each bucket; the last one may hold bucketSize + 1.
     */
    private List<Integer> buckets;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        // randomSeed is optional and is passed as null when absent.
        goldCategoryFilesMapper = new GoldCategoryFilesMapper(goldColumnIndex, ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null));
        hybridModel = new HybridModel();

        //validate root hypermodel class and set hybrid model meta
        Hypermodel rootModel = getInstance(Class.forName((String) params.get("hyperModelClass")));
        egid = (String) params.get("experimentGroupId");
        hybridModel.setId(ROOT_MODEL_ID);
        hybridModel.setCode(rootModel.getCode());
        hybridModel.setVersion(rootModel.getVersion());
        // The experiment group id is the root's trained id and, through it, the prefix of every
        // sub-model directory.
        hybridModel.setTrainedId(egid);
    }

    public void execute() {
        //map gold category files
        categoryFilesMap = goldCategoryFilesMapper.map(inputPath);
        //split training set into buckets
        buckets = getBucketsNumber(categoryFilesMap.asMap().keySet().size());

        // Index 0 is the category with the most files, so group0 holds the most frequent classes.
        List<String> classesSortedByFrequency = sortClassesByFrequency();

        for (int i = 0; i < buckets.size(); i++) {
            int bucket = buckets.get(i);
            //an enlarged last bucket still starts right after the regular-sized ones
            int startIndex = (bucket == this.bucketSize ? i * bucket : i * (bucket - 1));
            // Clamped because (i + 1) * bucket can overshoot; in the example, 3 * 4 = 12 becomes
            // 10.
            int endIndex = Math.min((i + 1) * bucket, classesSortedByFrequency.size());
            //get gold classes
            Set<String> goldClasses = new HashSet<>(classesSortedByFrequency.subList(startIndex, endIndex));
            //get other classes
            Set<String> otherClasses = new HashSet<>(classesSortedByFrequency);
            otherClasses.removeAll(goldClasses);
            //copy training set
            rebalancedTrainingSetAndUpdateConfig(goldClasses, otherClasses, i);
        }

        //save hybrid.yml and group mapping
        saveFinalConfigurationFiles();
    }

    /**
     * The last sub-model has no 'other' examples and no onward route.
     */
    private boolean isFinalSubModel(int bucketIndex) {
        return bucketIndex == this.buckets.size() - 1;
    }

    private void saveFinalConfigurationFiles() {
        Path outputFolder = Paths.get(outputPath);
        if (!outputFolder.toFile().exists()) {
            try {
                Files.createDirectories(outputFolder);
            } catch (IOException e) {
                throw new SdkException(e);
            }
        }

        // The YAML is written before the mapping; if it fails, no mapping file is written.
        saveHybridYmlFile();
        saveGroupingMappingFile();
    }

    private void saveHybridYmlFile() {
        try {
            ObjectMapper om = new ObjectMapper(new YAMLFactory());
            om.writeValue(Paths.get(outputPath).resolve(HYBRID_MODEL_FILE_NAME).toFile(), hybridModel);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private void saveGroupingMappingFile() {
        // Insertion order keeps group ids in bucket order; every group maps to the same sub-model
        // class name.
        Map<String, String> groupMapping = new LinkedHashMap<>();
        try {
            hybridModel.getModels()
                    .forEach(subModel -> groupMapping.put(subModel.getId(), hybridSubModelClass.getName()));

            String json = new Gson().toJson(groupMapping);
            Files.write(Paths.get(outputPath, GROUP_MAPPING_FILE_NAME), json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private void rebalancedTrainingSetAndUpdateConfig(Set<String> goldClasses, Set<String> otherClasses, int groupIndex) {
        try {
            // Sub-model data goes beside rootDir, in a folder named by the trained id and group,
            // for example "<egid>_group0/input/training-set".
            Path subModelTrainingSetPath = Paths.get(rootDir).getParent()
                    .resolve(hybridModel.getTrainedId() + "_" + GROUP_SUB_MODEL_PREFIX + groupIndex)
                    .resolve("input").resolve("training-set");
            if (!subModelTrainingSetPath.toFile().exists()) {
                Files.createDirectories(subModelTrainingSetPath);
            }

            copyFiles(subModelTrainingSetPath, goldClasses);
            // The final bucket gets only its own classes, so it never learns an 'other' label.
            if (!isFinalSubModel(groupIndex)) {
                copyFilesWithUpdate(subModelTrainingSetPath, otherClasses);
            }

            updateHybridConfiguration(groupIndex);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private void updateHybridConfiguration(int groupIndex) {
        HybridModel subModel = new HybridModel();
        subModel.setId(GROUP_SUB_MODEL_PREFIX + groupIndex);
        Hypermodel subHypermodel = getInstance(hybridSubModelClass);
        subModel.setCode(subHypermodel.getCode());
        subModel.setVersion(subHypermodel.getVersion());
        // The trained id joins the experiment group id and the group id with a colon, while the
        // directory name uses an underscore.
        subModel.setTrainedId(egid + ":" + GROUP_SUB_MODEL_PREFIX + groupIndex);
        HybridModelConnection negConnection = new HybridModelConnection();
        negConnection.setCondition(String.format(CONDITION_NEG_TEMPLATE, OTHER_CLASS_DEFAULT_NAME));
        negConnection.setDestination(ROOT_MODEL_ID);
        // Every sub-model can send non-'other' predictions back to root; the list is mutable so a
        // forward route can be added.
        subModel.setConnections(Lists.newArrayList(negConnection));
        if (!isFinalSubModel(groupIndex)) {
            updateNotFinalHybridConfiguration(subModel, groupIndex);
        }
        hybridModel.getModels().add(subModel);
    }

    private void updateNotFinalHybridConfiguration(HybridModel subModel, int groupIndex) {
        HybridModelConnection posConnection = new HybridModelConnection();
        posConnection.setCondition(String.format(CONDITION_POS_TEMPLATE, OTHER_CLASS_DEFAULT_NAME));
        // For group i, an 'other' prediction passes to group i + 1, forming a chain that ends at
        // the final bucket.
        posConnection.setDestination(GROUP_SUB_MODEL_PREFIX + (groupIndex + 1));
        subModel.getConnections().add(posConnection);
    }

    private void copyFilesWithUpdate(Path subModelTrainigSetPath, Set<String> otherClasses) {
        categoryFilesMap.asMap()
                .entrySet()
                .stream()
                .filter(e -> otherClasses.contains(e.getKey()))
                .flatMap(e -> e.getValue().stream())
                .forEach(file -> {
                    // relabel the document as other class: JSON first, CSV otherwise
                    if (!updateJsonDocument(subModelTrainigSetPath, file).isPresent()) {
                        // Any JSON failure, including unparsable content, falls through to CSV
                        // handling, which throws if that fails too.
                        updateCsvDocument(subModelTrainigSetPath, file);
                    }
                });
    }

    private void updateCsvDocument(Path subModelTrainingSetPath, String file) {
        try (CSVParser parser = CSVParser.parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8),
                CSVFormat.RFC4180)) {

            String fileName = Paths.get(file).getFileName().toString();
            // The output file is opened before any record is read, so it exists even when this
            // method then throws.
            try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(subModelTrainingSetPath.resolve(fileName)),
                    CSVFormat.RFC4180)) {

                Iterator<CSVRecord> iterator = parser.iterator();
                if (iterator.hasNext()) {
                    CSVRecord data = iterator.next();
                    // Only the first record is used; if it is too short, nothing is printed and
                    // the output file stays empty.
                    if (data.size() > goldColumnIndex) {
                        String content = data.get(goldColumnIndex - 1);
                        printer.printRecord(content, OTHER_CLASS_DEFAULT_NAME);
                    }
                } else {
                    throw new SdkException(String.format("Document '%s' does not contain data", file));
                }
            }
        } catch (Exception e) {
            // Every failure, including the empty-document case above, is rethrown with this one
            // message and without the original cause.
            throw new SdkException(String.format("Document '%s' does not contain data", file));
        }
    }

    private Optional<JsonDocument> updateJsonDocument(Path subModelTrainingSetPath, String file) {
        try {
            String content = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            // The document is rewritten with its gold value set to 'other' and saved under the
            // same file name.
            JsonDocument document = GsonUtils.GSON.fromJson(content, JsonDocument.class);
            document.setGoldValue(OTHER_CLASS_DEFAULT_NAME);

            String fileName = Paths.get(file).getFileName().toString();

            Files.write(subModelTrainingSetPath.resolve(fileName), GsonUtils.GSON.toJson(document).getBytes());
            return Optional.of(document);
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    private void copyFiles(Path subModelTrainingSetPath, Set<String> goldClasses) {
        categoryFilesMap.asMap()
                .entrySet()
                .stream()
                .filter(e -> goldClasses.contains(e.getKey()))
                .flatMap(e -> e.getValue().stream())
                .forEach(file -> {
                    try {
                        String fileName = Paths.get(file).getFileName().toString();
                        // Gold files are copied unchanged under their original file names, keeping
                        // their labels.
                        FileUtils.copyFile(new File(file), subModelTrainingSetPath.resolve(fileName).toFile());
                    } catch (Exception e) {
                        throw new SdkException(e);
                    }
                });
    }

    private Hypermodel getInstance(Class<?> clazz) {
        try {
            // A public no-arg constructor is required, and the result must be a Hypermodel or the
            // cast fails and is wrapped.
            return (Hypermodel) clazz.getConstructor().newInstance();
        } catch (Exception e) {
            throw new SdkException(String.format("Can not instantiate hypermodel '%s'", clazz), e);
        }
    }

    private List<String> sortClassesByFrequency() {
        return categoryFilesMap.asMap()
                .entrySet()
                .stream()
                .sorted(Comparator.comparing(e -> e.getValue().size(), Comparator.reverseOrder()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    private List<Integer> getBucketsNumber(int classesNumber) {
        // At least bucketSize + 1 categories are needed; equal or fewer throws.
        if (classesNumber <= bucketSize) {
            throw new SdkException(String.format("Amount of detected classes '%s' is less than bucket size '%s'. Use model without splitting or reconfigure.", classesNumber, bucketSize));
        }
        double bucketsNumber = (classesNumber * 1.0) / bucketSize;
        // An even split gives equal buckets, for example 9 categories with size 3 gives [3, 3, 3].
        if (bucketsNumber % 1.0 == 0) {
            return Collections.nCopies((int) bucketsNumber, bucketSize);
        } else {
            int amount = (int) Math.ceil(bucketsNumber);

            List<Integer> bucketsAmount = Collections.nCopies(amount, bucketSize);
            // In the uneven case the leftover is at least 1, so this triggers only when exactly
            // one category would be left alone; that category joins the previous bucket, for
            // example 10 with size 3 gives [3, 3, 4], while 11 keeps [3, 3, 3, 3] and the last
            // bucket holds 2.
            if (classesNumber - bucketSize * (amount - 1) <= 1) {

                List<Integer> bucketsToUpdate = new ArrayList<>(bucketsAmount);
                bucketsToUpdate.remove(bucketsToUpdate.size() - 1);
                bucketsToUpdate.remove(bucketsToUpdate.size() - 1);
                bucketsToUpdate.add(bucketSize + 1);

                // Happens only when there are bucketSize + 1 categories, for example 4 with size 3
                // merges into [4], a single bucket.
                if (bucketsToUpdate.size() == 1) {
                    throw new SdkException(String.format("Amount of detected classes '%s' is not enough to split at least into 2 buckets '%s'.", classesNumber, bucketSize));
                }
                return bucketsToUpdate;
            } else {
                return bucketsAmount;
            }
        }

    }

    /**
     * Descriptor for configuring this task.
     */
    public static class Descriptor extends TaskDescriptor<SplitTrainingSetByFrequencyAndSaveHybridConfigurationTask> {
        /**
         * Binds the descriptor to this task class so the fluent setters below configure its
         * parameters.
         */
        public Descriptor() {
            super(SplitTrainingSetByFrequencyAndSaveHybridConfigurationTask.class);
        }

        @Override
        public Descriptor parameter(String name, Object value) {
            // Narrows the return type so setter calls can be chained.
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor inputPath(String input) {
            return parameter(PARAMETER_INPUT_PATH, input);
        }

        public Descriptor outputPath(String output) {
            return parameter(PARAMETER_OUTPUT_PATH, output);
        }

        public Descriptor bucketSize(int size) {
            return parameter(PARAMETER_BUCKET_SIZE, size);
        }

        public Descriptor hybridSubModelClass(Class<? extends Hypermodel> clazz) {
            return parameter(PARAMETER_HYBRID_SUB_MODEL_CLASS, clazz);
        }

        public Descriptor rootDir(String rootDir) {
            return parameter(PARAMETER_ROOT_DIR, rootDir);
        }

        public Descriptor goldColumn(int goldColumnIndex) {
            return parameter(PARAMETER_GOLD_COLUMN, goldColumnIndex);
        }
    }

}
