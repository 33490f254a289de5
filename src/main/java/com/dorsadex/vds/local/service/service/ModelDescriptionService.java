/*
 * Finds and parses a model description file once at startup, then loads the class it names on
 * demand. The file is looked up in the configured parent-path directory when that property is
 * non-empty, otherwise two directory levels above the jar holding this class. Failures to find,
 * read or parse the file, or to load the class, are logged and rethrown as SdkException, so a
 * missing description makes bean creation fail in init.
 */
package com.dorsadex.vds.local.service.service;

import com.dorsadex.vds.local.service.dto.ModelDescription;
import com.dorsadex.vds.local.service.exception.ModelInfoException;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.util.ClassUtils;
import com.dorsadex.vds.util.RestExecutionLocalProfile;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Paths;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@RestExecutionLocalProfile
@Component
public class ModelDescriptionService {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String MODEL_DESCRIPTION_FILE = "model.description";

    /**
     * Null or empty selects the jar-relative location instead of a configured directory.
     */
    @Value("${automl.model.description.parent-path}")
    private String modelDescriptionDir;

    @Autowired
    private ClassUtils classUtils;

    /**
     * Assigned only in init; getModelClass relies on init having run first.
     */
    private ModelDescription modelDescription;

    @PostConstruct
    public void init() {
        modelDescription = readModelDescription();
    }

    /**
     * Takes the fully qualified name from the parsed description on every call.
     */
    public Class getModelClass() {
        return loadModelClass(modelDescription.getFqn());
    }

    private ModelDescription readModelDescription()  {
        try {
            File file = !StringUtils.isEmpty(modelDescriptionDir) ? configuredModelDescriptionFile() : jarModelDescriptionFile();
            // A file that does not exist skips the IOException branch and reaches the final throw
            // with the "cannot be found" message.
            if (file != null && file.exists()) {
                // Read errors here surface through the IOException branch, which reports them as
                // the file not existing.
                return ModelDescription.buildModelDescriptionFromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            logger.error("Model description file doesn't exist");
            throw new SdkException("Model description file doesn't exist");
        } catch (ModelInfoException e) {
            logger.error("Model description cannot be parsed");
            throw new SdkException("Model description cannot be parsed");
        }
        throw new SdkException("Model description cannot be found");
    }

    /**
     * Class.forName resolves through this class's own loader and initialises the class on first
     * load.
     */
    private static Class loadModelClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            logger.error("Model class {} not found", className);
            throw new SdkException("Model class not found for " + className);
        }
    }

    private File findModelDescriptionFile() {
        File file = !StringUtils.isEmpty(modelDescriptionDir) ? configuredModelDescriptionFile() : jarModelDescriptionFile();
        if (file == null || !file.exists()) {
            throw new SdkException("Model description cannot be found");
        }
        return file;
    }

    private File jarModelDescriptionFile() {
        try {
            // If the jar path is /app/lib/service.jar, the first getParent gives /app/lib, the
            // second /app, and the file is /app/model.description.
            return classUtils.getJarPath(getClass()).toPath().getParent().getParent().resolve(MODEL_DESCRIPTION_FILE).toFile();
        } catch (MalformedURLException | URISyntaxException e) {
            logger.error("Class location as file cannot be found for jar run from dir={}", FileSystems.getDefault().getPath("."));
            throw new SdkException("Class location as file cannot be found");
        }
    }

    /**
     * With parent-path /opt/model this resolves to /opt/model/model.description.
     */
    private File configuredModelDescriptionFile() {
        return Paths.get(modelDescriptionDir).resolve(MODEL_DESCRIPTION_FILE).toFile();
    }

}
