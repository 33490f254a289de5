/*
 * Builds deployable model artifacts from the command line. For each requested model code, it finds
 * the one Hypermodel subclass whose ModelDescription annotation carries that code and instantiates
 * it. Under <output>/<code>/<version> it writes a JSON model.description, the worker configuration
 * files from the classpath, ensemble configuration when applicable, and a copy of <output>/lib.
 * The lib folder is the shared input for all codes: its files are checksummed into each descriptor
 * and copied into each version folder, and it is deleted only after every code is processed. An
 * unknown or duplicated code stops the run with an exception.
 */
package com.dorsadex.nlp.uima.hypermodel;

import com.dorsadex.automl.hypermodel.util.LoggingUtils;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.curator.shaded.com.google.common.collect.ArrayListMultimap;
import org.apache.curator.shaded.com.google.common.collect.ListMultimap;
import org.reflections.Reflections;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class HypermodelArtifactBuilder {
    private static final String LIB_DIR = "lib";
    private static final String MODEL_DESCRIPTION_FILE = "model.description";
    private static final String WORKER_CONFIGS_PATH = "META-INF/worker/";
    private static final String ALL_CORE_MODELS = "_all_core_models";

    /**
     * The arguments are the model codes, the output folder and the gav value; any extra arguments
     * are ignored.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            throw new IllegalArgumentException("Wrong number of parameters. Expected parameters: <model-code> <folder-to-save> <model_gav>");
        }
        final String hypermodelCodes = args[0];
        final String descriptorFileDir = args[1];
        if (hypermodelCodes == null) {
            throw new IllegalArgumentException("Missing hypermodel parameter! You must build your use-case model using -Dhypermodel=<%hypermodel_codes%> instated of -P<%hypermodel_code%>!");
        }

        LoggingUtils.configureLogging(HypermodelArtifactBuilder.class);
        generateModelDescriptorsAndWorkerConfigurations(hypermodelCodes, descriptorFileDir, args[2]);
    }

    /**
     * Besides the main model's own description map, the descriptor records the gav, a fixed task
     * type, and an artifacts map from each file name directly in artifactsFolder to its MD5 hex
     * digest.
     */
    public static Map<String, Object> createModelDescriptor(Path artifactsFolder, Hypermodel hyperModel, String gav) throws IOException {
        Map<String, Object> modelDescription = new HashMap<>();
        modelDescription.put("mainHyperModel", hyperModel.getModelDescriptionAsMap());
        modelDescription.put("gav", gav);
        modelDescription.put("taskType", "training-task");
        modelDescription.put("artifacts", generateArtifactsChecksum(artifactsFolder.toFile()));
        return modelDescription;
    }

    private static String preProcessGav(String gav) {
        // Replaces every occurrence; for example, 1.2-SNAPSHOT becomes 1.2-develop.
        return gav.replace("SNAPSHOT", "develop");
    }

    private static void generateModelDescriptorsAndWorkerConfigurations(String hypermodelCodes, String descriptorFileDir, String gav) throws Exception {
        List<String> hmCodesList;
        if (ALL_CORE_MODELS.equalsIgnoreCase(hypermodelCodes)) {
            hmCodesList = readModelsList();
        } else {
            // Whitespace around commas is dropped, so "a, b ,c" gives a, b and c.
            hmCodesList = Arrays.asList(hypermodelCodes.split("\\s*,\\s*"));
        }
        final Reflections reflections = new Reflections();
        final Set<Class<? extends Hypermodel>> hypermodels = reflections.getSubTypesOf(Hypermodel.class);
        // Runs before any output is written, so an ambiguous code leaves the output folder
        // untouched.
        validateHypermodelDuplicates(hmCodesList, hypermodels);

        for (String hmCode : hmCodesList) {
            boolean generated = false;
            for (final Class<? extends Hypermodel> hypermodelClass : hypermodels) {
                // Classes without the annotation have a null code and never match, since codes
                // from the list are non-null.
                if (!Objects.equals(hmCode, getHypermodelCode(hypermodelClass))) {
                    continue;
                }
                // Needs an accessible no-argument constructor.
                final Hypermodel hyperModel = hypermodelClass.newInstance();
                // The descriptor step deletes and recreates the version folder, so it must run
                // before the other steps that write into it.
                writeModelDescriptor(descriptorFileDir, hyperModel, preProcessGav(gav));
                writeWorkerConfigurations(descriptorFileDir, hyperModel);
                writeEnsembleConfiguration(descriptorFileDir, hyperModel);
                copyWorkerJar(descriptorFileDir, hyperModel);
                generated = true;
                // Duplicates were rejected above, so the first match is the only one.
                break;
            }
            if (!generated) {
                throw new IllegalArgumentException("No model found for code " + hmCode);
            }
        }
        // Removed only after the loop, because every code's checksums and jar copy read from it.
        FileUtils.deleteQuietly(Paths.get(descriptorFileDir, LIB_DIR).toFile());
    }

    private static void writeEnsembleConfiguration(String descriptorFileDir, Hypermodel hyperModel) throws IOException {
        if (hyperModel.isEnsembleHypermodel()) {
            // The ensemble configuration is taken from the classpath folder named after the model
            // code and placed in a config subfolder.
            Path configDir = Paths.get(descriptorFileDir, hyperModel.getCode(), hyperModel.getVersion(), "config");
            copyClasspathFolder(hyperModel.getCode(), configDir);
        }
    }

    private static void copyWorkerJar(String descriptorFileDir, Hypermodel hyperModel) throws IOException {
        Path hyperModelArtifactPath = Paths.get(descriptorFileDir, hyperModel.getCode(), hyperModel.getVersion());
        File artifactsFolder = new File(hyperModelArtifactPath.toFile(), LIB_DIR);

        // Copies the whole shared lib folder into <code>/<version>/lib.
        FileUtils.copyDirectory(Paths.get(descriptorFileDir, LIB_DIR).toFile(), artifactsFolder);
    }

    private static List<String> readModelsList() throws IOException {
        String modelCodes = IOUtils.resourceToString("/ootb_core_models.properties", StandardCharsets.UTF_8);
        // One code per line with either line ending; trailing empty lines are dropped by split.
        return Arrays.asList(modelCodes.split("\\r?\\n"));
    }

    /**
     * Only codes in the requested list are checked, so duplicates among other codes do not stop
     * the build; codes with no class are reported later by the generation loop.
     */
    private static void validateHypermodelDuplicates(List<String> hypermodelCodes, Set<Class<? extends Hypermodel>> hypermodelClasses) {
        final ListMultimap<String, Class<? extends Hypermodel>> hypermodels = ArrayListMultimap.create();
        hypermodelClasses.stream()
                .filter(hypermodelClass -> hypermodelCodes.contains(getHypermodelCode(hypermodelClass)))
                .forEach(hypermodelClass -> hypermodels.put(getHypermodelCode(hypermodelClass), hypermodelClass));

        for (final String code : hypermodels.keySet()) {
            if (hypermodels.get(code).size() > 1) {
                throw new IllegalStateException(String.format("Found multiple Hypermodels: %s with the same code: %s",
                        hypermodels.get(code), code));
            }
        }
    }

    private static void writeModelDescriptor(String descriptorFileDir, Hypermodel hyperModel, String gav) throws IOException {
        Path hyperModelArtifactPath = Paths.get(descriptorFileDir, hyperModel.getCode(), hyperModel.getVersion());
        FileUtils.deleteQuietly(hyperModelArtifactPath.toFile());
        FileUtils.forceMkdir(hyperModelArtifactPath.toFile());
        Map<String, Object> modelDescription = createModelDescriptor(Paths.get(descriptorFileDir, LIB_DIR), hyperModel, gav);
        // The folder was just recreated, so CREATE alone always writes a new file.
        Files.write(
                hyperModelArtifactPath.resolve(MODEL_DESCRIPTION_FILE),
                GsonUtils.PRETTY_GSON.toJson(modelDescription).getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE
        );
    }

    private static void writeWorkerConfigurations(String descriptorFileDir, Hypermodel hyperModel) throws IOException {
        Path hyperModelArtifactPath = Paths.get(descriptorFileDir, hyperModel.getCode(), hyperModel.getVersion());
        copyClasspathFolder(WORKER_CONFIGS_PATH, hyperModelArtifactPath);
    }

    /**
     * Copies the files of a classpath folder, from a folder or from inside a jar, keeping their
     * paths below it.
     */
    private static void copyClasspathFolder(String folder, Path target) throws IOException {
        // Normalising to a trailing slash makes the pattern match only inside the folder and lets
        // the prefix mark where the relative path starts.
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        // classpath*: collects matches from every jar and folder on the classpath, not only the
        // first.
        for (Resource resource : new PathMatchingResourcePatternResolver().getResources("classpath*:" + prefix + "**")) {
            String url = resource.getURL().toString();
            // Example: jar:file:/w.jar!/META-INF/worker/a/b.json gives a/b.json, which is written
            // to target/a/b.json.
            String relativePath = url.substring(url.lastIndexOf(prefix) + prefix.length());
            // Directory entries end with a slash and carry no content.
            if (!url.endsWith("/")) {
                FileUtils.copyInputStreamToFile(resource.getInputStream(), target.resolve(relativePath).toFile());
            }
        }
    }

    private static String getHypermodelCode(Class<? extends Hypermodel> hypermodel) {
        final ModelDescription descr = hypermodel.getAnnotation(ModelDescription.class);
        if (descr != null) {
            return descr.code();
        }
        return null;
    }

    private static Map<String, String> generateArtifactsChecksum(File artifactsDir) throws IOException {
        final Map<String, String> checkSums = new HashMap<>();
        try (Stream<Path> fileStream = Files.list(artifactsDir.toPath())) {
            // Only regular files directly in the folder are hashed; subfolders are skipped.
            fileStream.filter(path -> path.toFile().isFile()).forEach(f -> {
                try (InputStream is = new FileInputStream(f.toFile())) {
                    String md5 = DigestUtils.md5Hex(is);
                    checkSums.put(f.getFileName().toString(), md5);
                } catch (IOException ioException) {
                    // The lambda cannot throw checked exceptions, so read failures are wrapped as
                    // SdkException.
                    throw new SdkException(ioException);
                }
            });
        }

        return checkSums;
    }
}
