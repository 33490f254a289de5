/*
 * Resolves which Hypermodel class serves a given group sub-model id. A group-mapping.json file in
 * the model directory takes precedence. Only when that file does not exist is the mapping read
 * from the grouping hypermodel's own getGroupingMapping. A file that exists but lacks the id,
 * cannot be read, or names an unloadable class raises SdkException instead of falling back. The
 * Map overload first instantiates the grouping hypermodel from a class name and then follows the
 * same path.
 */
package com.dorsadex.vds.util;

import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupingModelUtil {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Name of the mapping file, resolved directly under the model directory passed in.
     */
    public static final String GROUP_MAPPING_FILE = "group-mapping.json";

    private GroupingModelUtil() {
        // hide constructor
    }

    /**
     * Returns hypermodel class from given subModelId.
     * Reads group mapping from the group-mapping.json file if exists.
     * If not, then gets group mapping from class annotation.
     */
    public static Class<? extends Hypermodel> getSubModelClass(Hypermodel groupingModel,
                                                               String modelDir,
                                                               String groupSubModelId) {

        // orElseGet defers the annotation lookup, so it runs only when the file lookup returns
        // empty, which happens only when the file is absent.
        return readGroupMappingFromFile(modelDir, groupSubModelId)
                .orElseGet(() -> readGroupMappingFromAnnotations(groupingModel, groupSubModelId));

    }

    /**
     * Expects params to hold the grouping hypermodel's fully qualified class name under
     * "hyperModelClass", and that class needs a no-arg constructor. Because the lookup runs inside
     * the try, any failure, including a missing mapping, is rethrown with the "Can not
     * instantiate" message wrapping the original cause.
     */
    public static Class<? extends Hypermodel> getSubModelClass(Map<String, Object> params,
                                                               String modelDir,
                                                               String groupSubModelId) {
        String hyperModelClass = (String) params.get("hyperModelClass");
        try {
            Hypermodel groupingModel = (Hypermodel) Class.forName(hyperModelClass)
                    .getDeclaredConstructor()
                    .newInstance();
            return getSubModelClass(groupingModel, modelDir, groupSubModelId);
        } catch (Exception e) {
            throw new SdkException(String.format("Can not instantiate modelClass '%s'", hyperModelClass), e);
        }
    }

    private static Class<? extends Hypermodel> readGroupMappingFromAnnotations(Hypermodel groupingModel,
                                                                              String groupSubModelId) {

        return groupingModel.getGroupingMapping(groupSubModelId)
                .map(grouping -> {
                    try {
                        // asSubclass throws ClassCastException when the mapped class does not
                        // extend Hypermodel, and the catch rethrows it as SdkException.
                        return grouping.getHypermodel().asSubclass(Hypermodel.class);
                    } catch (Exception e) {
                        throw new SdkException(String.format("Can not instantiate modelClass '%s'", grouping.getHypermodel()), e);
                    }
                })
                .orElseThrow(() -> new SdkException(String.format("There is no group mapping for '%s' in modelClass '%s'", groupSubModelId, groupingModel.getClass())));
    }

    private static Optional<Class<? extends Hypermodel>> readGroupMappingFromFile(String modelDir,
                                                                                  String groupSubModelId) {
        File groupMappingFile =
                Paths.get(modelDir)
                        .resolve(GROUP_MAPPING_FILE)
                        .toFile();

        if (groupMappingFile.exists()) {
            try {
                String groupMappingJson = FileUtils.readFileToString(groupMappingFile, StandardCharsets.UTF_8);
                // The file is read as a JSON object whose keys are sub-model ids and whose values
                // are class names.
                Map<String, String> groupMapping = GsonUtils.GSON.fromJson(groupMappingJson, GsonUtils.TYPE_MAP_STRING_STRING);
                String hyperModelClassName = groupMapping.get(groupSubModelId);

                // A present file is authoritative: a missing id fails here rather than falling
                // back to the hypermodel's mapping.
                if (hyperModelClassName == null) {
                    throw new SdkException(
                            String.format("There is no group mapping for '%s' in group-mapping file '%s'", groupSubModelId, groupMappingFile.getPath())
                    );
                }

                return Optional.of(
                        (Class<? extends Hypermodel>) Class.forName(hyperModelClassName)
                );
            } catch (IOException | ClassNotFoundException e) {
                throw new SdkException("Error reading group mapping from file.", e);
            }
        } else {
            logger.warn(String.format("group-mapping file was not found under model dir '%s'. Mapping from hypermodel will be used instead.",
                    modelDir));
            // Empty tells the caller to use the hypermodel's mapping.
            return Optional.empty();
        }
    }
}
